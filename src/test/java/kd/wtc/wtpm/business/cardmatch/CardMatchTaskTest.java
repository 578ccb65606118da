/*
 * Integration tests of CardMatchTask.execute against an in-memory store. Each test loads fixture
 * data, runs the task over a date range, and reads back the saved match result, task details,
 * exception log and multi-punch or one-punch cards. Extension plug-ins registered through
 * WTCPluginProxyFactory show what the task passes to them and how their answers change the saved
 * cards. Runs inside one test share the store, so cards saved by an earlier run are present when a
 * later run executes.
 */
package kd.wtc.wtpm.business.cardmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.StoreFixture;

class CardMatchTaskTest {

    @BeforeEach
    void setUp() {
        // Every test starts from cm-data.json and an empty plug-in registry, so a plug-in
        // registered in one test cannot leak into the next.
        StoreFixture.load("cm-data.json");
        WTCPluginProxyFactory.clear();
    }

    private static Date day(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd");
    }

    private static void run(String start, String end) {
        Map<String, Object> map = new HashMap<>();
        map.put("startDate", day(start));
        map.put("endDate", day(end));
        // The employee-number filter is empty. The tests below still find cards for persons 1 and
        // 2, so an empty filter does not exclude them.
        map.put("empNumberSet", "");
        new CardMatchTask().execute(RequestContext.get(), map);
    }

    /** The effective points (HH:mm, "-" for none) of the person's multi-punch card on the date. */
    private static String points(long person, String date) {
        // Entries are joined in collection order with single spaces, so each expected string also
        // fixes the order of the sign-on and sign-off entries.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        return StoreFixture.rows("wtpm_multicard").stream()
                .filter(r -> r.getLong("attperson.id") == person && day(date).equals(r.getDate("shiftdate")))
                .flatMap(r -> r.getDynamicObjectCollection("entryentity").stream())
                .map(e -> e.getDate("effectivepoint") == null ? "-" : hm.format(e.getDate("effectivepoint")))
                .collect(Collectors.joining(" "));
    }

    @Test
    void scheduledMatchSavesTaskAndEffectivePoints() {
        run("2026-03-02", "2026-03-03");
        List<DynamicObject> tasks = StoreFixture.rows("wtpm_matchresult");
        assertEquals(1, tasks.size());
        assertEquals("COMPLETED", tasks.get(0).getString("matchstatus"));
        assertEquals(day("2026-03-02"), tasks.get(0).getDate("startdate"));
        assertEquals(List.of("SUCCESS", "SUCCESS"), StoreFixture.rows("wtpm_matchtaskdetail").stream()
                .map(r -> r.getString("matchstatus")).collect(Collectors.toList()));
        // multi-punch person: earliest card in the sign-on window, latest in the sign-off window
        assertEquals("08:52 18:10", points(1, "2026-03-02"));
        assertEquals("08:40 19:30", points(1, "2026-03-03"));
        // one-punch person
        assertEquals(List.of("08:58", "09:30"), StoreFixture.rows("wtpm_oncecard").stream()
                .filter(r -> r.getLong("attperson.id") == 2L).sorted(Comparator.comparing(r -> r.getDate("shiftdate")))
                .map(r -> new SimpleDateFormat("HH:mm").format(r.getDate("oncepoint"))).collect(Collectors.toList()));
    }

    @Test
    void dayWithoutShiftIsLoggedAndGetsNoCard() {
        run("2026-03-04", "2026-03-04");
        // The exception row is found by file id 101, and its text is the date followed by a fixed
        // message. The detail row for the same file is FAIL.
        DynamicObject exLog = StoreFixture.rows("wtpm_matchexdetail", new QFilter("attfileid", "=", 101L)).get(0);
        assertEquals("2026-03-04人员未排班", exLog.getString("exinfo"));
        assertEquals("FAIL", StoreFixture.rows("wtpm_matchtaskdetail", new QFilter("attfile", "=", 101L)).get(0).getString("matchstatus"));
        // Summing both card tables asserts that neither a multi-punch nor a one-punch card was
        // saved for the day.
        assertEquals(0, StoreFixture.rows("wtpm_multicard").size() + StoreFixture.rows("wtpm_oncecard").size());
    }

