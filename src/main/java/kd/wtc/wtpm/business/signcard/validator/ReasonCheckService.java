/*
 * Checks the reason on each remaining supplementary sign record against that record's rule. A
 * missing reason fails when the rule requires one, and a given reason fails when none of the
 * rule's entry rows carries its id. init fetches the remaining records only once, and check does
 * nothing unless the context enables reason checking. The failure flag belongs to the instance and
 * stays false once set.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 单据是否选择理由：
 *     校验策略设置是否必填理由。
 *     填写时校验理由是否存在于策略设置中。
 */
public class ReasonCheckService extends AbstractSupSignCheckService{

    public ReasonCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * 本服务判断结果是否通过
     */
    private boolean checkResult = true;

    @Override
    public void init() {
        if(remainAdCheckVoList != null){

            // 已初始化过
            return;
        }

        // 取出前面传递的数据
        getRemainAdCheckVoList();
    }

    /**
     * 校验策略设置是否必填理由。填写时校验理由是否存在于策略设置中。
     * 未开启理由校验时略过此检测。
     * */
    @Override
    public boolean check() {
        // When reason checking is off or there are no records, the check passes without reading
        // any rule.
        if(!ctx.isCheckReason() || CollectionUtils.isEmpty(remainAdCheckVoList)){
            // 无需校验理由
            return true;
        }
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            DynamicObject adRuleDy = adCheckVo.getAdRuleDy();
            boolean reasonNotMust = adRuleDy.getBoolean("reasonnotmust");
            // reasonnotmust being false means the reason is required.
            if(!reasonNotMust && adCheckVo.getReason() == null){
                // 理由必填，但原因为空
                setErrorMsg(adCheckVo, SupSignKDString.reasonMust(), date2Str(adCheckVo.getSignDate()));
                checkResult = false;
            }

            // Records whose pass flag is already false skip the membership test below.
            if(!adCheckVo.isCheckPass()){
                // 已经校验未通过
                continue;
            }
            // 从策略中取理由
            DynamicObjectCollection reasonPolicyColl = adRuleDy.getDynamicObjectCollection("entryentity");
            // 填写了理由，校验理由是否在理由策略中
            DynamicObject applyReason = adCheckVo.getReason();
            if(applyReason == null){
                // 为空不校验
                continue;
            }
            long applyReasonId = applyReason.getLong("id");
            // Matching compares ids only. An empty entry collection makes every given reason fail.
            Optional<DynamicObject> any = reasonPolicyColl.stream().filter(item -> {
                return SignCardCommonService.getObjectId(item, "reason") == applyReasonId;
            }).findAny();
            if(!any.isPresent()){
                // 理由策略无此理由
                setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.MachReasonCheck, applyReason.getString("name"));
                checkResult = false;

            }
        }

        return checkResult;
    }
}
