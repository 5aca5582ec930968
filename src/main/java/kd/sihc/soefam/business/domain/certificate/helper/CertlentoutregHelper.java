/*
 * A helper bound to the certificate lend-out registration entity. Instances come only from init,
 * because the constructor is private.
 */
package kd.sihc.soefam.business.domain.certificate.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证照借出登记Helper: reads and writes the certificate lend-out registrations
 * (soefam_certlentoutreg).
 */
public class CertlentoutregHelper extends HRBaseServiceHelper {

    private CertlentoutregHelper(String entityName) {
        super(entityName);
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static synchronized CertlentoutregHelper init() {
        return new CertlentoutregHelper("soefam_certlentoutreg");
    }
}
