/*
 * Fails each remaining record when its sign date or its shift belong date lies outside the
 * record's own begin-to-end window, and reports whether all records passed. The message carries
 * the sign date and both window bounds.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Date;

import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 时间业务点校验：签卡日期或归属日期不在可补卡时间范围内时不通过
 */
public class TimeSetCheckService extends AbstractSupSignCheckService {

    private boolean checkResult = true;

    public TimeSetCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    @Override
    public void init() {
        if (remainAdCheckVoList != null) {
            return;
        }
        getRemainAdCheckVoList();
    }

    @Override
    public boolean check() {
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            if (outOfRange(adCheckVo, adCheckVo.getSignDate()) || outOfRange(adCheckVo, adCheckVo.getShiftBelongDate())) {
                setErrorMsg(adCheckVo, SupSignKDString.timeSetOut(), date2Str(adCheckVo.getSignDate()),
                        date2Str(adCheckVo.getTimeBeginDate()), date2Str(adCheckVo.getTimeEndDate()));
                checkResult = false;
            }
        }
        return checkResult;
    }

    private boolean outOfRange(AdCheckVo adCheckVo, Date date) {
        Date begin = adCheckVo.getTimeBeginDate();
        Date end = adCheckVo.getTimeEndDate();
        // A null date never fails, and each bound is checked only when it is set; both ends are
        // inclusive. For example, a window from the 1st to the 10th passes dates on the 1st and
        // the 10th and fails one on the 11th.
        return date != null && (begin != null && date.before(begin) || end != null && date.after(end));
    }
}
