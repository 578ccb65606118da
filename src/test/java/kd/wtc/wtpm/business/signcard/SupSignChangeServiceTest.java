/*
 * Tests the change flow of supplementary-sign bills through the singleton service, driven by list
 * and form views over the in-memory store. The before-operation check cancels a selection of more
 * than one bill, an unapproved bill or a change bill; with business-type checks on, the self list
 * also refuses bills others applied for. Opening a change shows an add-new form that carries the
 * parent id and a prefill map, and copyFieldByParent builds a fresh bill from the parent. Change
 * effects void cards and give quota back, and modify locks are released only for the user who
 * holds them.
 */
package kd.wtc.wtpm.business.signcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.concurrent.WTCMutexHelper;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;

class SupSignChangeServiceTest {

    private static final SupSignChangeService SERVICE = SupSignChangeService.getInstance();

    /**
     * Wraps the ids as selected list rows in the event args that beforeDoOperationOfChange reads
     * and may cancel.
     */
    private static BeforeDoOperationEventArgs selection(Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(ids).forEach(id -> rows.add(new ListSelectedRow(id)));
        return new BeforeDoOperationEventArgs(rows);
    }

    /** Only one approved, unchanged bill may be changed; it opens the change form with the prefill, which copyFieldByParent fills in. */
    @Test
    void approvedBillOpensPrefilledChangeForm() {
        StoreFixture.load("fm-supsign.json");
        ListView list = new ListView("wtpm_supsignpclist", "wtpm_supsignpc");
        // Two different bills are refused.
        BeforeDoOperationEventArgs two = selection(3002L, 3001L);
        SERVICE.beforeDoOperationOfChange(two, list);
        // 3001 is submitted but not approved.
        BeforeDoOperationEventArgs submitted = selection(3001L);
        SERVICE.beforeDoOperationOfChange(submitted, list);
        // 3003 is itself a change bill.
        BeforeDoOperationEventArgs changeBill = selection(3003L);
        SERVICE.beforeDoOperationOfChange(changeBill, list);
        // The same id twice counts as one bill, so this passes.
        BeforeDoOperationEventArgs approved = selection(3002L, 3002L);
        SERVICE.beforeDoOperationOfChange(approved, list);
        assertTrue(two.isCancel() && submitted.isCancel() && changeBill.isCancel());
        assertFalse(approved.isCancel());
        // One tip for each cancelled selection.
        assertEquals(3, list.getTipNotifications().size());
        // with business-type checks on, the self list refuses the bill others applied for (3002), not the own one
        StoreFixture.add("{\"wtbs_billsysparam\": [{\"id\": 1, \"checkbustypeonop\": true}]}");
        ListView selfList = new ListView("wtpm_supsignselflist", "wtpm_supsignself");
        BeforeDoOperationEventArgs byOthers = selection(3002L);
        SERVICE.beforeDoOperationOfChange(byOthers, selfList);
        BeforeDoOperationEventArgs own = selection(3005L);
        SERVICE.beforeDoOperationOfChange(own, selfList);
        assertTrue(byOthers.isCancel());
        assertFalse(own.isCancel());

        // A change bill cannot be changed again, so no form is shown.
        SERVICE.openNewChange(3003L, list, null);
        assertNull(list.getLastShownForm());
        SERVICE.openNewChange(3002L, list, null);
        FormShowParameter shown = list.getLastShownForm();
        assertEquals("wtpm_supsignpcchange", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        // The parent id is passed as its own parameter and again inside the prefill.
        assertEquals(3002L, shown.getCustomParam("changebill_parentid"));
        Map<?, ?> prefill = (Map<?, ?>) shown.getCustomParam("SUP_CHANGE_DATA");
        assertEquals(1L, prefill.get("personid"));
        assertEquals(101L, prefill.get("attfile"));
        assertEquals(201L, prefill.get("attfilebasef7"));
        assertEquals(9L, prefill.get("org"));
        assertEquals(3002L, prefill.get("parent"));
        // Entry ids are kept from the parent bill.
        assertEquals(4002L, ((DynamicObjectCollection) prefill.get("entryentity")).get(0).getLong("id"));

        FormView form = new FormView("wtpm_supsignpcchange");
        DynamicObject bill = SERVICE.copyFieldByParent(3002L, form.getModel(), "wtpm_supsignpcchange");
        assertEquals(4002L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        assertEquals(101L, bill.getLong("attfile.id"));
        assertEquals(1L, bill.getLong("personid.id"));
        // Id, status and creator are cleared so that saving creates a new bill, while entries,
        // file and person come from the parent.
        assertEquals(0L, bill.getLong("id"));
        assertNull(bill.get("billstatus"));
        assertNull(bill.get("creator"));
        // Marked as a cancelling new change of 3002, with apply type "1".
        assertTrue(bill.getBoolean("ischange") && bill.getBoolean("iscancel") && bill.getBoolean("isnewbill"));
        assertEquals(3002L, bill.getLong("parent"));
        assertEquals("1", bill.getString("applytyperadio"));
    }

    /** A cancelling change voids the original bill's sign cards and gives its count back to the pool. */
    @Test
    void cancelChangeVoidsOriginalCardsAndReleasesQuota() {
        StoreFixture.load("fm-supsign.json");
        // The copy leaves the stored bill untouched.
        DynamicObject original = MemoryStore.find("wtpm_supsignpc", 3002L).copy();
        // Counting the limit map for 3002 creates its pool with three used.
        SupSignService.getMultipleCountLimitMap(AdCheckService.genAdCheckVoListForSingleBill(Arrays.asList(original)));
        assertEquals(1, StoreFixture.rows("wtpm_supquotapool").size());
        assertEquals(3, StoreFixture.rows("wtpm_supquotapool").get(0).getInt("normalused"));

        // 3003 cancels 3002; 3004 changes 3005 without cancelling
        SERVICE.changeEffectEvent(new DynamicObject[]{MemoryStore.find("wtpm_supsignpc", 3003L).copy(),
                MemoryStore.find("wtpm_supsignpc", 3004L).copy()});

        // 3002's card is voided, and cards the cancel does not reach stay valid.
        assertEquals("0", MemoryStore.find("wtpd_signcard", 4002L).getString("status"));
        assertEquals("1", MemoryStore.find("wtpd_signcard", 3015L).getString("status"));
        assertEquals("1", MemoryStore.find("wtpd_signcard", 4001L).getString("status"));
        DynamicObject pool = StoreFixture.rows("wtpm_supquotapool").get(0);
        // One use is given back: used falls from three to two, and two remain.
        assertEquals(2, pool.getInt("normalused"));
        assertEquals(2, pool.getInt("normalremain"));
    }

    /** A self bill and its change are rows of the one bill table, and their file, held by id, gives its name. */
    @Test
    void changeOfSelfBillReadsTheSharedBillTable() {
        StoreFixture.load("fm-supsign.json");
        // Adds a self bill, its cancelling change and the self bill's sign card, keyed by entry id
        // 8301.
        StoreFixture.add("{\"wtpm_supsignself\": [{\"id\": 8003, \"billstatus\": \"C\", \"applytyperadio\": \"0\", \"attfile\": {\"id\": 101},"
                + " \"entryentity\": [{\"id\": 8301, \"signdate\": \"2026-03-16\", \"pointtag\": \"3\"}]}],"
                + " \"wtpm_supsignselfchange\": [{\"id\": 8013, \"billstatus\": \"C\", \"ischange\": true, \"iscancel\": true,"
                + " \"originalid\": 8003, \"parent\": 8003, \"attfile\": {\"id\": 101}}],"
                + " \"wtpd_signcard\": [{\"id\": 8301, \"attperson\": {\"id\": 1}, \"attfilebo\": {\"id\": 101},"
                + " \"signpoint\": \"2026-03-16 08:30:00\", \"source\": 1010, \"status\": \"1\"}]}");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtpm_supsignselfchange");
        parameter.setPkId(8013L);
        // The caption joins the form's title with the file's person name and file name.
        SERVICE.preOpenFormOfSetCaption(parameter);
        assertEquals("补签申请变更-Ann-file", parameter.getCaption());

        // Loaded through the change entity yet reaching the shared bill table, so card 8301 is
        // voided.
        SERVICE.changeEffectEvent(new HRBaseServiceHelper("wtpm_supsignselfchange").loadDynamicObjectArray(new Object[]{8013L}));
        assertEquals("0", MemoryStore.find("wtpd_signcard", 8301L).getString("status"));
        assertEquals("1", MemoryStore.find("wtpd_signcard", 4001L).getString("status"));
    }

    /** The current user's modify lock is released (mobile form ids map to the change entities); another user's lock stays. */
    @Test
    void releasesOnlyTheCurrentUsersLock() {
        StoreFixture.load("fm-supsign.json");
        // Releasing first makes the acquisitions below start from no lock.
        WTCMutexHelper.release("wtpm_supsignpcchange", "modify", "3002");
        WTCMutexHelper.release("wtpm_supsignselfchange", "modify", "3003");
        WTCMutexHelper.release("wtpm_supsignself", "modify", "3005");
        assertTrue(WTCMutexHelper.require("wtpm_supsignpcchange", "modify", "3002"));
        // User 2 takes the lock on 3003, then the current user switches back to 1.
        RequestContext.get().setCurrUserId(2L);
        assertTrue(WTCMutexHelper.require("wtpm_supsignselfchange", "modify", "3003"));
        RequestContext.get().setCurrUserId(1L);

        SERVICE.releaseMutexIfIsCurrentUser(3002L, "wtpm_supsignpcchan_m");
        SERVICE.releaseMutexIfIsCurrentUser(3003L, "wtpm_supsignselfch_tempm");
        // Only user 1's lock on 3002 is released, and user 2's lock on 3003 is left.
        assertEquals(1, StoreFixture.rows("bos_datalock").size());
        assertEquals("3003", StoreFixture.rows("bos_datalock").get(0).getString("objectid"));

        MobSupSignBusiness mobile = MobSupSignBusiness.getInstance();
        // The lock on 3003 belongs to user 2, so user 1 does not hold it.
        assertFalse(mobile.currentUserHasMutex(3003L, "wtpm_supsignselfchange"));
        assertTrue(WTCMutexHelper.require("wtpm_supsignself", "modify", "3005"));
        assertTrue(mobile.currentUserHasMutex(3005L, "wtpm_supsignself"));
        mobile.releaseMutex(3005L, "wtpm_supsignself");
        assertFalse(mobile.currentUserHasMutex(3005L, "wtpm_supsignself"));
        // 3002 is free again, so user 1 can take it.
        assertTrue(WTCMutexHelper.require("wtpm_supsignpcchange", "modify", "3002"));
    }
}
