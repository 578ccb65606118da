/*
 * Fails each remaining record whose file has no current shift on its shift belong date. init
 * fetches the duty shifts of all remaining files in one call over the bill's maximum date range.
 * check then looks each record up in that single response.
 */
package kd.wtc.wtpm.business.signcard.validator;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 排班校验：归属日期没有班次时不通过
 */
public class ShiftCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    private DutyShiftResponse dutyShiftResponse;

    public ShiftCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
        // The call is skipped when no record remains; in that case check has no records to look
        // up.
        if (!CollectionUtils.isEmpty(attFileBoIdList)) {
            Tuple<java.util.Date, java.util.Date> range = ctx.getBillMaxDateRange();
            dutyShiftResponse = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIdList, range.item1, range.item2);
        }
    }

    @Override
    public boolean check() {
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // An empty result for the file and date counts as no shift, and the message carries
            // the belong date.
            if (!dutyShiftResponse.getCurrShiftHis(adCheckVo.getAttFileId(), adCheckVo.getShiftBelongDate()).isPresent()) {
                setErrorMsg(adCheckVo, SupSignKDString.noShift(), date2Str(adCheckVo.getShiftBelongDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }
}
