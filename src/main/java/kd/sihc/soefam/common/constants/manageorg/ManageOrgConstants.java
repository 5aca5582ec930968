package kd.sihc.soefam.common.constants.manageorg;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface ManageOrgConstants {
}
