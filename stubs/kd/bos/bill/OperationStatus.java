// Stand-in for the platform: whether a bill is opened new, for editing or for viewing.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
