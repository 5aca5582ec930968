/*
 * Stand-in for the sibling module's message white list: keeps the cadre file of each listed
 * person (soebs_msgwhitelist) in the in-memory store.
 */
package kd.sihc.soebs.business.domain.msgwhitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgWhiteListDomainService {
    private static final HRBaseServiceHelper WHITE_LIST = new HRBaseServiceHelper("soebs_msgwhitelist");

    /** Links each global person's white-list rows to the given cadre file. */
    public void updateCadreFile(Map<Long, Long> cadreFileByGlobalPerson) {
        DynamicObject[] rows = WHITE_LIST.query("globalperson,cadrefile", new QFilter("globalperson", "in", new ArrayList<>(cadreFileByGlobalPerson.keySet())).toArray());
        for (DynamicObject row : rows) {
            row.set("cadrefile", cadreFileByGlobalPerson.get(row.getLong("globalperson")));
        }
        WHITE_LIST.update(rows);
    }

    /** Clears the cadre file of these global persons' white-list rows. */
    public void updateCadreFileNull(List<Long> globalPersonIds) {
        DynamicObject[] rows = WHITE_LIST.query("globalperson,cadrefile", new QFilter("globalperson", "in", globalPersonIds).toArray());
        for (DynamicObject row : rows) {
            row.set("cadrefile", null);
        }
        WHITE_LIST.update(rows);
    }
}
