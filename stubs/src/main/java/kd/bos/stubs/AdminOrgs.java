/*
 * Part of the platform stand-in: the admin-org tree as the stored haos_adminorghr records give it
 * (each record's parent), shared by the permission, base-data and HR business-unit stand-ins.
 */
package kd.bos.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AdminOrgs {
    public static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorghr");

    private AdminOrgs() {
    }

    /** The org with this id, else the current version of the org with this boid, else null. */
    public static DynamicObject find(long idOrBoid) {
        DynamicObject org = ADMIN_ORG.queryOne(null, idOrBoid);
        if (org == null) {
            QFilter byBoid = new QFilter("boid", "=", idOrBoid).and("iscurrentversion", "=", "1");
            org = ADMIN_ORG.queryOne(null, byBoid.toArray());
        }
        return org;
    }

    /** The org and its parents up to the root, the org first. */
    public static List<DynamicObject> withAncestors(long orgId) {
        List<DynamicObject> chain = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        DynamicObject org = find(orgId);
        while (org != null && seen.add(org.getLong("id"))) {
            chain.add(org);
            long parentId = org.getLong("parent.id");
            org = parentId == 0L ? null : find(parentId);
        }
        return chain;
    }

    /** The ids of these orgs and of every stored org below one of them. */
    public static Set<Long> withDescendants(Collection<Long> orgIds) {
        Set<Long> result = new LinkedHashSet<>(orgIds);
        for (DynamicObject org : ADMIN_ORG.query(null, null)) {
            for (DynamicObject above : withAncestors(org.getLong("id"))) {
                if (orgIds.contains(above.getLong("id")) || orgIds.contains(above.getLong("boid"))) {
                    result.add(org.getLong("id"));
                    break;
                }
            }
        }
        return result;
    }
}
