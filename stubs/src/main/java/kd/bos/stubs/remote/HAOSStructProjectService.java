/*
 * Stand-in for the remote org-structure service (hrmp/haos IHAOSStructProjectService): the tree of
 * a structure project is the current haos_adminorghr versions whose structproject is that project,
 * linked by parent. The reply maps each org id (as text) to its id, boid, number, name, parent id
 * and level (1 at the top), down to the level asked for; with org ids given, only those orgs.
 */
package kd.bos.stubs.remote;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.AdminOrgs;

public class HAOSStructProjectService {

    public Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(List<Long> orgIds, Date date,
            Long structProjectId, Integer level) {
        QFilter filter = new QFilter("structproject", "=", structProjectId).and("iscurrentversion", "=", "1");
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject org : AdminOrgs.ADMIN_ORG.query(null, filter.toArray())) {
            byId.put(org.getLong("id"), org);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject org : byId.values()) {
            int depth = 1;
            for (DynamicObject up = byId.get(org.getLong("parent.id")); up != null && depth <= byId.size();
                    up = byId.get(up.getLong("parent.id"))) {
                depth++;
            }
            if ((level != null && depth > level) || (orgIds != null && !orgIds.contains(org.getLong("id")))) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", org.getLong("id"));
            info.put("boid", org.getLong("boid"));
            info.put("number", org.getString("number"));
            info.put("name", org.getString("name"));
            info.put("parent", org.getLong("parent.id"));
            info.put("level", depth);
            result.put(String.valueOf(org.getLong("id")), info);
        }
        return result;
    }
}
