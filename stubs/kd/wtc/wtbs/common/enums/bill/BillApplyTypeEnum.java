// Stand-in for the attendance base library's apply types of a bill (radio applytyperadio: "0" self, otherwise for others).
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {

    SELF("0"),
    OTHER("1");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
