// Stand-in for the platform's time field editor (kd.bos.form.field): keeps the focus time set per entry row.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

public class TimeEdit extends FieldEdit {
    private final Map<Integer, Integer> entryFocusSeconds = new HashMap<>();

    public TimeEdit(String key) {
        super(key);
    }

    public void setEntryTimeFocusValue(int secondOfDay, int row) {
        entryFocusSeconds.put(row, secondOfDay);
    }

    /** The seconds of day set for the row, or null when none was set. */
    public Integer getEntryTimeFocusValue(int row) {
        return entryFocusSeconds.get(row);
    }
}
