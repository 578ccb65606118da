// Stand-in for the platform's form operation status (kd.bos.bill).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
