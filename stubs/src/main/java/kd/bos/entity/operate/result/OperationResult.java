/*
 * Stand-in for the platform's result of an operation: whether it succeeded, and the errors and
 * validation messages per record.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<OperateInfo> errorOrValidateInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The messages; the host adds to this list. */
    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return errorOrValidateInfos;
    }
}
