// Stand-in for the extension SDK's off-shift take-card range event (kd.sdk): the range in seconds from local midnight.
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;

public class OffShiftTakeCardRangeEvent {
    private final Long attPersonId;
    private final LocalDate date;
    private final Long attFileBoId;
    private final Long shiftId;
    private int rangeStartSecords;
    private int rangeEndSecords;

    public OffShiftTakeCardRangeEvent(Long attPersonId, LocalDate date, Long attFileBoId, Long shiftId,
            int rangeStartSecords, int rangeEndSecords) {
        this.attPersonId = attPersonId;
        this.date = date;
        this.attFileBoId = attFileBoId;
        this.shiftId = shiftId;
        this.rangeStartSecords = rangeStartSecords;
        this.rangeEndSecords = rangeEndSecords;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public LocalDate getDate() {
        return date;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    /** May be negative (previous day) or above 86400 (next day). */
    public int getRangeStartSecords() {
        return rangeStartSecords;
    }

    public void setRangeStartSecords(int rangeStartSecords) {
        this.rangeStartSecords = rangeStartSecords;
    }

    public int getRangeEndSecords() {
        return rangeEndSecords;
    }

    public void setRangeEndSecords(int rangeEndSecords) {
        this.rangeEndSecords = rangeEndSecords;
    }
}
