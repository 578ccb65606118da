/*
 * Exercises the sign-card service against the in-memory store: matching raw punches into
 * multi-punch and single-punch effective cards, per-day shift and sign detail maps, daily must and
 * actual sign counts, stop-attendance checks, and voiding of effective and lack cards. Each test
 * loads its JSON fixtures first, which replaces earlier store contents, so no test depends on
 * another's writes. Helpers parse dates, fetch the single card of a person for one shift day, and
 * build the start/end range maps the service takes.
 */
package kd.wtc.wtpm.business.cardmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.model.sign.SignCardDailyResp;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;

class SignCardServiceTest {

    static Date d(String text) {
        try {
            // Picks the pattern by length: a text longer than ten characters carries a time, and a
            // date-only text parses to local midnight.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Rethrown unchecked so the helper can be used inside expressions.
            throw new IllegalArgumentException(text, e);
        }
    }

    private static DynamicObject card(String entity, long person, String day) {
        // Both filters must match, and the assert below reports entity, person and day when there
        // is not exactly one card.
        List<DynamicObject> rows = StoreFixture.rows(entity, new QFilter("attperson.id", "=", person), new QFilter("shiftdate", "=", d(day)));
        assertEquals(1, rows.size(), entity + " " + person + " " + day);
        return rows.get(0);
    }

    private static List<Date> effectivePoints(DynamicObject multiCard) {
        // Keeps entry order and null points, so an unmatched slot shows as null instead of
        // vanishing.
        return multiCard.getDynamicObjectCollection("entryentity").stream().map(e -> e.getDate("effectivepoint")).collect(java.util.stream.Collectors.toList());
    }

    private static Map<String, Date> range(String start, String end) {
        Map<String, Date> map = new HashMap<>();
        map.put("startdate", d(start));
        map.put("enddate", d(end));
        return map;
    }

