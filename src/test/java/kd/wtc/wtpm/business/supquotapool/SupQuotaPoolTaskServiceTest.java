package kd.wtc.wtpm.business.supquotapool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

class SupQuotaPoolTaskServiceTest {

    /** J16: submitting a bill freezes its entries in the pool, auditing moves them to used and writes the sign cards. */
    @Test
    void submitFreezesAndAuditUses() {
        StoreFixture.load("ck-sup.json");
        DynamicObject bill = MemoryStore.find("wtpm_supsignpc", 8001L);
        DynamicObject[] bills = {bill};

        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(bills, "submit", SignCardBillTypeEnum.OTHER_BILL, true);
        DynamicObject pool = pool();
        assertEquals(2, pool.getInt("normalfreeze"));
        assertEquals(0, pool.getInt("normalused"));
        assertEquals(0, StoreFixture.rows("wtpd_signcard", new QFilter("attperson", "=", 1L)).size());

        bill.set("billstatus", "B");
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(bills, "audit", SignCardBillTypeEnum.OTHER_BILL, true);
        pool = pool();
        assertEquals(0, pool.getInt("normalfreeze"));
        assertEquals(2, pool.getInt("normalused"));
        assertEquals(0, pool.getInt("normalremain"));
        List<DynamicObject> cards = StoreFixture.rows("wtpd_signcard", new QFilter("attperson", "=", 1L));
        assertEquals(2, cards.size());
        assertEquals(1010L, cards.get(0).getLong("source"));
        assertEquals(LocalDateTime.of(2024, 3, 4, 9, 0), LocalDateTime.ofInstant(
                MemoryStore.find("wtpd_signcard", 81001L).getDate("signpoint").toInstant(), ZoneId.systemDefault()));
    }

    private static DynamicObject pool() {
        List<DynamicObject> pools = StoreFixture.rows("wtpm_supquotapool", new QFilter("isvalid", "=", true));
        assertEquals(1, pools.size());
        return pools.get(0);
    }
}
