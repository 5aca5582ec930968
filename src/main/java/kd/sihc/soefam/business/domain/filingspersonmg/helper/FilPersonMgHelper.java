/*
 * A helper bound to the filing-person management entity. Instances come only from init, because
 * the constructor is private.
 */
package kd.sihc.soefam.business.domain.filingspersonmg.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 备案人员管理Helper: reads the filing persons under management (soefam_filpermanage).
 */
public class FilPersonMgHelper extends HRBaseServiceHelper {

    private FilPersonMgHelper(String entityName) {
        super(entityName);
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static synchronized FilPersonMgHelper init() {
        return new FilPersonMgHelper("soefam_filpermanage");
    }
}
