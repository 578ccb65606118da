/*
 * Plugs the batch supplementary-sign bill into the task flow of BillApplyTaskHandleService. It
 * loads the batch bill by the task's bill id, runs the batch checks over the task's check records,
 * and saves the detail rows generated from the bill.
 */
package kd.wtc.wtpm.business.signcard.task;

import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.validator.SupSignCheckServiceHandler;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 批量补签卡单生成任务
 */
public class SupSignTaskHandleService extends BillApplyTaskHandleService {

    public SupSignTaskHandleService() {
        // The bill type set here is also handed to the check handler in beginCheckData, so
        // changing it changes which batch checks run.
        this.billType = SignCardBillTypeEnum.SUPSIGN_BATCHBILL;
    }

    @Override
    protected void getBillDataEntity() {
        taskProcessVo.setBillDataEntity(SupSignHelper.queryBatchBillById(taskProcessVo.getBillId()));
    }

    @Override
    protected void beginCheckData() {
        new SupSignCheckServiceHandler(taskProcessVo.getAdCheckVoList(), billType).supSignBatchCheck();
    }

    @Override
    protected void saveBillDetailData() {
        // The detail rows are generated by the base class with its flag set to true and saved in
        // one call.
        SupSignHelper.saveSupSignDetail(genBillDataList(true));
    }
}
