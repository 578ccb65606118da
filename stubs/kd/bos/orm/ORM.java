// Stand-in for the platform's ORM (kd.bos): queries on the in-memory store; also the shared select/projection logic.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Flat rows (one per entry row when entry fields are selected), sorted by orderBy. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * Filtering, pairing with entry rows and sorting all run in Java over every stored row of the
     * entity. Nothing is turned into SQL, so the database's own rules for NULL, string order and
     * operators apply only as far as QFilter imitates them.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject row : select(entityName, filters)) {
            flat.addAll(flatten(row, selectFields, filters));
        }
        sort(flat, orderBy);
        return new DynamicObjectCollection(top > 0 && flat.size() > top ? flat.subList(0, top) : flat);
    }

    /** Stand-in convenience: the stored rows (live) that match every filter. */
    public static List<DynamicObject> select(String entityName, QFilter[] filters) {
        synchronized (MemoryStore.class) {
            return MemoryStore.rows(entityName).stream().filter(r -> QFilter.testAll(filters, r)).collect(Collectors.toList());
        }
    }

    /** Stand-in convenience: a copy of the row with id and the selected paths, nested as stored ("*" or blank = all). */
    public static DynamicObject project(DynamicObject src, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return src.copy();
        }
        DynamicObject dst = new DynamicObject(src.getEntityName());
        if (src.getValues().containsKey("id")) {
            dst.getValues().put("id", src.getValues().get("id"));
        }
        List<String[]> items = items(selectFields);
        for (String[] item : items) {
            if (item[1] != null) {
                dst.getValues().put(item[1], flatValue(src.get(item[0])));
            } else {
                projectPath(src, item[0], dst);
            }
        }
        dst.getDataEntityState().setFromDatabase(true);
        dst.setSelected(selected(items));
        return dst;
    }

    private static void projectPath(DynamicObject src, String path, DynamicObject dst) {
        if (src.getValues().containsKey(path)) {
            dst.getValues().put(path, DynamicObject.copyValue(src.getValues().get(path)));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id")) {
                dst.getValues().put(path, src.get(path));
            }
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = src.reach(head, rest);
        if (v instanceof DynamicObjectCollection) {
            Object existing = dst.getValues().get(head);
            DynamicObjectCollection dstEntries = existing instanceof DynamicObjectCollection ? (DynamicObjectCollection) existing : new DynamicObjectCollection();
            dst.getValues().put(head, dstEntries);
            DynamicObjectCollection srcEntries = (DynamicObjectCollection) v;
            for (int i = 0; i < srcEntries.size(); i++) {
                if (dstEntries.size() <= i) {
                    dstEntries.add(child(srcEntries.get(i)));
                }
                projectPath(srcEntries.get(i), rest, dstEntries.get(i));
            }
        } else if (v instanceof DynamicObject) {
            Object existing = dst.getValues().get(head);
            DynamicObject dstChild = existing instanceof DynamicObject ? (DynamicObject) existing : child((DynamicObject) v);
            dst.getValues().put(head, dstChild);
            projectPath((DynamicObject) v, rest, dstChild);
        } else if (v instanceof Number && "id".equals(rest) && !dst.getValues().containsKey(head)) {
            DynamicObject ref = new DynamicObject("");
            ref.getValues().put("id", v);
            dst.getValues().put(head, ref);
        }
    }

    private static DynamicObject child(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getEntityName());
        if (src.getValues().containsKey("id")) {
            c.getValues().put("id", src.getValues().get("id"));
        }
        return c;
    }

    /** Stand-in convenience: flat rows keyed by the selected name or alias, references as bare ids; only the entry rows that the filters accept (as a join would). */
    public static List<DynamicObject> flatten(DynamicObject src, String selectFields, QFilter[] filters) {
        List<String[]> items = items(selectFields);
        String entry = null;
        for (String[] item : items) {
            int dot = item[0].indexOf('.');
            if (dot > 0 && src.getValues().get(item[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = item[0].substring(0, dot);
                break;
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        Set<String> selected = selected(items);
        List<DynamicObject> entries = new ArrayList<>();
        if (entry != null) {
            for (DynamicObject e : (DynamicObjectCollection) src.getValues().get(entry)) {
                if (filters == null || QFilter.testAll(filters, withOnly(src, entry, e))) {
                    entries.add(e);
                }
            }
            if (entries.isEmpty() && !((DynamicObjectCollection) src.getValues().get(entry)).isEmpty()) {
                return out;
            }
        }
        if (entries.isEmpty()) {
            entries.add(null);
        }
        for (DynamicObject e : entries) {
            DynamicObject row = new DynamicObject(src.getEntityName());
            for (String[] item : items) {
                String key = item[1] != null ? item[1] : item[0];
                Object v;
                if (entry != null && item[0].startsWith(entry + ".")) {
                    v = e == null ? null : e.get(item[0].substring(entry.length() + 1));
                } else {
                    v = src.get(item[0]);
                }
                row.getValues().put(key, flatValue(v));
            }
            row.getDataEntityState().setFromDatabase(true);
            row.setSelected(selected);
            out.add(row);
        }
        return out;
    }

    private static DynamicObject withOnly(DynamicObject src, String entry, DynamicObject e) {
        DynamicObject view = new DynamicObject(src.getEntityName());
        view.getValues().putAll(src.getValues());
        DynamicObjectCollection one = new DynamicObjectCollection();
        one.add(e);
        view.getValues().put(entry, one);
        return view;
    }

    private static Object flatValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : DynamicObject.copyValue(v);
    }

    /** The names a query row knows: id and each selected name or alias; null (all) when nothing is selected. */
    private static Set<String> selected(List<String[]> items) {
        Set<String> names = new HashSet<>();
        items.forEach(item -> names.add(item[1] != null ? item[1] : item[0]));
        return names.isEmpty() ? null : names;
    }

    /** Select items as {path, alias-or-null}: "a.b", "a.b c", "a.b as c". */
    private static List<String[]> items(String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String raw : selectFields.split(",")) {
            String[] parts = raw.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            out.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : null});
        }
        return out;
    }

    /** Stand-in convenience: sorts rows by "a [asc|desc], b ...". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String raw : orderBy.split(",")) {
            String[] parts = raw.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
