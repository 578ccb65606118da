// Stand-in for the base library's task service: sub-task and task-detail rows of distributed tasks, kept in the store.
package kd.wtc.wtbs.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetail;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;

public class WTCTaskServiceHelper {

    /** The detail rows of one sub-task; never null. */
    public static List<WTCCalTaskDetailEntity> batchLoadTaskDetailByTaskIdAndSubTaskId(String taskCategory, Long mainTaskId,
                                                                                       Long subTaskId, Object filter) {
        List<WTCCalTaskDetailEntity> result = new ArrayList<>();
        for (DynamicObject row : detailRows(taskCategory, mainTaskId, subTaskId)) {
            WTCCalTaskDetailEntity detail = new WTCCalTaskDetailEntity();
            detail.setTaskId(row.getLong("taskid"));
            detail.setSubTaskId(row.getLong("subtaskid"));
            detail.setAttPersonId(row.getLong("attperson"));
            detail.setAttFileId(row.getLong("attfilev"));
            detail.setAttFileBoId(row.getLong("attfile"));
            detail.setRealCalStartDate(DynamicObject.toDate(row.get("startdate")));
            detail.setRealCalEndDate(DynamicObject.toDate(row.get("enddate")));
            for (WTCTaskDetailStatus status : WTCTaskDetailStatus.values()) {
                if (status.code.equals(row.getString("matchstatus"))) {
                    detail.setTaskDetailState(status);
                }
            }
            result.add(detail);
        }
        return result;
    }

    /** A shard failed: the sub-task becomes FAILED and its details not yet run become FAIL. */
    public static void updateStateOnShardingTaskBeJudgedError(long bizTaskId, long bizSubTaskId, String taskCategoryCode) {
        updateSubTaskStatus(bizSubTaskId, WTCSubTaskStatus.FAILED, null);
        String entity = WTCDistributeTaskHelper.getTaskDetailEntity(taskCategoryCode);
        for (DynamicObject row : detailRows(taskCategoryCode, bizTaskId, bizSubTaskId)) {
            if (WTCTaskDetailStatus.NOTRUN.code.equals(row.getString("matchstatus"))) {
                row.set("matchstatus", WTCTaskDetailStatus.FAIL.code);
                MemoryStore.save(entity, row);
            }
        }
    }

    /**
     * Reports the results of a sub-task's files: each detail updates the row of the same task, sub-task
     * and file BO (attfile; attfilev is the version), the one sharding saved as NOTRUN. matchstatus is the
     * bill-apply status when set, else the detail state.
     */
    public static void saveTaskDetails(String taskCategory, List<? extends WTCCalTaskDetailEntity> details) {
        String entity = WTCDistributeTaskHelper.getTaskDetailEntity(taskCategory);
        for (WTCCalTaskDetailEntity detail : details) {
            DynamicObject row = detailRows(taskCategory, detail.getTaskId(), detail.getSubTaskId()).stream()
                    .filter(r -> r.getLong("attfile") == detail.getAttFileBoId()).findFirst().orElse(null);
            if (row == null) {
                row = new DynamicObject(entity);
                row.set("taskid", detail.getTaskId());
                row.set("subtaskid", detail.getSubTaskId());
                row.set("attfile", detail.getAttFileBoId());
            }
            row.set("attperson", detail.getAttPersonId());
            row.set("attfilev", detail.getAttFileId());
            row.set("startdate", detail.getRealCalStartDate());
            row.set("enddate", detail.getRealCalEndDate());
            if (detail.getTaskDetailState() != null) {
                row.set("taskdetailstate", detail.getTaskDetailState().name());
                row.set("matchstatus", detail.getTaskDetailState().code);
            }
            if (detail instanceof BillApplyTaskDetail) {
                BillApplyTaskDetail bill = (BillApplyTaskDetail) detail;
                row.set("total", bill.getTotal());
                row.set("success", bill.getSuccess());
                row.set("fail", bill.getFail());
                if (bill.getStatus() != null) {
                    row.set("matchstatus", bill.getStatus().code);
                }
            }
            MemoryStore.save(entity, row);
        }
    }

    /** The sub-task row, or null when there is none (e.g. a run that was not sharded). */
    public static DynamicObject getSubTask(Long subTaskId) {
        if (subTaskId == null) {
            return null;
        }
        return MemoryStore.find(WTCDistributeTaskHelper.SUB_TASK_ENTITY, subTaskId);
    }

    public static void updateSubTaskStatus(Long subTaskId, WTCSubTaskStatus status, String message) {
        DynamicObject subTask = getSubTask(subTaskId);
        if (subTask != null) {
            subTask.set("status", status.getCode());
            if (message != null) {
                subTask.set("message", message);
            }
            MemoryStore.save(WTCDistributeTaskHelper.SUB_TASK_ENTITY, subTask);
        }
    }

    private static List<DynamicObject> detailRows(String taskCategory, Long mainTaskId, Long subTaskId) {
        return MemoryStore.rows(WTCDistributeTaskHelper.getTaskDetailEntity(taskCategory)).stream()
                .filter(r -> r.getLong("taskid") == mainTaskId && r.getLong("subtaskid") == subTaskId)
                .collect(Collectors.toList());
    }
}
