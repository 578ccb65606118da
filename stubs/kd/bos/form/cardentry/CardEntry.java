// Stand-in for the platform's card entry control (kd.bos.form.cardentry): rows from the view's model, per-row child states.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class CardEntry extends Control {
    private final Map<String, Boolean> childVisible = new HashMap<>();
    private final Map<String, Boolean> childEnable = new HashMap<>();
    private final TreeSet<Integer> selectedRows = new TreeSet<>();

    public CardEntry(String key) {
        super(key);
    }

    public EntryData getEntryData() {
        return new EntryData();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public void setChildVisible(boolean visible, int row, String[] keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
    }

    public void setChildEnable(Boolean enable, int row, String[] keys) {
        for (String key : keys) {
            childEnable.put(row + ":" + key, enable);
        }
    }

    /** The visibility last set on the child in the row, or null when never set. */
    public Boolean getChildVisible(int row, String key) {
        return childVisible.get(row + ":" + key);
    }

    public Boolean getChildEnable(int row, String key) {
        return childEnable.get(row + ":" + key);
    }

    /** The selected row indexes, ascending; the view's deleteentry operation removes and clears them. */
    public TreeSet<Integer> getSelectedRows() {
        return selectedRows;
    }

    /** The entry's rows: the model's collection under the control key. */
    public class EntryData {
        public DynamicObject[] getDataEntitys() {
            return getView().getModel().getDataEntity().getDynamicObjectCollection(getKey()).toArray(new DynamicObject[0]);
        }
    }

    /** The entry's focus (kept by the model) and selection. */
    public class EntryState {
        public int getFocusRow() {
            return getView().getModel().getEntryCurrentRowIndex(getKey());
        }

        public void selectRow(int row) {
            selectedRows.clear();
            selectedRows.add(row);
        }
    }
}
