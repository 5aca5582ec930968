package kd.sihc.soefam.common.constants.filingsperson;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface FilPersonConstants {
}
