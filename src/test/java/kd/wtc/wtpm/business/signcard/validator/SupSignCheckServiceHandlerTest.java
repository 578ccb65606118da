/*
 * Tests SupSignCheckServiceHandler.supSignCheck on check records built from single
 * supplementary-sign bills of "ck-sup.json". Cases cover the monthly count limit and its pool row,
 * an empty list, a missing attendance period, a service failing on incomplete data, future sign
 * dates and required reasons. The method returns one overall result and leaves pass flags and
 * messages on each AdCheckVo. Every test starts from a reloaded fixture with the future-sign
 * property cleared.
 */
package kd.wtc.wtpm.business.signcard.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.common.config.ConfigName;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.signcard.AdCheckService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.MonthEnum;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

class SupSignCheckServiceHandlerTest {

    @BeforeEach
    void setUp() {
        // Loaded before each test because several tests change fixture rows in place and rely on
        // the file's own values at the start.
        StoreFixture.load("ck-sup.json");
        // Clearing it means future dates are refused unless a test sets the property itself.
        System.clearProperty(ConfigName.ALLOW_SIGN_FUTURE);
    }

    /** The second entry of a bill for others exceeds the monthly count of 1. */
    @Test
    void secondEntryExceedsMonthlyCount() {
        List<AdCheckVo> vos = vos(8001L);
        // Bill 8001's first entry takes the single monthly count, so only the second fails. Its
        // message is formatted with the March name and the numbers 1 and 1.
        assertFalse(new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
        assertTrue(vos.get(0).isCheckPass());
        assertNull(vos.get(0).getErrorMsg());
        // Only the passing record is checked for its file version 201 and a count period starting
        // 2024-03-01.
        assertEquals(201L, vos.get(0).getAttFileVid());
        assertEquals(LocalDate.of(2024, 3, 1), day(vos.get(0).getCountBeginDate()));
        assertFalse(vos.get(1).isCheckPass());
        assertEquals(MessageFormat.format(SupSignKDString.countCheckNotAbove(), MonthEnum.of(3).getName(), 1, 1),
                vos.get(1).getErrorMsg());
        // One pool row is written and its normal remainder is still 1 of a limit of 1, so the
        // check itself consumes nothing from the pool.
        List<DynamicObject> pools = StoreFixture.rows("wtpm_supquotapool");
        assertEquals(1, pools.size());
        assertEquals(1, pools.get(0).getInt("normalremain"));
    }

    /** An empty list passes; a record without a period fails the whole check. */
    @Test
    void emptyListPassesAndMissingPeriodFails() {
        assertTrue(new SupSignCheckServiceHandler(new ArrayList<>(), SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
        DynamicObject countSet = StoreFixture.rows("wtp_countset").get(0);
        // Switching the count scope to "PERIOD" makes the check need each person's attendance
        // period, and a count of 5 keeps the limit from failing first.
        countSet.set("countsco", "PERIOD");
        countSet.set("count", 5);
        // person 2 (bill 8002, checked first as the list is walked backwards) has no attendance period
        List<AdCheckVo> vos = vos(8001L, 8002L);
        assertFalse(new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
        // Bill 8001's two records still pass. Only the third record, from bill 8002, carries the
        // period message with its sign date 2024-03-04.
        assertTrue(vos.get(0).isCheckPass() && vos.get(1).isCheckPass());
        assertEquals(MessageFormat.format(SupSignCheckErrorMsgEnum.AttPeriodCheck.getMsg(), "2024-03-04"), vos.get(2).getErrorMsg());
    }

    /** A service that fails on incomplete data (a file without an end date, a sign date before it) fails the check. */
    @Test
    void unexpectedErrorFailsTheCheck() {
        // The first file loses its end date and the first bill entry moves to 2023-12-01. The
        // check must then report failure instead of letting the error escape.
        StoreFixture.rows("wtp_attfilebase").get(0).set("enddate", null);
        StoreFixture.rows("wtpm_supsignpc").get(0).getDynamicObjectCollection("entryentity").get(0)
                .set("signdate", WTCDateUtils.str2Date("2023-12-01", "yyyy-MM-dd"));
        assertFalse(new SupSignCheckServiceHandler(vos(8001L), SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
    }

    /** A future sign date fails unless allowed; a missing reason fails when the rule requires one. */
    @Test
    void futureDateAndRequiredReason() {
        // Computing tomorrow from today keeps the date in the future whenever the test runs. A
        // roster row is added for that day next to the new bill 8003.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        StoreFixture.add("{\"wts_roster\":[{\"id\":9,\"attfile\":{\"id\":101},\"rosterdate\":\"" + tomorrow + "\",\"shift\":{\"id\":300}}],"
                + "\"wtpm_supsignpc\":[{\"id\":8003,\"billstatus\":\"A\",\"attfile\":{\"id\":101,\"boid\":101,\"attperson\":{\"id\":1,\"name\":\"Ann\"}},\"entryentity\":["
                + "{\"id\":81004,\"signdate\":\"" + tomorrow + "\",\"pointtag\":\"0\",\"applyreason\":{\"id\":601,\"name\":\"Forgot\"}},"
                + "{\"id\":81005,\"signdate\":\"2024-03-06\",\"pointtag\":\"0\"}]}]}");
        // With reasonnotmust false and setCheckReason(true), entry 81005, which has no
        // applyreason, must fail.
        StoreFixture.rows("wtp_supplerule").get(0).set("reasonnotmust", false);
        List<AdCheckVo> vos = vos(8003L);
        SupSignCheckServiceHandler handler = new SupSignCheckServiceHandler(vos, SignCardBillTypeEnum.OTHER_BILL);
        handler.setCheckReason(true);
        assertFalse(handler.supSignCheck());
        assertEquals(SupSignKDString.cannotFuture(), vos.get(0).getErrorMsg());
        assertEquals(MessageFormat.format(SupSignKDString.reasonMust(), "2024-03-06"), vos.get(1).getErrorMsg());
        System.setProperty(ConfigName.ALLOW_SIGN_FUTURE, "true");
        try {
            // Only the future entry, which has a reason, is checked. With the property true it
            // passes with no message, and the finally block clears the property again.
            List<AdCheckVo> future = vos(8003L).subList(0, 1);
            assertTrue(new SupSignCheckServiceHandler(future, SignCardBillTypeEnum.OTHER_BILL).supSignCheck());
            assertNull(future.get(0).getErrorMsg());
        } finally {
            System.clearProperty(ConfigName.ALLOW_SIGN_FUTURE);
        }
    }

    private static List<AdCheckVo> vos(Long... billIds) {
        List<Long> ids = Arrays.asList(billIds);
        List<DynamicObject> bills = StoreFixture.rows("wtpm_supsignpc").stream()
                .filter(bill -> ids.contains(bill.getLong("id"))).collect(Collectors.toList());
        return AdCheckService.genAdCheckVoListForSingleBill(bills);
    }

    /**
     * Converts a Date to a LocalDate in the system default zone so count-period starts can be
     * compared as plain days.
     */
    private static LocalDate day(java.util.Date date) {
        return date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }
}
