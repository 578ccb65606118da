// Stand-in for the attendance base library's check-card header for the rest periods of a shift.
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class CheckCard {

    private Long attPersonId;
    private Long attFileId;
    private Long attFileBoId;
    private Long orgId;
    private Long shiftId;
    private Long dateTypeId;
    private String week;
    private String attCard;
    private LocalDate shiftDate;
    private List<CheckCardEntry> entryList = new ArrayList<>();

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public Long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(Long dateTypeId) {
        this.dateTypeId = dateTypeId;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getAttCard() {
        return attCard;
    }

    public void setAttCard(String attCard) {
        this.attCard = attCard;
    }

    public LocalDate getShiftDate() {
        return shiftDate;
    }

    public void setShiftDate(LocalDate shiftDate) {
        this.shiftDate = shiftDate;
    }

    public List<CheckCardEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<CheckCardEntry> entryList) {
        this.entryList = entryList;
    }
}
