/*
 * Checks the consumer path when a card-match task is stopped after sharding but before its
 * executor runs. The task is created with the shared form builder, stopped, and its main executor
 * job is dispatched through the schedule helper. Each sharded file must get an exception-detail
 * row with the task id, the first evaluation day and the stop message, the sub-task must end
 * terminated, and no multi card may be written.
 */
package kd.wtc.wtpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.StoreFixture;
import kd.wtc.wtpm.business.cardmatch.MatchTaskDisPatchServiceImpl;
import kd.wtc.wtpm.business.cardmatch.MatchTaskDisPatchServiceImplTest;

class WTCCardMatchTaskConsumerTest {

    /** A manual task stopped between sharding and dispatch writes one "stopped" row per file and matches nothing. */
    @Test
    void shardStoppedBeforeRunWritesExDetails() {
        StoreFixture.load("cm-data.json");
        WTCTaskForm form = new MatchTaskDisPatchServiceImpl().genTaskForm(MatchTaskDisPatchServiceImplTest.form());
        long taskId = form.getTaskRequest().getTaskId();
        // Stopping before dispatch is what makes the executor skip matching.
        WTCDistributeTaskHelper.stopTask(taskId);
        // The job is built from the task request and sub-task requests that genTaskForm produced.
        ScheduleServiceHelper.dispatch(WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(form.getTaskRequest(),
                form.getSubTaskDispatchRequestList()));

        List<DynamicObject> rows = StoreFixture.rows("wtpm_matchexdetail");
        assertEquals(List.of(101L, 102L), rows.stream().map(r -> r.getLong("attfileid")).sorted().collect(Collectors.toList()));
        for (DynamicObject row : rows) {
            assertEquals(taskId, row.getLong("taskid"));
            // Every row's evaluation date is the task's start date.
            assertEquals(WTCDateUtils.str2Date("2026-03-02", "yyyy-MM-dd"), row.getDate("evadate"));
            assertEquals("The task was stopped before it ran.", row.getString("exinfo"));
        }
        assertEquals("TERMINATED", StoreFixture.rows("wtbs_subtask").get(0).getString("status"));
        assertEquals(0, StoreFixture.rows("wtpm_multicard").size());
    }
}