    /** On the split shift of 03-05 (09-12, 13-18) the sign-on search begins before the first period, not the last. */
    @Test
    void splitShiftEarlySignOnIsFirstEffectivePoint() {
        run("2026-03-05", "2026-03-05");
        assertEquals("08:55 18:03", points(1, "2026-03-05"));
    }

    /**
     * The next day's night shift (from 20:00 the day before) took the 18:00 punch as its first
     * point, exactly this day's last must-sign point; this day's sign-off must stay before it.
     */
    @Test
    void nextDayFirstPunchAtLastMustSignPointLimitsThisShift() {
        // The order matters. 03-07 runs first and saves its card holding 18:00, and the store is
        // not reloaded, so the 03-06 run sees that card and its sign-off stops before 18:00,
        // landing on 17:50.
        run("2026-03-07", "2026-03-07");
        assertEquals("18:00 04:05", points(1, "2026-03-07"));
        run("2026-03-06", "2026-03-06");
        assertEquals("08:57 17:50", points(1, "2026-03-06"));
    }

    @Test
    void negativeMatchDaysRunsNothing() {
        // The map has no empNumberSet here. Zero rows in both tables after setUp's load show that
        // a negative matchDays made the task write nothing.
        Map<String, Object> map = new HashMap<>();
        map.put("matchDays", "-1");
        map.put("startDate", day("2026-03-02"));
        map.put("endDate", day("2026-03-03"));
        new CardMatchTask().execute(RequestContext.get(), map);
        assertEquals(0, StoreFixture.rows("wtpm_matchresult").size());
        assertEquals(0, StoreFixture.rows("wtpm_multicard").size());
    }

    @Test
    void afterMatchPluginAdjustsTheSavedCards() {
        // A one-element array lets the lambda change a value the test reads afterwards, because
        // captured locals must be effectively final.
        int[] calls = {0};
        WTCPluginProxyFactory.register("kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin",
                (AfterCardMatchExtPlugin) event -> {
                    calls[0]++;
                    event.setMulTiCardExtMap(Map.of("1_2026-03-02", Map.of("remark", "checked")));
                });
        run("2026-03-02", "2026-03-02");
        // The single-day run calls the plug-in exactly once. Its map key addresses person 1 on
        // 03-02, and that row's remark is read back.
        assertEquals(1, calls[0]);
        assertEquals(List.of("checked"), StoreFixture.rows("wtpm_multicard", new QFilter("attperson.id", "=", 1L))
                .stream().map(r -> r.getString("remark")).collect(Collectors.toList()));
    }

    /** Late shift 04-13, Early 04-14: the plug-in reads the next day's values and decides the intersection. */
    @Test
    void intersectionPluginSeesNextDayValuesAndDecides() {
        List<Object> seen = new ArrayList<>();
        boolean[] answer = {true};
        WTCPluginProxyFactory.register("kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin",
                (CardMatchIntersectionExtPlugin) event -> {
                    seen.add(event.getMatchVoExt().isNextOffShift());
                    seen.add(event.getMatchVoExt().getNextMustSignFirst());
                    event.setNeedIntersection(answer[0]);
                });
        // Reloading replaces the setUp data but leaves the plug-in registry as it is, so the
        // plug-in registered above stays active for both runs.
        StoreFixture.load("cm-intersection.json");
        run("2026-04-13", "2026-04-14");
        // seen is never cleared and is checked only after the first run, so its two values prove a
        // single call. The next day is not an off shift, and its first must-sign point is 22:00 on
        // 04-13.
        assertEquals(List.of(false, LocalDateTime.of(2026, 4, 13, 22, 0)), seen);
        assertEquals("13:50 22:10", points(1, "2026-04-13"));
        assertEquals("05:45 14:05", points(1, "2026-04-14"));
        // With the answer false and a fresh store, 05:45 becomes the 04-13 sign-off instead of the
        // 04-14 sign-on, and 04-14 takes 06:40 instead.
        answer[0] = false;
        StoreFixture.load("cm-intersection.json");
        run("2026-04-13", "2026-04-14");
        assertEquals("13:50 05:45", points(1, "2026-04-13"));
        assertEquals("06:40 14:05", points(1, "2026-04-14"));
    }
}
