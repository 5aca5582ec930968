/*
 * Stand-in for the platform's common error codes.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("system error: %s");
    public static final ErrorCode parse = new ErrorCode("parse error: %s");

    private BosErrorCode() {
    }
}
