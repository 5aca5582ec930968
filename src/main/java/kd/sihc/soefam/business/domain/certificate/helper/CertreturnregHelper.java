/*
 * A helper bound to the certificate return registration entity. Instances come only from init,
 * because the constructor is private.
 */
package kd.sihc.soefam.business.domain.certificate.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证照归还登记Helper: reads and writes the certificate return registrations
 * (soefam_certreturnreg).
 */
public class CertreturnregHelper extends HRBaseServiceHelper {

    private CertreturnregHelper(String entityName) {
        super(entityName);
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static synchronized CertreturnregHelper init() {
        return new CertreturnregHelper("soefam_certreturnreg");
    }
}
