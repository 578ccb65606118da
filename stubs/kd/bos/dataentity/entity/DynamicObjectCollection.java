// Stand-in for the platform's collection of dynamic objects (kd.bos): entry rows and query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject("");
        add(row);
        return row;
    }
}
