/*
 * Checks how task results of batch supplementary-sign bills are tallied and shown, using the
 * "bt-task.json" fixture. getBillTaskResult sums a task's detail rows into attendance-file and
 * card counts by outcome. showTaskResultForm opens the result form on the given view for one task
 * but not for another. tempBillAllFailSetValid sets the validity flag of a bill's detail rows
 * according to the task id and operation carried in an OperateOption.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.vo.suppleapply.BillTaskResultVo;

class SupSignTaskHelperTest {

    @Test
    void taskResultIsTalliedAndShownOnceTheTaskIsNoLongerRunning() {
        StoreFixture.load("bt-task.json");
        // The file outcomes of task 7201 add up to its total: success 1 + not run 1 + all fail 1 +
        // part success 1 = 4. The cards also add up: 2 + 1 + 2 + part success 1 + part fail 2 = 8.
        BillTaskResultVo result = SupSignTaskHelper.getBillTaskResult(7201L, "wtpm_supsigntaskdetail");
        assertEquals(4, result.getTotalAttFile());
        assertEquals(8, result.getTotalCard());
        assertEquals(1, result.getSuccessAttFile());
        assertEquals(2, result.getSuccessCard());
        assertEquals(1, result.getNotRunAttFile());
        assertEquals(1, result.getNotRunCard());
        assertEquals(1, result.getAllFailAttFile());
        assertEquals(2, result.getAllFailCard());
        assertEquals(1, result.getPartSuccessAttFile());
        assertEquals(1, result.getPartSuccessCard());
        assertEquals(2, result.getPartFailCard());

        FormView view = new FormView("wtpm_supsignbatch");
        FormView parent = new FormView("wtpm_supsignbatchlist");
        // For task 7202 nothing is opened on the view, so the later assertions see only the form
        // shown for 7201.
        SupSignTaskHelper.showTaskResultForm(view, parent, 7202L, "wtpm_supsign");
        assertTrue(view.getShownForms().isEmpty());
        SupSignTaskHelper.showTaskResultForm(view, parent, 7201L, "wtpm_supsign");
        // The form is shown on the child view. The parent's pageId travels only as the custom
        // parameter parentViewPageId, next to the task id and category.
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("wtpm_supsigntaskresult", shown.getFormId());
        assertEquals(7201L, shown.getCustomParam("taskid"));
        assertEquals("wtpm_supsign", shown.getCustomParam("taskCategory"));
        assertEquals(parent.getPageId(), shown.getCustomParam("parentViewPageId"));
    }

    @Test
    void savedTempBillWithNoCardGeneratedHasItsRowsSetValid() {
        StoreFixture.load("bt-task.json");
        OperateOption option = OperateOption.create();
        // The task id is given as text in the option variables, not as a long.
        option.setVariableValue("taskId", "7201");
        option.setVariableValue("opType", "save");
        // Under task 7201 and "save", row 8003 ends invalid. The second call, under task 7203 for
        // bill 5301, sets rows 8001 and 8002 valid and leaves 8003 as the first call set it.
        SupSignTaskHelper.tempBillAllFailSetValid(new DynamicObject[]{bill(5302L)}, "wtpm_supsign", option);
        assertEquals(false, MemoryStore.find("wtpm_supsignlist", 8003L).getBoolean("isvalid"));

        option.setVariableValue("taskId", "7203");
        SupSignTaskHelper.tempBillAllFailSetValid(new DynamicObject[]{bill(5301L)}, "wtpm_supsign", option);
        assertEquals(true, MemoryStore.find("wtpm_supsignlist", 8001L).getBoolean("isvalid"));
        assertEquals(true, MemoryStore.find("wtpm_supsignlist", 8002L).getBoolean("isvalid"));
        assertEquals(false, MemoryStore.find("wtpm_supsignlist", 8003L).getBoolean("isvalid"));
    }

    /**
     * Builds a batch bill carrying only its id, which is the only field these tests set before
     * passing it to tempBillAllFailSetValid.
     */
    private static DynamicObject bill(long id) {
        DynamicObject bill = new DynamicObject("wtpm_supsignbatch");
        bill.set("id", id);
        return bill;
    }
}
