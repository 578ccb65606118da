// Stand-in for the platform's date field editor (kd.bos.form.field): keeps its maximum date.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date maxDate;

    public DateEdit(String key) {
        super(key);
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
