package kd.sihc.soefam.common.constants.faapply;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface FaApplyConstants {
}
