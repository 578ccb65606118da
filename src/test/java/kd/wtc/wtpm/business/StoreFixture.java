package kd.wtc.wtpm.business;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Test data: empties the store, loads JSON data files from the test class path and sets the user.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    /**
     * Loads each named resource (under src/test/resources/data) into an empty store, as user 1 of org 100.
     */
    public static void load(String... resources) {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        for (String resource : resources) {
            try (InputStream in = StoreFixture.class.getResourceAsStream("/data/" + resource)) {
                MemoryStore.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(resource, e);
            }
        }
    }

    /**
     * Adds rows given as JSON text ({"entity": [ … ]}) to the store.
     */
    public static void add(String json) {
        MemoryStore.load(json);
    }

    public static List<DynamicObject> rows(String entity, QFilter... filters) {
        return MemoryStore.rows(entity).stream().filter(row -> QFilter.testAll(filters, row)).collect(Collectors.toList());
    }
}
