package kd.sihc.soefam.common.constants.certificate;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface CertificateConstants {
}
