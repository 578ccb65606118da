// Stand-in for the attendance base library's duty shift: the shift and date type scheduled for a file on a day.
package kd.wtc.wtbs.common.model.evaluation;

import java.util.Date;

public class DutyShift {

    private Long attFileBoId;
    /** The duty day at midnight. */
    private Date date;
    private Long shiftId;
    private DateTypeModel dateTypeModel;

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public DateTypeModel getDateTypeModel() {
        return dateTypeModel;
    }

    public void setDateTypeModel(DateTypeModel dateTypeModel) {
        this.dateTypeModel = dateTypeModel;
    }
}
