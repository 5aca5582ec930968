/*
 * Stand-in for the platform's message about one record of an operation.
 */
package kd.bos.entity.operate.result;

public class OperateInfo {
    private final Object pkValue;
    private String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
