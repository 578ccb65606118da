/*
 * Runs one sequential test over the supplementary-sign helper using the "ck-sup.json" store
 * fixture, so each step sees the store as the previous step left it. Per-file counts come from
 * querySupSignList. Marking detail rows invalid shrinks those counts. Deleting and then saving
 * detail rows is checked through the helper's own query and through a direct store read.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

class SupSignHelperTest {

    /** Counting bill entries, flagging and replacing batch detail rows. */
    @Test
    void countFlagSaveAndDeleteDetails() {
        StoreFixture.load("ck-sup.json");
        Tuple<Date, Date> march = new Tuple<>(MemoryStore.parseDate("2024-03-01"), MemoryStore.parseDate("2024-03-31"));
        List<Long> files = Arrays.asList(101L, 102L);
        // file 101: two entries of bill 8001 and two valid detail rows of batch 8101
        Map<Long, List<SupSignCount>> counts = SupSignHelper.querySupSignList(march, files, Collections.singletonList("A"));
        assertEquals(4, counts.get(101L).size());
        assertEquals(2, counts.get(102L).size());
        // With status "B" no file has anything to count, and the map comes back with no keys at
        // all rather than holding files with empty lists.
        assertTrue(SupSignHelper.querySupSignList(march, files, Collections.singletonList("B")).isEmpty());

        // Only valid detail rows are counted, so invalidating batch 8101 lowers file 101 from 4 to
        // 2 and file 102 from 2 to 1.
        SupSignHelper.updateSupSignListDataIsValid("wtpm_supsignlist", Collections.singletonList(8101L), false);
        assertFalse(MemoryStore.find("wtpm_supsignlist", 82003L).getBoolean("isvalid"));
        counts = SupSignHelper.querySupSignList(march, files, Collections.singletonList("A"));
        assertEquals(2, counts.get(101L).size());
        assertEquals(1, counts.get(102L).size());

        SupSignHelper.deleteSupSignDetail(Collections.singletonList(8101L));
        // After deleting batch 8101's details the whole table is empty, which shows every fixture
        // row of wtpm_supsignlist belonged to that batch.
        assertTrue(StoreFixture.rows("wtpm_supsignlist").isEmpty());
        DynamicObject detail = new DynamicObject("wtpm_supsignlist");
        detail.set("billid", 8102L);
        detail.set("isvalid", true);
        // The new row is saved without an id. The helper query with the valid flag TRUE and a raw
        // billid filter must each find exactly one row for bill 8102.
        SupSignHelper.saveSupSignDetail(Collections.singletonList(detail));
        assertEquals(1, SupSignHelper.queryBatchBillDetailByBillId(Collections.singletonList(8102L), Boolean.TRUE).size());
        assertEquals(1, StoreFixture.rows("wtpm_supsignlist", new QFilter("billid", "=", 8102L)).size());
    }
}
