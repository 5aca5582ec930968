/*
 * Stand-in for the platform's error code: its message.
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
