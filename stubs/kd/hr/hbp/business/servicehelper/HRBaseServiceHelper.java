// Stand-in for the platform's HR data helper (kd.hr.hbp): reads and writes one entity's rows in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    // ---- query: copies with id and the selected fields, nested as stored

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = ORM.select(entityName, filters).stream()
                .map(r -> ORM.project(r, selectFields)).collect(Collectors.toList());
        ORM.sort(rows, orderBy);
        return limit(rows, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    // ---- queryOriginal: flat rows keyed by the selected name or alias, references as ids

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    // ---- load: complete copies with entries and nested references

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = ORM.select(entityName, filters).stream().map(DynamicObject::copy).collect(Collectors.toList());
        ORM.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadSingle(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public int count(String entityName, QFilter[] filters) {
        return ORM.select(entityName, filters).size();
    }

    // ---- writes

    /** Stores the objects (ids assigned where 0, same id replaced); returns the given objects, now with ids. */
    public Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(entityName, obj);
        }
        return objs;
    }

    public Object saveOne(DynamicObject obj) {
        MemoryStore.save(entityName, obj);
        return obj;
    }

    /** Writes the objects' fields onto the stored rows of the same id; objects not stored yet are inserted. */
    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            updateOne(obj);
        }
    }

    public void updateOne(DynamicObject obj) {
        synchronized (MemoryStore.class) {
            DynamicObject existing = obj.getLong("id") == 0L ? null : MemoryStore.find(entityName, obj.getPkValue());
            if (existing == null) {
                MemoryStore.save(entityName, obj);
                return;
            }
            DynamicObject merged = existing.copy();
            obj.getValues().forEach((k, v) -> merged.getValues().put(k, DynamicObject.copyValue(v)));
            MemoryStore.save(entityName, merged);
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    public void updateDataOne(DynamicObject obj) {
        updateOne(obj);
    }

    public void deleteByFilter(QFilter[] filters) {
        synchronized (MemoryStore.class) {
            List<DynamicObject> doomed = new ArrayList<>(ORM.select(entityName, filters));
            MemoryStore.rows(entityName).removeIf(r -> doomed.stream().anyMatch(d -> d == r));
        }
    }

    private static List<DynamicObject> limit(List<DynamicObject> rows, int top) {
        return top > 0 && rows.size() > top ? rows.subList(0, top) : rows;
    }
}
