/*
 * Reads batch bill-generation task data and acts on it. getBillTaskResult loads one detail row per
 * attendance file for a task and tallies the rows by match status into a BillTaskResultVo.
 * tempBillAllFailSetValid reuses that tally after a save to update a temporary bill when no card
 * was generated successfully. The other methods fetch a task, its log, or the running log for a
 * bill, and showTaskResultForm opens a modal result page once the task is no longer RUNNING.
 * Entity ids come from BillApplyTaskFactoryService per task category, so the same code serves
 * several bill types.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.caltask.common.billapply.BillApplyTaskDetailStatus;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskFactoryService;
import kd.wtc.wtpm.vo.suppleapply.BillTaskResultVo;

/**
 * 考勤补卡/补签 任务句柄类
 */
public class SupSignTaskHelper {

    /**
     * A private constructor prevents instantiation, because the class holds only static helpers.
     */
    private SupSignTaskHelper() {
    }

    //任务详情查询字段
    private static final String TASKDETAIL_QUERYPROP = "attperson,attfile,matchstatus,total,success,fail";
    //任务日志查询字段
    private static final String TASKLOG_QUERYPROP = "id,billno,optype,billid,org";


    /**
     * 查询生成任务结果
     *
     * @param taskId
     * @param entityId
     */
    public static BillTaskResultVo getBillTaskResult(long taskId, String entityId) {
        // A helper is built per call for the given entity, which must have a taskid field and the
        // columns in TASKDETAIL_QUERYPROP.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        //组装过滤条件,查询入参
        QFilter qFilter = new QFilter("taskid", "=", taskId);

        DynamicObject[] taskDetailArr = serviceHelper.queryOriginalArray(TASKDETAIL_QUERYPROP, qFilter.toArray());
        return getBillTaskResult(taskDetailArr);
    }

    /**
     * 统计任务结果
     *
     * @param taskDetailArr
     * @return
     */
    private static BillTaskResultVo getBillTaskResult(DynamicObject[] taskDetailArr) {
        BillTaskResultVo billTaskResultVo = new BillTaskResultVo();
        // Each detail row counts as one attendance file. With no rows, the VO is returned with its
        // default values untouched.
        int totalAttFile = taskDetailArr.length;
        if (totalAttFile == 0) {
            return billTaskResultVo;
        }
        int totalCard = 0;                  //补签总卡数
        int successAttFile = 0;             //生成成功档案数
        int successCard = 0;                //生成成功卡数
        int partSuccessAttFile = 0;         //生成部分成功,部分失败档案数
        int partSuccessCard = 0;            //生成部分成功,部分失败成功卡数
        int partFailCard = 0;               //生成部分成功,部分失败失败卡数
        int allFailAttFile = 0;             //生成全部失败档案数
        int allFailCard = 0;                //生成全部失败卡数
        int notRunAttFile = 0;              //未执行档案数
        int notRunCard = 0;                 //未执行卡数
        // The branches are checked in order: SUCCESS status, NOTRUN status, fail equal to total,
        // and otherwise partial. For example, a row with total=5, success=3, fail=2 and another
        // status adds 3 to partSuccessCard, 2 to partFailCard and 1 to partSuccessAttFile. A row
        // with total=0 and fail=0 that is neither SUCCESS nor NOTRUN counts as all failed, because
        // 0 equals 0.
        for (DynamicObject taskDetail : taskDetailArr) {
            int total = taskDetail.getInt("total");
            int success = taskDetail.getInt("success");
            int fail = taskDetail.getInt("fail");
            String matchStatus = taskDetail.getString("matchstatus");
            // The card total adds every row's total, whatever its status.
            totalCard += total;
            //全部成功
            if (BillApplyTaskDetailStatus.SUCCESS.code.equals(matchStatus)) {
                // For fully successful rows the total column is counted, not the success column.
                successCard += total;
                successAttFile++;
            } else if (BillApplyTaskDetailStatus.NOTRUN.code.equals(matchStatus)) {
                //未执行
                notRunCard += total;
                notRunAttFile++;
            } else if (fail == total) {
                //全部失败
                allFailCard += total;
                allFailAttFile++;
            } else {
                //部分成功,部分失败
                partSuccessCard += success;
                partFailCard += fail;
                //注意这里,部分成功,部分失败的人员是一个人
                partSuccessAttFile++;
            }
        }
        billTaskResultVo.setTotalAttFile(totalAttFile);
        billTaskResultVo.setTotalCard(totalCard);
        billTaskResultVo.setSuccessAttFile(successAttFile);
        billTaskResultVo.setSuccessCard(successCard);
        billTaskResultVo.setPartSuccessAttFile(partSuccessAttFile);
        billTaskResultVo.setPartSuccessCard(partSuccessCard);
        billTaskResultVo.setPartFailCard(partFailCard);
        billTaskResultVo.setAllFailAttFile(allFailAttFile);
        billTaskResultVo.setAllFailCard(allFailCard);
        billTaskResultVo.setNotRunAttFile(notRunAttFile);
        billTaskResultVo.setNotRunCard(notRunCard);
        return billTaskResultVo;
    }


