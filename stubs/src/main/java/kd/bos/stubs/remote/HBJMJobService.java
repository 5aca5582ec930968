/*
 * Stand-in for the remote job service (hrmp/hbjm IHBJMJobService): the hbjm_jobhr versions in
 * force on the date for the job boids asked for.
 */
package kd.bos.stubs.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HBJMJobService {

    public List<DynamicObject> queryJobHisByBoIds(List<Long> jobBoIds, Date date) {
        return new ArrayList<>(Versions.inForce("hbjm_jobhr", jobBoIds, date).values());
    }
}
