/*
 * A helper bound to the foreign-affairs application entity. Instances come only from init, because
 * the constructor is private.
 */
package kd.sihc.soefam.business.domain.faapply;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 涉外申请单Helper: reads the foreign-affairs application bills (soefam_faapplication).
 */
public class FaapplicationHelper extends HRBaseServiceHelper {

    private FaapplicationHelper(String entityName) {
        super(entityName);
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static synchronized FaapplicationHelper init() {
        return new FaapplicationHelper("soefam_faapplication");
    }
}
