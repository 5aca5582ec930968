/*
 * Stand-in for the platform's form status (new, edit or view).
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, VIEW
}
