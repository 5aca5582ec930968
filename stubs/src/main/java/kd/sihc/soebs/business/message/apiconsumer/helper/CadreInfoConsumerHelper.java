/*
 * Stand-in for the sibling module's cadre-file look-up: reads the cadre files (soebs_cadrefile)
 * from the in-memory store. An effective file is the current version (iscurrentversion not "0").
 */
package kd.sihc.soebs.business.message.apiconsumer.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CadreInfoConsumerHelper {
    private static final HRBaseServiceHelper CADRE_FILE = new HRBaseServiceHelper("soebs_cadrefile");

    private CadreInfoConsumerHelper() {
    }

    /** The cadre files of these global persons, whatever their business status. */
    public static DynamicObject[] getCadreByGlobalPersonIds(List<Long> globalPersonIds) {
        return CADRE_FILE.query("id,businessstatus,employee", new QFilter("employee.globalperson.id", "in", globalPersonIds).toArray());
    }

    /** The effective cadre files of these employees, whatever their business status. */
    public static DynamicObject[] getCadreByEmployeeIdsEffect(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee", "in", employeeIds).and(new QFilter("iscurrentversion", "!=", "0"));
        return CADRE_FILE.query("id,businessstatus,employee", filter.toArray());
    }
}
