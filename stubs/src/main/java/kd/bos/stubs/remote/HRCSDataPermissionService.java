/*
 * Stand-in for the remote HR data-permission service (hrmp/hrcs IHRCSDataPermissionService). The
 * data rules are records of "perm_userdataperm" in the store: user, entity, optional app and
 * permitem, and the condition property, operator ("=" when blank; "in" and "not in" take
 * comma-separated values) and value. A user's rules for an entity are or-ed; with none the reply
 * is null, which limits nothing (QFilter.and(null) adds nothing).
 */
package kd.bos.stubs.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSDataPermissionService {
    private static final HRBaseServiceHelper DATA_PERM = new HRBaseServiceHelper("perm_userdataperm");

    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<?, ?> params) {
        QFilter rule = null;
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber);
        for (DynamicObject row : DATA_PERM.query(null, filter.toArray())) {
            if (!applies(row.getString("app"), appId) || !applies(row.getString("permitem"), permItemId)) {
                continue;
            }
            String operator = row.getString("operator").trim().isEmpty() ? "=" : row.getString("operator").trim();
            Object value = row.getString("value");
            if ("in".equalsIgnoreCase(operator) || "not in".equalsIgnoreCase(operator)) {
                List<String> values = new ArrayList<>();
                for (String one : row.getString("value").split(",")) {
                    values.add(one.trim());
                }
                value = values;
            }
            QFilter one = new QFilter(row.getString("property"), operator, value);
            rule = rule == null ? one : rule.or(one);
        }
        return rule;
    }

    private static boolean applies(String stored, String asked) {
        return stored.trim().isEmpty() || stored.trim().equals(asked);
    }
}
