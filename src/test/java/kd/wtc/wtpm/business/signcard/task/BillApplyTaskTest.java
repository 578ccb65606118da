/*
 * Drives whole bill-apply task runs against "bt-bill.json". dispatch builds a task request, splits
 * it into saved sub-tasks, can stop the task, and then hands the main executor job to the schedule
 * service. The store is inspected only after that. Tests cover detail rows, per-file task details,
 * task totals and exception rows of a supplementary-sign batch bill. They also cover not-run rows
 * when the task is stopped first, counting rows of the submitted bill, and a sign-card task whose
 * call-back submits the application and writes an operate log.
 */
package kd.wtc.wtpm.business.signcard.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * Bill-apply tasks of a batch supplementary-sign bill: Ann's entry passes every check, Bob's date lies in his
 * file's frozen period.
 */
class BillApplyTaskTest {

    /**
     * One task id serves every supplementary-sign run here, and it is the key used to find the
     * task, its sub-task and its exception rows afterwards.
     */
    private static final long TASK_ID = 7001L;

    /**
     * Every run covers the single day 2025-03-10 from a manual source. category selects the task
     * kind, while billid, opType and dataChanged reach the shards as request params.
     */
    static void dispatch(String category, long taskId, long billId, String opType, boolean stopBeforeRun,
                         List<DynamicObject> files) {
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        request.setTaskId(taskId);
        request.setCategory(category);
        request.setSource(WTCSource.MANUAL.code);
        request.setStartDate(MemoryStore.parseDate("2025-03-10"));
        request.setEndDate(MemoryStore.parseDate("2025-03-10"));
        // The attendance file rows passed in become the request detail, so passing a filtered list
        // limits the run to those people, as the boid 101 runs below do.
        request.setDetail(HRAuthUtil.getAuthFieldByAttFileDynBatch(files));
        Map<String, Object> params = new HashMap<>();
        params.put("billid", billId);
        params.put("opType", opType);
        params.put("dataChanged", "1");
        request.setParams(params);
        // Sub-tasks are saved before stopTask, so a stop finds them. The executor job is
        // dispatched even after a stop, which is what lets the stopped path write its not-run
        // rows.
        List<WTCTaskDispatchRequest> subTasks = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);
        if (stopBeforeRun) {
            WTCDistributeTaskHelper.stopTask(taskId);
        }
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request, subTasks));
    }

    private static void dispatchSupSign(String opType, boolean stopBeforeRun) {
        // Passes every attendance file in the fixture, so both Ann (101) and Bob (102) are
        // covered.
        dispatch("wtpm_supsign", TASK_ID, 5001L, opType, stopBeforeRun, StoreFixture.rows("wtp_attfilebase"));
    }

    /**
     * Filters one entity by a single equality. It fails with entity, property and value in the
     * message unless exactly one row matches, then returns that row.
     */
    private static DynamicObject one(String entity, String prop, Object value) {
        List<DynamicObject> rows = StoreFixture.rows(entity, new QFilter(prop, "=", value));
        assertEquals(1, rows.size(), entity + " " + prop + "=" + value);
        return rows.get(0);
    }

    @Test
    void shardWritesDetailRowsAndTaskDetails() {
        StoreFixture.load("bt-bill.json");
        dispatchSupSign("submit", false);

        // Ann's row is valid and check-passed, and it carries file version 201, bill 5001 and card
        // 31.
        DynamicObject ann = one("wtpm_supsignlist", "attfile", 101L);
        assertEquals(true, ann.getBoolean("isvalid"));
        assertEquals(true, ann.getBoolean("ischeckpass"));
        assertEquals(201L, ann.getLong("attfilev"));
        assertEquals(5001L, ann.getLong("billid"));
        assertEquals(31L, ann.getLong("card.id"));
        // Bob still gets a detail row, but it is neither valid nor check-passed.
        DynamicObject bob = one("wtpm_supsignlist", "attfile", 102L);
        assertEquals(false, bob.getBoolean("isvalid"));
        assertEquals(false, bob.getBoolean("ischeckpass"));

        DynamicObject annDetail = one("wtpm_supsigntaskdetail", "attfile", 101L);
        assertEquals("SUCCESS", annDetail.getString("matchstatus"));
        assertEquals(1, annDetail.getInt("total"));
        assertEquals(1, annDetail.getInt("success"));
        DynamicObject bobDetail = one("wtpm_supsigntaskdetail", "attfile", 102L);
        assertEquals("FAIL", bobDetail.getString("matchstatus"));
        assertEquals(1, bobDetail.getInt("fail"));
        // Task totals: one successful file, one failed file, one successful card.
        DynamicObject task = one("wtpm_supsigntask", "id", TASK_ID);
        assertEquals(1, task.getInt("successattfile"));
        assertEquals(1, task.getInt("failattfile"));
        assertEquals(1, task.getInt("successcard"));
        // one() requires a single exception row for the task, and that row is Bob's with code "0".
        assertEquals("0", one("wtpm_supsignexdetail", "taskid", TASK_ID).getString("excode"));
        assertEquals(102L, one("wtpm_supsignexdetail", "taskid", TASK_ID).getLong("attfileid"));
    }

    /** The detail rows hold their bill, entry, person and file by id; the count of submitted bills reads through them. */
    @Test
    void detailRowsOfTheSubmittedBatchBillAreCounted() {
        StoreFixture.load("bt-bill.json");
        // Only file 101 is dispatched here, so Bob's file never reaches the bill's detail rows.
        dispatch("wtpm_supsign", TASK_ID, 5001L, "submit", false, StoreFixture.rows("wtp_attfilebase", new QFilter("boid", "=", 101L)));
        assertEquals("B", MemoryStore.find("wtpm_supsignbatch", 5001L).getString("billstatus"));

        // The status list includes "B", the status the batch bill reads after the submit run. Only
        // file 101 appears as a key, with the run's date as its sign date.
        Map<Long, List<SupSignCount>> counts = SupSignHelper.querySupSignList(new Tuple<>(MemoryStore.parseDate("2025-03-10"),
                MemoryStore.parseDate("2025-03-10")), List.of(101L, 102L), List.of("B", "D"));
        assertEquals(Set.of(101L), counts.keySet());
        assertEquals(MemoryStore.parseDate("2025-03-10"), counts.get(101L).get(0).getSignDate());
    }

    @Test
    void shardStoppedBeforeRunWritesNotRunExceptionDetails() {
        StoreFixture.load("bt-bill.json");
        // A "save" run stopped before it starts.
        dispatchSupSign("save", true);

        DynamicObject subTask = one("wtbs_subtask", "taskid", TASK_ID);
        assertEquals(WTCSubTaskStatus.TERMINATED.getCode(), subTask.getString("status"));
        List<DynamicObject> exDetails = StoreFixture.rows("wtpm_supsignexdetail");
        // Both files get an exception row even though nothing ran. Each row carries the task, the
        // terminated sub-task, the "0" code, the not-run text and the request's date as evadate.
        assertEquals(Set.of(101L, 102L), exDetails.stream().map(row -> row.getLong("attfileid")).collect(Collectors.toSet()));
        for (DynamicObject row : exDetails) {
            assertEquals("0", row.getString("excode"));
            assertEquals(SupSignKDString.stopNotRun(), row.getString("exinfo"));
            assertEquals(TASK_ID, row.getLong("taskid"));
            assertEquals(subTask.getLong("id"), row.getLong("subtaskid"));
            assertEquals(MemoryStore.parseDate("2025-03-10"), row.getDate("evadate"));
        }
        // A stopped run writes no detail rows.
        assertTrue(StoreFixture.rows("wtpm_supsignlist").isEmpty());
    }

    @Test
    void signCardShardWritesListRowsAndCallBackSubmitsTheApplication() {
        StoreFixture.load("bt-bill.json");
        // The call-back reads this property, so clearing it keeps a value left by another test
        // from changing the result.
        System.clearProperty("partSuccessSubmit");
        dispatch("wtpm_signcard", 7002L, 5002L, "submit", false,
                StoreFixture.rows("wtp_attfilebase", new QFilter("boid", "=", 101L)));

        DynamicObject row = one("wtpm_signcardlist", "billid", 5002L);
        assertEquals(true, row.getBoolean("isvalid"));
        assertEquals(201L, row.getLong("attfilev"));
        assertEquals("SUCCESS", one("wtpm_signcardtaskdetail", "taskid", 7002L).getString("matchstatus"));
        // After the run the call-back has moved application 5002 to "B" and logged a "submit" for
        // bill number SC002 under wtpm_signcard.
        assertEquals("B", MemoryStore.find("wtpm_signcardapply", 5002L).getString("billstatus"));
        DynamicObject log = one("bos_operatelog", "billno", "SC002");
        assertEquals("wtpm_signcard", log.getString("bizobjid"));
        assertEquals("submit", log.getString("opname"));
    }
}
