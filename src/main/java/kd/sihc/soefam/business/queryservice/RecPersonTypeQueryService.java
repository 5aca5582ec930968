/*
 * Reads every filing-person type through one static helper.
 */
package kd.sihc.soefam.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 备案人员类别查询Service: reads the filing-person types (soefam_recpersontype).
 */
public class RecPersonTypeQueryService {
    private static final HRBaseServiceHelper RECPERSONTYPEHELPER = new HRBaseServiceHelper("soefam_recpersontype");

    /**
     * 查询全部备案人员类别
     */
    public static DynamicObject[] getAllRecPersonType() {
        // The empty filter array applies no condition, and the query returns id, number and name
        // only.
        return RECPERSONTYPEHELPER.query("id,number,name", new QFilter[0]);
    }
}
