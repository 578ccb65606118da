package kd.wtc.wtpm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Error messages of the supplementary sign checks, as MessageFormat patterns.
 */
public enum SupSignCheckErrorMsgEnum {

    /** {0} sign date, {1} file start, {2} file end. */
    AttFileEffCheck("{0} is outside the effective period {1}~{2} of the attendance file."),
    /** {0} sign date. */
    AttFileStatusCheck("{0}: attendance of the person has been stopped."),
    /** {0} date. */
    AttPeriodCheck("{0}: no attendance period was found."),
    /** {0} reason name. */
    MachReasonCheck("The reason {0} is not allowed by the supplementary sign rule.");

    private final String text;

    SupSignCheckErrorMsgEnum(String text) {
        this.text = text;
    }

    public String getMsg() {
        return ResManager.loadKDString(text, "SupSignCheckErrorMsgEnum_" + name(), "wtc-wtpm-business");
    }
}
