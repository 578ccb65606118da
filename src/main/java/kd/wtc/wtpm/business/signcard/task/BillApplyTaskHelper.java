/*
 * Writes the results of a bill sub-task back to storage from a BillTaskEntity: its task detail
 * rows, running totals on the parent task row, and its exception detail rows. Entity numbers come
 * from BillApplyTaskFactoryService by the entity's task category. A failed sub-task is instead
 * reported through WTCTaskServiceHelper by task, sub-task and category, and the task log can be
 * loaded by task id.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtpm.vo.suppleapply.BillExDetailVo;
import kd.wtc.wtpm.vo.suppleapply.BillSubTaskVo;
import kd.wtc.wtpm.vo.suppleapply.BillTaskProcessVo;

/**
 * 单据生成子任务回写：任务明细、子任务计数、例外明细
 */
public class BillApplyTaskHelper {

    private BillApplyTaskHelper() {
    }

    /**
     * 保存子任务的任务明细，并把子任务计数累加到任务上
     */
    public static void callBackDispatchTask(BillTaskEntity billTaskEntity) {
        String category = billTaskEntity.getTaskCategory();
        // Details are saved before the task row is loaded, so they are kept even when the task row
        // is missing and no totals are added.
        WTCTaskServiceHelper.saveTaskDetails(category, billTaskEntity.getBillApplyTaskDetailList());
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(BillApplyTaskFactoryService.getTaskEntityId(category));
        DynamicObject taskDy = taskHelper.loadDynamicObject(new QFilter("id", "=", billTaskEntity.getTaskId()));
        if (taskDy == null) {
            return;
        }
        // billSubTaskVo must not be null once the task row exists.
        BillSubTaskVo subTaskVo = billTaskEntity.getBillSubTaskVo();
        add(taskDy, "totalattfile", subTaskVo.getTotalAttFile());
        add(taskDy, "successattfile", subTaskVo.getSuccessAttFile());
        add(taskDy, "failattfile", subTaskVo.getFailAttFile());
        add(taskDy, "notrunattfile", subTaskVo.getNotRunAttFile());
        add(taskDy, "totalattperson", subTaskVo.getTotalAttPerson());
        add(taskDy, "successattperson", subTaskVo.getSuccessAttPerson());
        add(taskDy, "failattperson", subTaskVo.getFailAttPerson());
        add(taskDy, "notrunattperson", subTaskVo.getNotRunAttPerson());
        add(taskDy, "successcard", subTaskVo.getSuccessCard());
        // The whole loaded task row is written back with the new totals.
        taskHelper.updateOne(taskDy);
    }

    private static void add(DynamicObject dy, String prop, int value) {
        // Adds to the stored value, e.g. a stored 10 plus a sub-task's 3 gives 13, so each call
        // adds that sub-task's counts once more.
        dy.set(prop, dy.getInt(prop) + value);
    }

    /**
     * 保存例外明细，没有时不处理
     */
    public static void saveExDetail(BillTaskEntity billTaskEntity) {
        List<BillExDetailVo> exDetailVoList = billTaskEntity.getBillExDetailVoList();
        if (CollectionUtils.isEmpty(exDetailVoList)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(
                BillApplyTaskFactoryService.getExDetailEntityId(billTaskEntity.getTaskCategory()));
        // One row is built per exception in list order, each stamped with the task and sub-task
        // ids of this run.
        DynamicObject[] exDetailDys = new DynamicObject[exDetailVoList.size()];
        for (int i = 0; i < exDetailDys.length; i++) {
            BillExDetailVo exDetailVo = exDetailVoList.get(i);
            DynamicObject data = helper.generateEmptyDynamicObject();
            data.set("evadate", exDetailVo.getEvaDate());
            data.set("attfileid", exDetailVo.getAttFileId());
            data.set("excode", exDetailVo.getExCode());
            data.set("exinfo", exDetailVo.getExInfo());
            data.set("taskid", billTaskEntity.getTaskId());
            data.set("subtaskid", billTaskEntity.getSubTaskId());
            data.set("suppleworktime", exDetailVo.getSuppleWorkTime());
            exDetailDys[i] = data;
        }
        // All exception rows are saved in one call.
        helper.save(exDetailDys);
    }

    /**
     * 子任务异常
     */
    public static void callBackDispatchTaskOfError(BillTaskProcessVo taskProcessVo) {
        WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(taskProcessVo.getTaskId(),
                taskProcessVo.getSubTaskId(), taskProcessVo.getTaskCategory());
    }

    /**
     * 任务日志（加载的完整对象，供回写）
     */
    public static DynamicObject getTaskLog(Long taskId, String taskLogEntityId) {
        // The log is found by its task field, not by its own id.
        return new HRBaseServiceHelper(taskLogEntityId).loadDynamicObject(new QFilter("task", "=", taskId));
    }
}
