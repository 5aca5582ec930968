/*
 * Stand-in for the platform's base-data control: an org may use the base data that it or one of
 * the orgs above it created (the record's createorg).
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.AdminOrgs;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        for (DynamicObject org : AdminOrgs.withAncestors(orgId == null ? 0L : orgId)) {
            orgIds.add(org.getLong("id"));
        }
        return new QFilter("createorg", "in", orgIds);
    }
}
