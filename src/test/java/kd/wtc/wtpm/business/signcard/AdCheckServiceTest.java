/*
 * Checks that supplementary-sign batch detail rows become check value objects and that the submit
 * pass builds quota pools. A valid pool of file 101 over the same month is planted first;
 * submitting must invalidate it and create new pools, one valid pool per file, with counts split
 * into usable, used, frozen and remaining. Helpers fetch the single valid pool of a file and turn
 * a Date into a local date.
 */
package kd.wtc.wtpm.business.signcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

class AdCheckServiceTest {

    /** Batch detail rows become check objects; "submit" creates one pool per file with the entries frozen. */
    @Test
    void submitBatchDetailsCreatesPools() {
        StoreFixture.load("ck-sup.json");
        // a valid pool of file 101 on the same dates, left from earlier settings
        StoreFixture.add("{\"wtpm_supquotapool\":[{\"id\":9500,\"sign\":\"old\",\"isvalid\":true,\"attfile\":{\"id\":101},"
                + "\"attperson\":{\"id\":1},\"timescopebegin\":\"2024-03-01\",\"timescopeend\":\"2024-03-31\",\"normalusable\":5}]}");
        // One check object per detail row; the first belongs to file 101.
        List<AdCheckVo> vos = AdCheckService.genAdCheckVoList(StoreFixture.rows("wtpm_supsignlist"));
        assertEquals(3, vos.size());
        AdCheckVo next = vos.get(0);
        assertEquals(82001L, next.getId());
        assertEquals(101L, next.getAttFileId());
        assertEquals(LocalDate.of(2024, 3, 6), day(next.getShiftBelongDate()));

        // Submitting a batch bill freezes the entries' counts in the pools.
        AdCheckService.initCalcAdCheckVoQuotaPool(vos, "submit", SignCardBillTypeEnum.SUPSIGN_BATCHBILL);

        // The counting period widens from the shift day to the whole month.
        assertEquals(LocalDate.of(2024, 3, 1), day(next.getCountBeginDate()));
        assertEquals(LocalDate.of(2024, 3, 31), day(next.getCountEndDate()));
        assertFalse(MemoryStore.find("wtpm_supquotapool", 9500L).getBoolean("isvalid"));
        DynamicObject pool101 = pool(101L);
        // File 101 has one usable count; this submit freezes two, which leaves none remaining.
        assertEquals(1, pool101.getInt("normalusable"));
        assertEquals(0, pool101.getInt("normalused"));
        assertEquals(2, pool101.getInt("normalfreeze"));
        assertEquals(0, pool101.getInt("normalremain"));
        // person 2 already used one supplementary sign card in March
        DynamicObject pool102 = pool(102L);
        assertEquals(1, pool102.getInt("normalused"));
        assertEquals(1, pool102.getInt("normalfreeze"));
        // After the call, every check object is linked to its pool.
        assertTrue(vos.stream().allMatch(vo -> vo.getSupQuotaPool() != null));
    }

    private static DynamicObject pool(long attFileBoId) {
        List<DynamicObject> pools = StoreFixture.rows("wtpm_supquotapool",
                new QFilter("attfile", "=", attFileBoId).and(new QFilter("isvalid", "=", true)));
        assertEquals(1, pools.size());
        return pools.get(0);
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
