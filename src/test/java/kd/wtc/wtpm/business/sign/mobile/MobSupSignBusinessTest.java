/*
 * Tests the mobile and self-service supplementary-sign form logic against the in-memory store and
 * form views. The first test registers only the controls that the business methods touch and seeds
 * a tip on row 1. It then runs person init, the must-input check and card layout, and checks
 * labels, page cache, control state and entry cards; it also covers the default time zone, an
 * uncapped date picker and edit-status locking. System properties switch future signing and
 * must-input and are cleared in finally, so no test sees them. The second test checks sign points
 * built from a date plus time-of-day seconds.
 */
package kd.wtc.wtpm.business.sign.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtpm.business.StoreFixture;

class MobSupSignBusinessTest {

    /**
     * Singleton shared by both tests; each method is given the view or model to act on.
     */
    private static final MobSupSignBusiness BUSINESS = MobSupSignBusiness.getInstance();

    private static Date time(LocalDate day, int hour, int minute, int second) {
        // Builds the instant in the JVM default zone so it compares equal to the form dates
        // asserted below.
        return Date.from(LocalDateTime.of(day, LocalTime.of(hour, minute, second)).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The self form gets the user's file, person label, cached time zone and must-input flag, capped date picker and laid-out cards. */
    @Test
    void selfFormInitialisation() {
        StoreFixture.load("fm-supsign.json");
        // Clears any leftover value so this part runs with future signing off and the date picker
        // capped.
        System.clearProperty("allowSignFuture");
        System.setProperty("accessTagMustInput", "true");
        try {
            FormView view = new FormView("wtpm_supsignself");
            Label signMan = view.addControl(new Label("labelsignman"));
            DateEdit signPoint = view.addControl(new DateEdit("signpoint"));
            FieldEdit accessTag = view.addControl(new FieldEdit("accesstag"));
            CardEntry cards = view.addControl(new CardEntry("entryentity"));
            TimeEdit workTime = view.addControl(new TimeEdit("suppleworktime"));
            FormDataModel model = view.getModel();
            // The tip on row 1 gives that card's tip flex something to show; row 0 has none.
            model.setValue("signtimestip", "2 left", 1);

            // Passing true lets the user choose a person, which the page cache records as
            // canChoosePerson.
            BUSINESS.initOverworkPerson(view, true);
            BUSINESS.accessTagIsMustInput(view);
            BUSINESS.showInitEntryCard(view, false);

            assertEquals("Ann", signMan.getText());
            assertEquals(101L, model.getDataEntity().getLong("attfile.id"));
            assertEquals(201L, model.getDataEntity().getLong("attfilebasef7.id"));
            assertEquals("true", view.getPageCache().get("canChoosePerson"));
            assertEquals("7", view.getPageCache().get("cacheTimeZone"));
            assertEquals("true", view.getPageCache().get("cacheMustInput"));
            assertFalse(view.getControl("vectorchoose").getVisible());
            assertFalse(view.getControl("flexsignmantext").getEnable());
            assertTrue(accessTag.isMustInput());
            // With future signing off, the latest selectable point is today at 23:59:59.
            assertEquals(time(LocalDate.now(), 23, 59, 59), signPoint.getMaxDate());
            // Each row gets a one-based numbered name and the cached zone 7, shows the must-input
            // label and point tag, hides the point flex and locks its sign date.
            for (int row = 0; row < 2; row++) {
                assertEquals("补签明细" + (row + 1), model.getValue("billentryname", row));
                assertEquals(7L, model.getValue("timezone", row));
                assertTrue(cards.getChildVisible(row, "labelmustinput"));
                assertTrue(cards.getChildVisible(row, "pointtag"));
                assertFalse(cards.getChildVisible(row, "cardentrypointflex"));
                assertFalse(cards.getChildEnable(row, "signdate"));
                // Each row's default time is a whole number of minutes.
                assertEquals(0, workTime.getEntryTimeFocusValue(row) % 60);
            }
            // Only the first card shows the header flex.
            assertTrue(cards.getChildVisible(0, "cardentryheadflex"));
            assertFalse(cards.getChildVisible(0, "suptimestipflex"));
            assertTrue(cards.getChildVisible(1, "suptimestipflex"));

            // the zone of a chosen date fills an empty time zone only
            FormView other = new FormView("wtpm_supsignself");
            // File 101 on that date resolves to zone 1, and row 0 of the new view had no zone, so
            // the zone is filled in.
            BUSINESS.setDefaltTimeZone(other, 101L, Date.from(LocalDate.of(2025, 6, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()), 0);
            assertEquals(1L, other.getModel().getValue("timezone", 0));

            // future dates allowed: no cap
            System.setProperty("allowSignFuture", "true");
            FormView free = new FormView("wtpm_supsignself");
            DateEdit freePoint = free.addControl(new DateEdit("signpoint"));
            free.addControl(new Label("labelsignman"));
            // With the property set, person init leaves the date picker without a maximum.
            BUSINESS.initOverworkPerson(free, true);
            assertNull(freePoint.getMaxDate());

            // a mobile bill in edit status from a workflow locks the apply type and the applicant
            MobileBillShowParameter parameter = new MobileBillShowParameter();
            parameter.setFormId("wtpm_supsignself_m");
            parameter.setBillStatus(BillOperationStatus.EDIT);
            DynamicObject bill = new DynamicObject("wtpm_supsignself_m");
            bill.set("isexistsworkflow", true);
            // Edit status together with the bill's workflow flag drives the locking below.
            FormView edit = new FormView(parameter, bill);
            BUSINESS.initViewWithStatus(edit);
            assertFalse(edit.getControl("applytyperadio").getEnable());
            assertFalse(edit.getControl("flexsignmantext").getEnable());
            assertFalse(edit.getControl("vectorchoose").getVisible());
        } finally {
            System.clearProperty("allowSignFuture");
            System.clearProperty("accessTagMustInput");
        }
    }

    /** Sign point = sign date + suppleworktime seconds; the date alone when negative; rows without a date untouched. */
    @Test
    void signPointFromDateAndTime() {
        StoreFixture.load("fm-supsign.json");
        // On the mobile form, rows 0 and 1 get a date and row 2 only a time.
        FormView view = new FormView("wtpm_supsignself_m");
        FormDataModel model = view.getModel();
        LocalDate day = LocalDate.of(2026, 3, 10);
        Date date = time(day, 0, 0, 0);
        model.setValue("signdate", date, 0);
        // 30615 s is 8 h 30 min 15 s, so row 0 expects 08:30:15 on that day.
        model.setValue("suppleworktime", 30615, 0);
        model.setValue("signdate", date, 1);
        // A negative time leaves row 1's point at the bare sign date, midnight.
        model.setValue("suppleworktime", -1, 1);
        // Row 2 has no sign date, so its point must stay null.
        model.setValue("suppleworktime", 30615, 2);

        BUSINESS.setMobileSignPoint(model);

        assertEquals(time(day, 8, 30, 15), model.getValue("signpoint", 0));
        assertEquals(date, model.getValue("signpoint", 1));
        assertNull(model.getValue("signpoint", 2));
    }
}
