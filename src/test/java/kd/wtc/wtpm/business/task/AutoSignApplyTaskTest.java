/*
 * Checks that AutoSignApplyTask, run with an empty parameter map, creates one on-duty and one
 * off-duty automatic sign card for a person hired the day before, and that a second run adds no
 * more. The store is filled from the sc-cards.json fixture, and an attendance person and a roster
 * row for the hire day are added on top. autoCards then reads back only the cards whose source is
 * the automatic one, sorted by sign point. The expected times are built with the at helper.
 */
package kd.wtc.wtpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

class AutoSignApplyTaskTest {

    /**
     * Builds the expected instant as that day's local wall-clock hour in the JVM default zone, so
     * the expectations follow the machine's zone.
     */
    private static Date at(LocalDate day, int hour) {
        return Date.from(day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Sorting by signpoint puts the on-duty card (09:00) before the off-duty card (18:00); the
     * list assertions below depend on this order.
     */
    private static List<DynamicObject> autoCards() {
        return StoreFixture.rows("wtpd_signcard", new QFilter("source", "=", CardMatchConstants.SOURCE_AUTO_ID)).stream()
                .sorted(Comparator.comparing(row -> row.getDate("signpoint"))).collect(Collectors.toList());
    }

    @Test
    void hireDayGetsAutoSignCardsOnce() throws Exception {
        // no matchDays: the task covers yesterday, the hire day of person 1 (multi-punch mode, entry setting NONE)
        LocalDate hire = LocalDate.now().minusDays(1);
        StoreFixture.load("sc-cards.json");
        StoreFixture.add("{\"wtp_attendperson\": [{\"id\": 1, \"hirestartdate\": \"" + hire + "\"}],"
                + " \"wts_roster\": [{\"id\": 9, \"attfile\": {\"id\": 101}, \"rosterdate\": \"" + hire + "\", \"shift\": {\"id\": 300}, \"datetype\": {\"id\": 1}}]}");

        new AutoSignApplyTask().execute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> cards = autoCards();
        assertEquals(Arrays.asList(at(hire, 9), at(hire, 18)), cards.stream().map(c -> c.getDate("signpoint")).collect(Collectors.toList()));
        // The UTC stamps are expected eight hours before the local sign points: 09:00 gives 01:00
        // and 18:00 gives 10:00.
        assertEquals(Arrays.asList(at(hire, 1), at(hire, 10)), cards.stream().map(c -> c.getDate("signpointutc")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("on", "off"), cards.stream().map(c -> c.getString("accesstag")).collect(Collectors.toList()));
        for (DynamicObject card : cards) {
            assertEquals(1L, card.getLong("attperson.id"));
            assertEquals(201L, card.getLong("attfile.id"));
            assertEquals("C001", card.getString("attcard"));
        }

        // A second run over the same day must not duplicate the cards, so the count stays at two.
        new AutoSignApplyTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(2, autoCards().size());
    }
}
