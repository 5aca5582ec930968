/*
 * Stand-in for the platform's event after an operation ran on a form: its key and result.
 */
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The result, or null when the operation gave none. */
    public OperationResult getOperationResult() {
        return operationResult;
    }
}
