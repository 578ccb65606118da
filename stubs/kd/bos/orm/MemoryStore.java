// Stand-in for the platform's database (kd.bos ORM): one in-memory store, entity number -> rows, loaded from JSON.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    /**
     * Rows live in this static map for the life of the JVM and are shared by every caller until
     * clear() empties it. Nothing is written anywhere else, so unlike a database no row outlasts
     * the process and there is no transaction to roll back.
     */
    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    private static final ObjectMapper MAPPER = createMapper();
    private static final Map<String, Set<String>> PROPERTIES = new LinkedHashMap<>();
    /** The entity metadata that the module ships (tables shared by forms, reference targets). */
    private static final Properties SCHEMA = loadSchema("/wtc-entities.properties");

    private MemoryStore() {
    }

    public static synchronized void clear() {
        DATA.clear();
        PROPERTIES.clear();
    }

    /** Loads {"entity": [ {row}, ... ], ...}; rows are added to what the store holds (same id replaces). */
    public static void load(String jsonText) {
        try {
            JsonNode root = MAPPER.readTree(jsonText);
            for (Iterator<Map.Entry<String, JsonNode>> it = root.properties().iterator(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                rows(e.getKey());
                for (JsonNode item : e.getValue()) {
                    save(e.getKey(), toRow(e.getKey(), item));
                }
            }
        } catch (IOException ex) {
            throw new IllegalArgumentException("Bad data JSON: " + ex.getMessage(), ex);
        }
    }

    public static void loadFile(String path) {
        try {
            load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot read " + path, ex);
        }
    }

    /** The live list of the entity's rows (those of its table), created empty. */
    public static synchronized List<DynamicObject> rows(String entityNumber) {
        // The list and the rows in it are the stored objects themselves. Changing a row taken from
        // here, or from find() or ORM.select(), changes what later queries see without any save,
        // whereas a database hands out loaded copies.
        return DATA.computeIfAbsent(table(entityNumber), k -> new ArrayList<>());
    }

    /** The entity whose table holds this entity's rows: the schema's "table." entry, else the entity itself. */
    public static String table(String entityNumber) {
        return SCHEMA.getProperty("table." + entityNumber, entityNumber);
    }

    /**
     * Stand-in convenience: the row that a reference field declared in the schema ("ref.") reaches from the value it
     * holds (an id, or a row), as a copy with the held fields over it; null when the field is no declared reference.
     */
    public static DynamicObject follow(String entityNumber, String field, Object held) {
        String target = entityNumber.isEmpty() ? null : SCHEMA.getProperty("ref." + table(entityNumber) + "." + field);
        long id = held instanceof Number || held instanceof DynamicObject ? DynamicObject.toLong(held) : 0L;
        if (target == null || id == 0L) {
            return null;
        }
        // "<entity>", "<entity>.<entry>" or "<entity> by <field>"
        String[] parts = target.trim().split("\\s+");
        int dot = parts[0].indexOf('.');
        DynamicObject found = null;
        synchronized (MemoryStore.class) {
            for (DynamicObject row : rows(dot < 0 ? parts[0] : parts[0].substring(0, dot))) {
                if (dot > 0) {
                    Object entries = row.getValues().get(parts[0].substring(dot + 1));
                    if (entries instanceof DynamicObjectCollection) {
                        for (DynamicObject e : (DynamicObjectCollection) entries) {
                            found = e.getLong("id") == id ? e : found;
                        }
                    }
                } else if (row.getLong(parts.length > 2 ? parts[2] : "id") == id
                        && (found == null || QFilter.compare(row.get("bsed"), found.get("bsed")) >= 0)) {
                    found = row;
                }
            }
            if (found == null) {
                return null;
            }
            DynamicObject reached = found.copy();
            reached.getValues().put("id", id);
            if (held instanceof DynamicObject) {
                reached.getValues().putAll(((DynamicObject) held).getValues());
            }
            return reached;
        }
    }

    /** Stores the row: id from ID.genLongId() when 0/absent (entry rows too), a row with the same id is replaced. */
    public static synchronized DynamicObject save(String entityNumber, DynamicObject row) {
        assignIds(row);
        PROPERTIES.remove(table(entityNumber));
        row.getDataEntityState().setFromDatabase(true);
        DynamicObject stored = row.getEntityName().equals(entityNumber) ? row.copy() : rename(entityNumber, row);
        List<DynamicObject> list = rows(entityNumber);
        long id = row.getLong("id");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLong("id") == id) {
                list.set(i, stored);
                return stored;
            }
        }
        list.add(stored);
        return stored;
    }

    /** Stand-in convenience: the stored row with this id, or null. */
    public static synchronized DynamicObject find(String entityNumber, Object id) {
        long pk = DynamicObject.toLong(id);
        for (DynamicObject row : rows(entityNumber)) {
            if (row.getLong("id") == pk) {
                return row;
            }
        }
        return null;
    }

    /** Stand-in convenience: the property paths some stored row of the entity holds ("a", "a.b", entry "e.x"). */
    public static synchronized Set<String> properties(String entityNumber) {
        Set<String> names = PROPERTIES.get(table(entityNumber));
        if (names == null) {
            names = new LinkedHashSet<>();
            for (DynamicObject row : rows(entityNumber)) {
                collect(row, "", names);
            }
            PROPERTIES.put(table(entityNumber), names);
        }
        return names;
    }

    private static void collect(DynamicObject row, String prefix, Set<String> names) {
        row.getValues().forEach((k, v) -> {
            names.add(prefix + k);
            if (v instanceof DynamicObject) {
                collect((DynamicObject) v, prefix + k + ".", names);
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(e -> collect(e, prefix + k + ".", names));
            } else if (v instanceof Number) {
                names.add(prefix + k + ".id");
            }
        });
    }

    public static String toJson(String entityNumber) {
        return toJsonString(rows(entityNumber), true);
    }

    /** Stand-in convenience: JSON of any value; rows as field maps, dates as "yyyy-MM-dd HH:mm:ss". */
    public static String toJsonString(Object value, boolean pretty) {
        try {
            return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value) : MAPPER.writeValueAsString(value);
        } catch (IOException ex) {
            return String.valueOf(value);
        }
    }

    /** Parses "yyyy-MM-dd[ HH:mm[:ss]]"; blank gives null. */
    public static Date parseDate(String text) {
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() == 10 ? "yyyy-MM-dd" : s.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Not a date: " + text, ex);
        }
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ID.genLongId());
        }
        row.getValues().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::assignIds);
            }
        });
    }

    private static DynamicObject rename(String entityNumber, DynamicObject row) {
        DynamicObject c = new DynamicObject(entityNumber);
        row.getValues().forEach((k, v) -> c.getValues().put(k, DynamicObject.copyValue(v)));
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    private static DynamicObject toRow(String entityNumber, JsonNode node) {
        DynamicObject row = new DynamicObject(entityNumber);
        for (Iterator<Map.Entry<String, JsonNode>> it = node.properties().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            row.getValues().put(f.getKey(), toValue(f.getValue()));
        }
        return row;
    }

    private static Object toValue(JsonNode n) {
        if (n.isObject()) {
            return toRow("", n);
        }
        if (n.isArray()) {
            boolean rowsOnly = n.size() > 0;
            for (JsonNode e : n) {
                rowsOnly &= e.isObject();
            }
            if (rowsOnly || n.size() == 0) {
                DynamicObjectCollection coll = new DynamicObjectCollection();
                n.forEach(e -> coll.add(toRow("", e)));
                return coll;
            }
            List<Object> list = new ArrayList<>();
            n.forEach(e -> list.add(toValue(e)));
            return list;
        }
        if (n.isNull()) {
            return null;
        }
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isIntegralNumber()) {
            return n.longValue();
        }
        if (n.isNumber()) {
            return new BigDecimal(n.asText());
        }
        String s = n.asText();
        return DATE.matcher(s).matches() ? parseDate(s) : s;
    }

    private static Properties loadSchema(String resource) {
        Properties schema = new Properties();
        try (InputStream in = MemoryStore.class.getResourceAsStream(resource)) {
            if (in != null) {
                schema.load(in);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + resource, ex);
        }
        return schema;
    }

    private static ObjectMapper createMapper() {
        ObjectMapper m = new ObjectMapper();
        m.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        m.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        SimpleModule module = new SimpleModule();
        module.addSerializer(DynamicObject.class, new StdSerializer<DynamicObject>(DynamicObject.class) {
            @Override
            public void serialize(DynamicObject row, JsonGenerator gen, SerializerProvider provider) throws IOException {
                provider.defaultSerializeValue(row.getValues(), gen);
            }
        });
        module.addSerializer(Temporal.class, ToStringSerializer.instance);
        m.registerModule(module);
        return m;
    }
}
