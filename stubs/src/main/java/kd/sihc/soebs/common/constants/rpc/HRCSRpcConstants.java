/*
 * Stand-in for the sibling module's constants for calls to the HR business-unit strategy service:
 * the business type and the business object type that the foreign-affairs module asks for. The
 * values are fixed ids of this stand-in.
 */
package kd.sihc.soebs.common.constants.rpc;

public final class HRCSRpcConstants {
    /** The business type whose HR business units are asked for. */
    public static final Long BIZ_TYPE = 11L;

    /** The business object type the question is asked for. */
    public static final Long BIZ_OBJ_TYPE = 21L;

    private HRCSRpcConstants() {
    }
}
