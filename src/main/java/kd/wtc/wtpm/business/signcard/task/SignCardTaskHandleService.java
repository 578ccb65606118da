/*
 * Fills the bill generation steps of the base task for sign-card apply bills: it loads the bill by
 * the task's bill id, runs the sign-card apply check over the task's check objects, and saves the
 * generated list rows to the bill list entity of the task category.
 */
package kd.wtc.wtpm.business.signcard.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.business.signcard.validator.SupSignCheckServiceHandler;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * 签卡生成申请单生成任务
 */
public class SignCardTaskHandleService extends BillApplyTaskHandleService {

    public SignCardTaskHandleService() {
        // The bill type is fixed to the batch sup-sign type, which the check handler receives.
        this.billType = SignCardBillTypeEnum.SUPSIGN_BATCHBILL;
    }

    @Override
    protected void getBillDataEntity() {
        taskProcessVo.setBillDataEntity(SignCardHelperFactory.getHelper("wtpm_signcardapply")
                .loadDynamicObject(new QFilter("id", "=", taskProcessVo.getBillId())));
    }

    @Override
    protected void beginCheckData() {
        new SupSignCheckServiceHandler(taskProcessVo.getAdCheckVoList(), billType).signCardApplyCheck();
    }

    @Override
    protected void saveBillDetailData() {
        List<DynamicObject> listDys = genBillDataList(false);
        // Nothing is saved when no list rows were generated.
        if (!listDys.isEmpty()) {
            SignCardHelperFactory.getHelper(BillApplyTaskFactoryService.getBillListEntityId(taskProcessVo.getTaskCategory()))
                    .save(listDys.toArray(new DynamicObject[0]));
        }
    }
}
