/*
 * Stand-in for the remote position service (hrmp/hbpm IPositionService): the hbpm_positionhr
 * versions in force on the date for the position boids asked for, under "hisdata".
 */
package kd.bos.stubs.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

public class PositionService {

    public HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> positionBoIds, Date date, Object queryRange) {
        if (positionBoIds == null) {
            return HrApiResponse.fail();
        }
        List<DynamicObject> hisData = new ArrayList<>(Versions.inForce("hbpm_positionhr", positionBoIds, date).values());
        Map<String, Object> data = new HashMap<>(2);
        data.put("hisdata", hisData);
        return HrApiResponse.success(data);
    }
}
