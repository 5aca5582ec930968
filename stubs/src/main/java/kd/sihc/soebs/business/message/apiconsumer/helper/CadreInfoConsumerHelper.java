/*
 * Stand-in for the sibling module's cadre-file look-up: reads the cadre files (soebs_cadrefile)
 * from the in-memory store.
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
}
