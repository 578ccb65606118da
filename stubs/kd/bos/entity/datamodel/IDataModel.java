// Stand-in for the platform's form data model interface (kd.bos.entity.datamodel): header and entry values, focus rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String prop);

    /** The value of an entry field in the given row. */
    Object getValue(String prop, int row);

    void setValue(String prop, Object value);

    void setValue(String prop, Object value, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
