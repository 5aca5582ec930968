/*
 * A helper bound to the certificate storage registration entity. Its constructor is private, so
 * init is the only way to get one.
 */
package kd.sihc.soefam.business.domain.certificate;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证照入库登记: reads the certificate storage registrations (soefam_certinreg).
 */
public class CertificateInRegDomainService extends HRBaseServiceHelper {

    private CertificateInRegDomainService(String entityName) {
        super(entityName);
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static synchronized CertificateInRegDomainService init() {
        return new CertificateInRegDomainService("soefam_certinreg");
    }
}
