package kd.sihc.soefam.common.constants;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface MsgRecordConstant {
}