    @Test
    void startMatchSavesEffectivePunchesAndReturnsTask() {
        StoreFixture.load("sc-cards.json");
        // Runs the match with the plugin proxy factory cleared.
        WTCPluginProxyFactory.clear();
        // Matches persons 1 and 2 through file versions 201 and 202 over a three-day range.
        MatchTaskVo vo = new SignCardService().startMatch(d("2026-03-02"), d("2026-03-04"), Arrays.asList(1L, 2L), Arrays.asList(201L, 202L), 1);

        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), vo.getAttFileBoIds());
        // Person 1 gets one multi card for each of the three days; person 2 gets single-punch
        // cards.
        assertEquals(3, vo.getMultiCardSet().size());
        assertEquals(3, StoreFixture.rows("wtpm_multicard").size());
        assertEquals(Arrays.asList(d("2026-03-02 08:52:00"), d("2026-03-02 18:10:00")), effectivePoints(card("wtpm_multicard", 1, "2026-03-02")));
        assertEquals(Arrays.asList(d("2026-03-03 08:40:00"), d("2026-03-03 19:30:00")), effectivePoints(card("wtpm_multicard", 1, "2026-03-03")));
        // A day without punches still gets a card, with both slots empty.
        assertEquals(Arrays.asList(null, null), effectivePoints(card("wtpm_multicard", 1, "2026-03-04")));
        assertEquals(d("2026-03-02 08:58:00"), card("wtpm_oncecard", 2, "2026-03-02").getDate("oncepoint"));
        // the 03-03 punch of person 2 is void (status 0)
        assertNull(card("wtpm_oncecard", 2, "2026-03-03").getDate("oncepoint"));

        // a version of file 101 that ended before the range is passed over, and the later one is still matched
        StoreFixture.load("sc-cards.json");
        // Version 200 of file 101 has business dates that end before the match range.
        StoreFixture.add("{\"wtp_attfilebase\": [{\"id\": 200, \"boid\": 101, \"attperson\": {\"id\": 1}, \"bsed\": \"2000-01-01\","
                + " \"bsled\": \"2025-12-31\", \"startdate\": \"2000-01-01\", \"enddate\": \"2999-12-31\", \"atttag\": {\"attendstatus\": \"1\"}, \"usablestatus\": \"0\"}]}");
        // Moves version 201's business start to just after version 200's end, so the two versions
        // do not overlap.
        StoreFixture.rows("wtp_attfilebase", new QFilter("id", "=", 201L)).get(0).set("bsed", d("2026-01-01"));
        // Person 1 for one day with both versions passed: the expired version must be skipped
        // without stopping the match.
        new SignCardService().startMatch(d("2026-03-02"), d("2026-03-02"), Arrays.asList(1L), Arrays.asList(200L, 201L), 1);
        assertEquals(Arrays.asList(d("2026-03-02 08:52:00"), d("2026-03-02 18:10:00")), effectivePoints(card("wtpm_multicard", 1, "2026-03-02")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void shiftAndSignCardDetailPerDay() {
        // Loads the effective-card data on top of the punch data.
        StoreFixture.load("sc-cards.json", "sc-eff.json");
        SignCardService service = new SignCardService();
        // The result is keyed by the midnight date of each day.
        Map<String, Object> day = service.getShiftAndSignCardDetail(1L, d("2026-03-02"), d("2026-03-02")).get(d("2026-03-02"));
        // Type "2" comes with a list of sign entries, while type "1" below has one sign string.
        assertEquals("2", day.get("type"));
        assertEquals(101L, day.get("attfileboid"));
        List<Map<String, String>> shift = (List<Map<String, String>>) day.get("shift");
        // Two shift segments, listed by start time.
        assertEquals(Arrays.asList("2026-03-02 09:00:00", "2026-03-02 13:00:00"), Arrays.asList(shift.get(0).get("start"), shift.get(1).get("start")));
        List<Map<String, String>> sign = (List<Map<String, String>>) day.get("sign");
        assertEquals(2, sign.size());
        assertEquals("2026-03-02 08:52:00", sign.get(0).get("signon"));
        assertEquals("true", sign.get(0).get("hassignedon"));
        assertEquals("2026-03-02 18:10:00", sign.get(1).get("signoff"));
        // The off-duty entry carries the required point next to the actual one, which is later
        // here.
        assertEquals("2026-03-02 18:00:00", sign.get(1).get("mustsignpoint"));

        // Queried by boid rather than person, with one range map per boid; the result nests boid,
        // then day.
        Map<Long, Map<Date, Map<String, Object>>> byBo = service.getSignCardDetailByAttFileBoIds(Collections.singletonMap(102L, range("2026-03-03", "2026-03-03")));
        Map<String, Object> once = byBo.get(102L).get(d("2026-03-03"));
        assertEquals("1", once.get("type"));
        assertEquals("2026-03-03 09:30:00", once.get("sign"));
        // The single-punch day also reports the shift id it was matched against.
        assertEquals(300L, once.get("shiftid"));
    }

    @Test
    void shiftAndSignCardDetailMessages() {
        StoreFixture.load("sc-cards.json");
        SignCardService service = new SignCardService();
        // Unknown person 9 gives a message entry for the day instead of detail.
        assertEquals("attfilebase is not found", service.getShiftAndSignCardDetail(9L, d("2026-03-02"), d("2026-03-02")).get(d("2026-03-02")).get("message"));
        // Over two days, the first has a card and the second has no schedule, so it yields a
        // message.
        Map<Date, Map<String, Object>> result = service.getShiftAndSignCardDetail(1L, d("2026-03-04"), d("2026-03-05"));
        assertEquals("2", result.get(d("2026-03-04")).get("type"));
        assertEquals("shift scheduling is not set", result.get(d("2026-03-05")).get("message"));
    }

    @Test
    void signCardDailyCountsMustAndActual() {
        StoreFixture.load("sc-cards.json", "sc-eff.json");
        SignCardDailyResp resp = new SignCardService().getSignCardDaily(d("2026-03-02"), new HashSet<>(Arrays.asList(101L, 102L)));
        // Both files must sign that day, so the must count is two.
        assertEquals(2, resp.getMustSignCount());
        // person 1 has effective multi points; person 2's once card has no point that day
        assertEquals(1, resp.getActualSignCount());
    }

    @Test
    void stopAttendanceEffectiveCardsPerBoidRange() {
        StoreFixture.load("sc-cards.json", "sc-eff.json");
        Map<Long, Map<String, Date>> request = new HashMap<>();
        request.put(101L, range("2026-03-03", "2026-03-04"));
        request.put(102L, range("2026-03-02", "2026-03-03"));
        // Each boid is checked only inside its own range, and gets one Boolean back.
        Map<Long, Boolean> result = new SignCardService().getStopAttendanceEffectiveCards(request);
        assertEquals(Boolean.FALSE, result.get(101L));
        assertEquals(Boolean.TRUE, result.get(102L));
    }

    @Test
    void invalidEffectiveAndLackCards() {
        StoreFixture.load("sc-cards.json", "sc-eff.json");
        SignCardService service = new SignCardService();
        // Voids every effective card of file 101, then, separately, the lack cards of file 102.
        service.invalidEffectiveCards(Collections.singleton(101L));
        service.invalidLackCards(Collections.singleton(102L));
        // The multi and check cards all belonged to 101 and are gone, while the single-punch cards
        // stay.
        assertTrue(StoreFixture.rows("wtpm_multicard").isEmpty());
        assertTrue(StoreFixture.rows("wtpm_checkcard").isEmpty());
        assertEquals(2, StoreFixture.rows("wtpm_oncecard").size());
        // Only 102's lack card is removed; 101's remains.
        assertEquals(1, StoreFixture.rows("wtpm_lackcard").size());
        assertEquals(101L, StoreFixture.rows("wtpm_lackcard").get(0).getLong("attfile.boid"));
    }
}
