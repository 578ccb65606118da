/*
 * Carries one sub-task's outcome to BillApplyTaskHelper: taskId and subTaskId tie the saved rows
 * to their run, taskCategory picks the entities, billSubTaskVo holds the counts added to the task,
 * and the two lists hold the task detail and exception rows to save.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtpm.vo.suppleapply.BillExDetailVo;
import kd.wtc.wtpm.vo.suppleapply.BillSubTaskVo;

/**
 * 单据生成子任务的回调信息
 */
public class BillTaskEntity {

    private Date startDate;

    private Long taskId;

    private Long subTaskId;

    /**
     * Exactly "wtpm_supsign" selects the sup-sign entities, and any other value the sign-card
     * ones.
     */
    private String taskCategory;

    private BillSubTaskVo billSubTaskVo;

    private List<WTCCalTaskDetailEntity> billApplyTaskDetailList;

    /**
     * May be null or empty, in which case saveExDetail writes nothing.
     */
    private List<BillExDetailVo> billExDetailVoList;

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public BillSubTaskVo getBillSubTaskVo() {
        return billSubTaskVo;
    }

    public void setBillSubTaskVo(BillSubTaskVo billSubTaskVo) {
        this.billSubTaskVo = billSubTaskVo;
    }

    public List<WTCCalTaskDetailEntity> getBillApplyTaskDetailList() {
        return billApplyTaskDetailList;
    }

    public void setBillApplyTaskDetailList(List<WTCCalTaskDetailEntity> billApplyTaskDetailList) {
        this.billApplyTaskDetailList = billApplyTaskDetailList;
    }

    public List<BillExDetailVo> getBillExDetailVoList() {
        return billExDetailVoList;
    }

    public void setBillExDetailVoList(List<BillExDetailVo> billExDetailVoList) {
        this.billExDetailVoList = billExDetailVoList;
    }
}