    /**
     * 按任务查询任务日志
     *
     * @param taskId
     * @param entityId
     * @return id,billno,optype,billid,org
     */
    public static DynamicObject getTaskLogByTaskId(long taskId, String entityId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
        // Task logs point to their task through the "task" field, while detail rows use "taskid".
        QFilter qFilter = new QFilter("task", "=", taskId);
        return baseServiceHelper.queryOriginalOne(TASKLOG_QUERYPROP, qFilter.toArray());
    }

    /**
     * 查任务
     *
     * @param taskId
     * @param entityId
     * @return matchstatus,taskstatus
     */
    public static DynamicObject queryTaskById(long taskId, String entityId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("id", "=", taskId);
        // Only matchstatus and taskstatus are loaded; the result is null when no task has this id.
        return baseServiceHelper.queryOriginalOne("matchstatus,taskstatus", qFilter.toArray());
    }


    /**
     * 显示生成任务结果
     *
     * @param view
     * @param parentView
     * @param taskId
     */
    public static void showTaskResultForm(IFormView view, IFormView parentView, long taskId, String taskCategory) {
        // The task entity is resolved from the category, and its matchstatus decides whether the
        // form may open.
        String entityId = BillApplyTaskFactoryService.getTaskEntityId(taskCategory);
        DynamicObject taskDy = queryTaskById(taskId, entityId);
        // A missing task or one still RUNNING returns silently without opening anything.
        if (taskDy == null || "RUNNING".equals(taskDy.getString("matchstatus"))) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "wtpm_supsigntaskresult";
        // Only the wtpm_signcard category gets its own result form; every other category uses
        // wtpm_supsigntaskresult.
        if ("wtpm_signcard".equals(taskCategory)) {
            formId = "wtpm_signcardtaskresul";
        }
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The task id and category are passed so that the result form can identify the task; the
        // parent page id is added only when a parent view exists.
        formShowParameter.setCustomParam("taskid", taskId);
        formShowParameter.setCustomParam("taskCategory", taskCategory);
        if (parentView != null) {
            formShowParameter.setCustomParam("parentViewPageId", parentView.getPageId());
        }
        view.showForm(formShowParameter);
    }

    /**
     * 获取正在批量生成的任务
     *
     * @param billId
     * @param entityId
     * @return
     */
    public static DynamicObject getTaskLogByBillIdInProcess(long billId, String entityId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
        QFilter qFilter = new QFilter("billid", "=", billId);
        // The filter follows the task reference, so only logs of tasks whose matchstatus is
        // RUNNING match.
        qFilter.and("task.matchstatus", "=", "RUNNING");
        return baseServiceHelper.queryOne(TASKLOG_QUERYPROP, qFilter.toArray());
    }

    /**
     * 临时单据全失败有效控制点
     * 只处理保存的临时单据:
     * 1:任务成功生成 + 全部失败 ==> 单据失效
     *
     * @param dataEntities
     * @param taskCategory
     * @param option
     */
    public static void tempBillAllFailSetValid(DynamicObject[] dataEntities, String taskCategory, OperateOption option) {
        String taskIdStr = option.getVariableValue("taskId", "");
        // The operation is skipped when the option carries no taskId or when no entities were
        // passed.
        if (HRStringUtils.isEmpty(taskIdStr) || dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String opType = option.getVariableValue("opType", "");
        // Only the save operation is handled; any other opType leaves the bill unchanged.
        if (!"save".equals(opType)) {
            return;
        }
        // A taskId that is not numeric throws a NumberFormatException here.
        long taskId = Long.parseLong(taskIdStr);
        String taskDetailEntityId = BillApplyTaskFactoryService.getTaskDetailEntityId(taskCategory);
        // The tally reads the task detail entity, not the task entity used by queryTaskById.
        BillTaskResultVo billTaskResult = getBillTaskResult(taskId, taskDetailEntityId);
        //成功生成的有补签卡的时候不处理
        if (billTaskResult.getSuccessCard() > 0 || billTaskResult.getPartSuccessCard() > 0) {
            return;
        }
        String billEntityId = BillApplyTaskFactoryService.getBillListEntityId(taskCategory);
        // Only the first entity's id is used; any later entities are ignored.
        DynamicObject dataEntity = dataEntities[0];
        long billId = dataEntity.getLong("id");
        // The bill list entity for this category is updated for the single bill id with the flag
        // true.
        SupSignHelper.updateSupSignListDataIsValid(billEntityId, Lists.newArrayList(billId), true);
    }
}
