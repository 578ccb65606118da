// Stand-in for the platform's main entity type (kd.bos): metadata derived from the entity number and the stored rows.
package kd.bos.dataentity.metadata;

import java.io.Serializable;

import kd.bos.orm.MemoryStore;

public class DataEntityType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    /** Table aliases are this prefix plus the entity number; DB.execute maps them back. */
    public static final String TABLE_PREFIX = "t_";
    private final String name;

    private DataEntityType(String name) {
        this.name = name;
    }

    public static DataEntityType of(String entityNumber) {
        return new DataEntityType(entityNumber == null ? "" : entityNumber);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return TABLE_PREFIX + name;
    }

    @Override
    public String getDBRouteKey() {
        return "wtc";
    }

    /** The property paths that some stored row of the entity holds ("a", "a.b", entry "e.x"). */
    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(MemoryStore.properties(name));
    }
}
