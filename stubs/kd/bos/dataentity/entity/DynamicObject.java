// Stand-in for the platform's dynamic data object (kd.bos): fields in a map, nested references, typed getters.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;

/**
 * Keeps an entity's fields in an insertion-ordered map and reads dotted paths through nested rows,
 * bare numeric ids, or the first row of an entry collection, with a plain "x_id" read as "x.id".
 * References the schema declares are resolved through MemoryStore.follow. Typed getters convert by
 * toLong, toBoolean and toDate, so an absent value reads as 0 or false. getDynamicObjectCollection
 * stores an empty collection when the field holds none, and getDate throws ORMDesignException for
 * a field that a query row did not select.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** The fields a query selected into this row; null for a complete row. A field outside them is not the row's. */
    private Set<String> selected;

    public DynamicObject(IDataEntityType type) {
        this(type == null ? "" : type.getName());
    }

    public DynamicObject(String entityNumber) {
        this.entityName = entityNumber == null ? "" : entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public IDataEntityType getDataEntityType() {
        return DataEntityType.of(entityName);
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Stand-in convenience: marks the row as a query's, knowing only these selected fields. */
    public void setSelected(Set<String> fields) {
        this.selected = fields;
    }

    /** Stand-in convenience: the live field map (keys are plain field names, or dotted names on flat query rows). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        if (prop.endsWith("_id") && !prop.contains(".")) {
            return get(prop.substring(0, prop.length() - 3) + ".id");
        }
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String rest = prop.substring(dot + 1);
        Object head = reach(prop.substring(0, dot), rest);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Number && "id".equals(rest)) {
            return head;
        }
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
            return ((DynamicObjectCollection) head).get(0).get(rest);
        }
        return null;
    }

    /**
     * Stand-in convenience: what a read past the field walks into. A reference that the schema declares, held as
     * a bare id or as a row lacking the path read, reaches its row (MemoryStore.follow); anything else is the value held.
     */
    public Object reach(String field, String rest) {
        Object head = values.get(field);
        if (head instanceof DynamicObjectCollection || "id".equals(rest) || head instanceof DynamicObject && ((DynamicObject) head).hasPath(rest)) {
            return head;
        }
        DynamicObject reached = MemoryStore.follow(entityName, field, head);
        return reached == null ? head : reached;
    }

    public void set(String prop, Object value) {
        if (prop.endsWith("_id") && !prop.contains(".") && !values.containsKey(prop)) {
            prop = prop.substring(0, prop.length() - 3) + ".id";
        }
        int dot = prop.indexOf('.');
        if (dot < 0 || values.containsKey(prop)) {
            values.put(prop, value);
            return;
        }
        String headName = prop.substring(0, dot);
        Object head = values.get(headName);
        if (head instanceof DynamicObjectCollection) {
            String rest = prop.substring(dot + 1);
            ((DynamicObjectCollection) head).forEach(e -> e.set(rest, value));
            return;
        }
        if (!(head instanceof DynamicObject)) {
            DynamicObject ref = new DynamicObject("");
            if (head instanceof Number) {
                ref.values.put("id", ((Number) head).longValue());
            }
            values.put(headName, ref);
            head = ref;
        }
        ((DynamicObject) head).set(prop.substring(dot + 1), value);
    }

    public boolean containsProperty(String prop) {
        return hasPath(prop) || !entityName.isEmpty() && getDataEntityType().getProperties().containsKey(prop);
    }

    /** Stand-in convenience: whether this row itself holds the property path. */
    public boolean hasPath(String prop) {
        if (values.containsKey(prop)) {
            return true;
        }
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return prop.endsWith("_id") && hasPath(prop.substring(0, prop.length() - 3));
        }
        Object head = values.get(prop.substring(0, dot));
        String rest = prop.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).hasPath(rest);
        }
        if (head instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) head).stream().anyMatch(e -> e.hasPath(rest));
        }
        return head instanceof Number && "id".equals(rest);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Long ? id : Long.valueOf(toLong(id));
    }

    public long getLong(String prop) {
        return toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(get(prop));
    }

    /** As on the platform, a text value is no boolean: reading one throws ClassCastException. */
    public boolean getBoolean(String prop) {
        Object v = get(prop);
        return v instanceof String ? (Boolean) v : toBoolean(v);
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    public LocaleString getLocaleString(String prop) {
        return new LocaleString(getString(prop));
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        if (v == null && selected != null && !hasPath(prop) && selected.stream().noneMatch(s -> s.equals(prop)
                || prop.startsWith(s + ".") || s.startsWith(prop + "."))) {
            throw new ORMDesignException("The entity " + entityName + " has no property " + prop);
        }
        return toDate(v);
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        DynamicObject reached = prop.contains(".") ? null : MemoryStore.follow(entityName, prop, v);
        if (reached != null) {
            return reached;
        }
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        long id = v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+") ? toLong(v) : 0L;
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject("");
        ref.set("id", id);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        set(prop, coll);
        return coll;
    }

    /** Stand-in convenience: a deep copy (nested rows and entry collections copied too). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(entityName);
        values.forEach((k, v) -> c.values.put(k, copyValue(v)));
        c.state.setFromDatabase(state.getFromDatabase());
        c.selected = selected;
        return c;
    }

    public static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(e -> c.add(e.copy()));
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).values.get("id"));
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return MemoryStore.parseDate(v.toString());
    }

    @Override
    public String toString() {
        return entityName + values;
    }

    /** The platform's data entity state: whether the object was read from the store. */
    public static class DataEntityState implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
