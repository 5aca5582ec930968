/*
 * Stand-in for the remote HR strategy service (hrmp/hrcs IHRCSStrategyService): the HR business
 * unit of each admin org is the hrbu of the org (haos_adminorghr) or, when it has none, of the
 * nearest org above it. Orgs without one are left out of the reply.
 */
package kd.bos.stubs.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stubs.AdminOrgs;

public class HRCSStrategyService {

    /** One map {adminOrgId, hrBuId} per admin org that has a business unit. */
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgBizTypes, Long bizObjType) {
        List<Map<String, Long>> result = new ArrayList<>();
        for (Long adminOrgId : orgBizTypes.keySet()) {
            for (DynamicObject org : AdminOrgs.withAncestors(adminOrgId == null ? 0L : adminOrgId)) {
                long hrBuId = org.getLong("hrbu.id");
                if (hrBuId != 0L) {
                    Map<String, Long> row = new HashMap<>(2);
                    row.put("adminOrgId", adminOrgId);
                    row.put("hrBuId", hrBuId);
                    result.add(row);
                    break;
                }
            }
        }
        return result;
    }
}
