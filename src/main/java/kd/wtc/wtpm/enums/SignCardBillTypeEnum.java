package kd.wtc.wtpm.enums;

/**
 * Kinds of supplementary sign bills, with the permission settings of their attendance-file checks.
 */
public enum SignCardBillTypeEnum {

    /** A bill applied for other persons. */
    OTHER_BILL(true, "wtpm_supsignpc", "attfile", "wtam"),
    /** A self-service bill: the applicant only sees the own file, so no permission check. */
    SELF_BILL(false, "wtpm_supsignself", "attfile", "wtam"),
    /** A batch supplementary sign bill. */
    SUPSIGN_BATCHBILL(true, "wtpm_supsignbatch", "attfile", "wtam");

    private final boolean checkPerm;
    private final String permEntityId;
    private final String permPropKey;
    private final String permAppNumber;

    SignCardBillTypeEnum(boolean checkPerm, String permEntityId, String permPropKey, String permAppNumber) {
        this.checkPerm = checkPerm;
        this.permEntityId = permEntityId;
        this.permPropKey = permPropKey;
        this.permAppNumber = permAppNumber;
    }

    public boolean isCheckPerm() {
        return checkPerm;
    }

    public String getPermEntityId() {
        return permEntityId;
    }

    public String getPermPropKey() {
        return permPropKey;
    }

    public String getPermAppNumber() {
        return permAppNumber;
    }
}
