/*
 * Stand-in for the platform's permission service: a user holds what the stored permission records
 * grant.
 * - perm_userfuncperm (user, app, entity, permitem): the user may use the permission item on the
 *   entity (form) of the app.
 * - perm_userorgperm (user, org, allorg): the user may act for the org (an haos_adminorghr id), or
 *   for every org when allorg is true.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stubs.AdminOrgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {
    private static final HRBaseServiceHelper FUNC_PERM = new HRBaseServiceHelper("perm_userfuncperm");
    private static final HRBaseServiceHelper ORG_PERM = new HRBaseServiceHelper("perm_userorgperm");

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", entityNumber).and("permitem", "=", permItemId);
        return FUNC_PERM.queryOne(null, filter.toArray()) != null;
    }

    /** The orgs the user may act for; with includeSub also every org below them. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject grant : ORG_PERM.query(null, new QFilter("user", "=", userId).toArray())) {
            if (grant.getBoolean("allorg")) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgIds.add(grant.getLong("org.id"));
        }
        return new HasPermOrgResult(false, new ArrayList<>(includeSub ? AdminOrgs.withDescendants(orgIds) : orgIds));
    }
}
