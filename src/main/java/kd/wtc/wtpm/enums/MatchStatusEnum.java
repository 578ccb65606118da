package kd.wtc.wtpm.enums;

/**
 * Status of one person's card-match detail.
 */
public enum MatchStatusEnum {

    SUCCESS,
    /** Skipped, not counted: no-card mode, attendance stopped, concurrent task, stopped subtask or no file in range. */
    NOT_ACCOUNT,
    FAIL
}
