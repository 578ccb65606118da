/*
 * Tests SupQuotaPoolTaskService against "ck-sup.json". One test dispatches pool updates for a bill
 * on submit and then on audit. The other recounts pools from sign cards matched on a day. Valid
 * pool rows are read after each dispatch, and person 1's sign cards are counted to see which step
 * writes them.
 */
package kd.wtc.wtpm.business.supquotapool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdDispatchTaskParam;

class SupQuotaPoolTaskServiceTest {

    /** Submitting a bill freezes its entries in the pool, auditing moves them to used and writes the sign cards. */
    @Test
    void submitFreezesAndAuditUses() {
        StoreFixture.load("ck-sup.json");
        DynamicObject bill = MemoryStore.find("wtpm_supsignpc", 8001L);
        DynamicObject[] bills = {bill};

        // Submit moves both entries of bill 8001 into freeze (2) with nothing used, and it writes
        // no sign cards yet.
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(bills, "submit", SignCardBillTypeEnum.OTHER_BILL, true);
        DynamicObject pool = pool();
        assertEquals(2, pool.getInt("normalfreeze"));
        assertEquals(0, pool.getInt("normalused"));
        assertEquals(0, StoreFixture.rows("wtpd_signcard", new QFilter("attperson", "=", 1L)).size());

        // The audit dispatch runs on the same bill object with its status changed to "B".
        bill.set("billstatus", "B");
        SupQuotaPoolTaskService.dispatchUpdateQuotaPoolTask(bills, "audit", SignCardBillTypeEnum.OTHER_BILL, true);
        pool = pool();
        // Audit moves the two frozen counts to used: freeze 2 → 0, used 0 → 2, leaving a remainder
        // of 0.
        assertEquals(0, pool.getInt("normalfreeze"));
        assertEquals(2, pool.getInt("normalused"));
        assertEquals(0, pool.getInt("normalremain"));
        List<DynamicObject> cards = StoreFixture.rows("wtpd_signcard", new QFilter("attperson", "=", 1L));
        assertEquals(2, cards.size());
        // The written cards carry source 1010. The one found under id 81001, the bill entry's id,
        // holds the sign point 2024-03-04 09:00.
        assertEquals(1010L, cards.get(0).getLong("source"));
        assertEquals(LocalDateTime.of(2024, 3, 4, 9, 0), LocalDateTime.ofInstant(
                MemoryStore.find("wtpd_signcard", 81001L).getDate("signpoint").toInstant(), ZoneId.systemDefault()));
    }

    /** The card-match recount reaches the pool of each card: one day's 00:30 card (shift of 02-29) and 09:00 card. */
    @Test
    void cardMatchRecountsThePoolOfEachCard() {
        StoreFixture.load("ck-sup.json");
        DynamicObject file = MemoryStore.find("wtp_attfilebase", 201L).copy();
        // Pool rows are created for entries on 02-29 and 03-01 through a "save" on a self bill,
        // before any cards exist.
        AdCheckService.initCalcAdCheckVoQuotaPool(AdCheckService.genAdCheckVoList(Arrays.asList(file),
                Arrays.asList(entry(1L, "2024-02-29"), entry(2L, "2024-03-01"))), "save", SignCardBillTypeEnum.SELF_BILL);
        StoreFixture.add("{\"wtpd_signcard\": [{\"id\": 9201, \"attperson\": {\"id\": 1}, \"attfilebo\": {\"id\": 101}, \"signpoint\": \"2024-03-01 00:30:00\","
                + " \"pointtag\": \"1\", \"applyreason\": {\"id\": 601}, \"source\": 1010, \"status\": \"1\"}, {\"id\": 9202, \"attperson\": {\"id\": 1},"
                + " \"attfilebo\": {\"id\": 101}, \"signpoint\": \"2024-03-01 09:00:00\", \"pointtag\": \"0\", \"applyreason\": {\"id\": 601}, \"source\": 1010, \"status\": \"1\"}]}");
        AdDispatchTaskParam param = new AdDispatchTaskParam();
        // The data id 1 is the same id as the cards' attperson, and the range is the single day
        // 2024-03-01.
        param.setDataIds(Collections.singleton(1L));
        param.setStartDate(WTCDateUtils.str2Date("2024-03-01", "yyyy-MM-dd"));
        param.setEndDate(param.getStartDate());
        // Sorted by period start, each of the two pools counts one used card. The 00:30 card of
        // 03-01 lands in the earlier pool, and the 09:00 card lands in the later one.
        SupQuotaPoolTaskService.updateQuotaPoolByCardMatch(param);
        assertEquals(Arrays.asList(1, 1), StoreFixture.rows("wtpm_supquotapool").stream()
                .sorted(Comparator.comparing(p -> p.getDate("timescopebegin"))).map(p -> p.getInt("normalused")).collect(Collectors.toList()));
    }

    /**
     * Builds an entry with point tag "0" for the given day, parsed as yyyy-MM-dd.
     */
    private static DynamicObject entry(long id, String signDate) {
        DynamicObject entry = new DynamicObject("fm_supsignentry");
        entry.set("id", id);
        entry.set("signdate", WTCDateUtils.str2Date(signDate, "yyyy-MM-dd"));
        entry.set("pointtag", "0");
        return entry;
    }

    /**
     * Reads only valid pool rows and asserts there is exactly one before returning it.
     */
    private static DynamicObject pool() {
        List<DynamicObject> pools = StoreFixture.rows("wtpm_supquotapool", new QFilter("isvalid", "=", true));
        assertEquals(1, pools.size());
        return pools.get(0);
    }
}
