/*
 * Stand-in for the remote admin-org query service (hrmp/haos IHAOSBatchAdminOrgInfoQueryService):
 * the haos_adminorghr version in force on the date for each boid asked for. Whole records are
 * returned, whatever the field list.
 */
package kd.bos.stubs.remote;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HAOSBatchAdminOrgInfoQueryService {

    public Map<Long, DynamicObject> queryAdminOrgDetailInfoByBoidToMap(List<Long> boIds, Date date, String fields) {
        return Versions.inForce("haos_adminorghr", boIds, date);
    }
}
