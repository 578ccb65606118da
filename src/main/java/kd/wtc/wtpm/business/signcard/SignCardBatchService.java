/*
 * Switches and small lookups of the sign-card batch bills: how supplementary counts are computed,
 * whether a batch bill is a multi-primary-post bill, whether a partly successful task still
 * submits, and the card-schedule row valid on a date.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtpm.common.config.ConfigName;

public class SignCardBatchService {

    private SignCardBatchService() {
    }

    /**
     * 是否按签卡点计算补签次数；补签次数计算方式为"1"时按有效卡计算
     */
    public static boolean isCalcCountBySignCard() {
        return !"1".equals(SystemParamQueryUtil.getBillSystemParam().getSupCountCalType());
    }

    /**
     * 是否多主岗批量补签单：其补签信息在 entryentitymultipri 中
     */
    public static boolean billIsMulPri(DynamicObject batchBill) {
        return batchBill != null && !batchBill.getDynamicObjectCollection("entryentitymultipri").isEmpty();
    }

    /**
     * 部分成功提交开关
     */
    public static boolean isPartSuccessSubmit() {
        return Boolean.TRUE.equals(WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean(ConfigName.PART_SUCCESS_SUBMIT, Boolean.FALSE));
    }

    /**
     * 日期所在的考勤卡记录，没有时返回 null
     */
    public static DynamicObject getCardHisByDate(List<DynamicObject> cardRows, Date date) {
        return SignCardCommonService.getDyDate(cardRows, date, true);
    }
}
