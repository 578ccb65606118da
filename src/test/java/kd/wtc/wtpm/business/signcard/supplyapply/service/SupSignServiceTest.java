/*
 * Tests SupSignService lookups against "fm-supsign.json". It resolves a person's rule for a date
 * through plan assignment and plan version, then the reasons and policy that rule allows. It also
 * checks the rows per plan, the policy HTML built from a reason-to-policy map, and the monthly
 * count-limit texts for check records. Later in the first test, StoreFixture.add appends shift,
 * roster, engine and rule rows so the engine-driven plan picks a shift-specific rule.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

class SupSignServiceTest {

    /**
     * Turns an ISO date text into a Date at the start of that day in the system default zone, so
     * it matches midnight dates held in the store.
     */
    static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Rebuilds the markup expected for one reason: a bold 14px heading with the title and a colon,
     * an empty paragraph, the policy content, then a br and another empty paragraph.
     */
    private static String block(String title, String content) {
        return "<p><strong><span style=\"font-size: 14px;color: #212121;\">" + title + ":</span></strong></p><p></p>" + content + "</br><p></p>";
    }

    /** Plan assignment → plan version → fixed rule (ruletype "1") → reasons → policy HTML; engine rule after July. */
    @Test
    void resolvesPlanRuleReasonsAndPolicy() {
        StoreFixture.load("fm-supsign.json");
        Date march = day("2026-03-10");
        assertEquals(801L, SupSignService.getRule(101L, march).get().getLong("id"));
        List<String> reasons = SupSignService.getSupSignReason(101L, march).get().stream()
                .map(r -> r.getString("name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("Forgot", "Device"), reasons);
        // Reason 52 maps to policy 62 under rule 801, while reason 53 yields an empty Optional
        // instead of failing.
        assertEquals(Optional.of(62L), SupSignService.getPolicyByReason(101L, 52L, march));
        assertFalse(SupSignService.getPolicyByReason(101L, 53L, march).isPresent());
        // For a date no plan covers, getRule gives an empty Optional rather than throwing.
        assertFalse(SupSignService.getRule(101L, day("2025-06-01")).isPresent());
        // Rows are grouped under plan ids 700 and 710, with 701 first in 700's list and 711 first
        // in 710's.
        Map<Long, List<DynamicObject>> plans = SupSignService.getPlan(101L);
        assertEquals(701L, plans.get(700L).get(0).getLong("id"));
        assertEquals(711L, plans.get(710L).get(0).getLong("id"));
        assertEquals(2, plans.size());

        // A LinkedHashMap keeps the order Forgot, Gone, Device. "Gone" with policy 99 adds no
        // block, and the dashed hr appears only between the two blocks that are produced, never
        // after the last one.
        Map<String, Long> reasonPolicy = new LinkedHashMap<>();
        reasonPolicy.put("Forgot", 61L);
        reasonPolicy.put("Gone", 99L);
        reasonPolicy.put("Device", 62L);
        assertEquals(block("Forgot", "<p>A</p>") + "<hr style=\"border-style: dashed;\">" + block("Device", "<p>B</p>"),
                SupSignService.getPolicyContent(reasonPolicy).get());

        // plan 710 from July sets its rule through the rule engine
        assertEquals(811L, SupSignService.getRule(101L, day("2026-07-10")).get().getLong("id"));
        // The reason-to-policy lookup follows the engine-set rule 811 and still finds policy 62
        // for reason 52.
        assertEquals(Optional.of(62L), SupSignService.getPolicyByReason(101L, 52L, day("2026-07-10")));
        // the engine sees the day's shift of file 201 (boid 101), so its setup row for that shift wins
        StoreFixture.add("{\"wtbd_shift\": [{\"id\": 320, \"name\": \"Early\"}],"
                + " \"wts_roster\": [{\"id\": 1, \"attfile\": {\"id\": 101}, \"rosterdate\": \"2026-07-11\", \"shift\": {\"id\": 320}}],"
                + " \"wtp_planruleengine\": [{\"id\": 2, \"planid\": 711, \"seq\": 0, \"shift\": {\"id\": 320}, \"rule\": {\"id\": 820}}],"
                + " \"wtp_supplerule\": [{\"id\": 821, \"boid\": 820, \"bsed\": \"2026-01-01\", \"bsled\": \"2999-12-31\", \"datastatus\": \"1\"}]}");
        // On 07-11 the added roster row gives shift 320, and engine row 2 of version 711 maps that
        // shift to rule 820. Rule 820's row 821, valid from 2026-01-01, is returned. The added
        // roster covers only 07-11, so 07-10 keeps 811.
        assertEquals(821L, SupSignService.getRule(101L, day("2026-07-11")).get().getLong("id"));
    }

    /** One text per entry with a pool: month name, limit, used + frozen, remaining; entries without a pool are left out. */
    @Test
    void countLimitTextsPerEntry() {
        StoreFixture.load("fm-supsign.json");
        DynamicObject file = MemoryStore.find("wtp_attfilebase", 201L).copy();
        // The three entries fall in March 2026, April 2026 and December 2025, all with point tag
        // "3".
        List<DynamicObject> entries = Arrays.asList(entry(11L, "2026-03-10"), entry(12L, "2026-04-02"), entry(13L, "2025-12-01"));
        List<AdCheckVo> vos = AdCheckService.genAdCheckVoList(1L, Arrays.asList(file), entries);

        LinkedHashMap<Long, String> texts = SupSignService.getMultipleCountLimitMap(vos);

        // The map keeps entry order because it is a LinkedHashMap, and entry 13 gets no key at
        // all.
        assertEquals(Arrays.asList(11L, 12L), new ArrayList<>(texts.keySet()));
        // March: sign cards 4001, 3015, 4002 used, bill 3001 submitted (frozen)
        assertEquals("March: times 5, used 4, 1 left.", texts.get(11L));
        // The March text is 3 used cards + 1 frozen bill = 4 used, so 5 − 4 = 1 left. April has
        // neither, so all 5 remain.
        assertEquals("April: times 5, used 0, 5 left.", texts.get(12L));
        // Afterwards the pool table holds two rows, matching the two entries that received a text.
        assertEquals(2, StoreFixture.rows("wtpm_supquotapool").size());
    }

    static DynamicObject entry(long id, String signDate) {
        DynamicObject entry = new DynamicObject("fm_supsignentry");
        entry.set("id", id);
        entry.set("signdate", day(signDate));
        entry.set("pointtag", "3");
        return entry;
    }
}
