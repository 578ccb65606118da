// Stand-in for the platform's form data model (kd.bos.mvc): the form's data entity, its entry rows and focus rows.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.MemoryStore;

public class FormDataModel implements IDataModel {
    /** The entry that row-indexed values belong to; the forms here have this one entry. */
    public static final String ENTRY_KEY = "entryentity";
    private final DynamicObject dataEntity;
    private final Map<String, String> refEntities = new HashMap<>();
    private final Map<String, Integer> focusRows = new HashMap<>();

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * Declares a reference field (header or entry) and the entity it points to. An id set on such a
     * field is replaced by the stored row with that id, as the platform's metadata would do.
     */
    public FormDataModel setRefEntity(String prop, String entityNumber) {
        refEntities.put(prop, entityNumber);
        return this;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    @Override
    public Object getValue(String prop, int row) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(ENTRY_KEY);
        return row < 0 || row >= entries.size() ? null : entries.get(row).get(prop);
    }

    @Override
    public void setValue(String prop, Object value) {
        dataEntity.set(prop, toFieldValue(prop, value));
    }

    /** Rows up to the index are created when the entry is shorter, as a new form fills its rows. */
    @Override
    public void setValue(String prop, Object value, int row) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(ENTRY_KEY);
        while (entries.size() <= row) {
            entries.addNew();
        }
        entries.get(row).set(prop, toFieldValue(prop, value));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return focusRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    private Object toFieldValue(String prop, Object value) {
        String entity = refEntities.get(prop);
        if (entity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = DynamicObject.toLong(value);
        if (id == 0L) {
            return null;
        }
        for (DynamicObject row : MemoryStore.rows(entity)) {
            if (row.getLong("id") == id) {
                return row.copy();
            }
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
