// Stand-in for the attendance base library's bill types and their display names.
package kd.wtc.wtbs.common.enums.bill;

public enum BillTypeEnum {

    SUPPLEMENTBILL("补签单");

    private final String billName;

    BillTypeEnum(String billName) {
        this.billName = billName;
    }

    public String getBillName() {
        return billName;
    }
}
