/*
 * Checks that each remaining record has a rule, and adds the count-setting and time-setting ids of
 * the rules it finds to the shared context. A record without a rule fails with the no-rule
 * message. When checkRule is false, such a record is only dropped from later services, with no
 * message and no effect on the result.
 */
package kd.wtc.wtpm.business.signcard.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 补卡规则校验：没有规则的记录不通过；收集规则的次数、时间业务点供后续服务加载
 */
public class RuleCheckService extends AbstractSupSignCheckService {

    /**
     * false 时没有规则的记录只退出后续计算，不记错误
     */
    private boolean checkRule = true;

    private boolean checkResult = true;

    public RuleCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    public RuleCheckService(AdCheckContext ctx, boolean checkRule) {
        super(ctx);
        this.checkRule = checkRule;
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
            DynamicObject rule = adCheckVo.getAdRuleDy();
            // Both branches clear the pass flag, so getRemainAdCheckVoList in later services
            // excludes this record.
            if (rule == null) {
                if (checkRule) {
                    setErrorMsg(adCheckVo, SupSignKDString.noRule(), date2Str(adCheckVo.getShiftBelongDate()));
                    checkResult = false;
                } else {
                    adCheckVo.setCheckPass(false);
                }
                continue;
            }
            long countSetId = SignCardCommonService.getObjectId(rule, "countset");
            // An id of 0 is treated as no setting and is not collected; the same applies to the
            // time setting below.
            if (countSetId != 0L) {
                ctx.getCountSetIdSet().add(countSetId);
            }
            long timeSetId = SignCardCommonService.getObjectId(rule, "timeset");
            if (timeSetId != 0L) {
                ctx.getTimeSetIdSet().add(timeSetId);
            }
        }
        return checkResult;
    }
}
