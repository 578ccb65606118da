// Stand-in for the platform's bill operation status (kd.bos.bill).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
