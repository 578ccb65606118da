/*
 * Rejects remaining records whose sign date is later than today, unless signing for future dates
 * is allowed. Each failing record is marked not passed and given the same message directly, and
 * the service result turns false.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.time.LocalDate;
import java.util.Date;

import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 单据日期校验服务
 */
public class SignDateCheckService extends AbstractSupSignCheckService {

    public SignDateCheckService(AdCheckContext adCheckContext) {
        super(adCheckContext);
    }

    /**
     * 本服务判断结果是否通过：true通过
     * 此项不共享，不在基类定义
     */
    private boolean checkResult = true;

    @Override
    public void init() {
        if(remainAdCheckVoList != null){
            // 已初始化过
            return;
        }
        getRemainAdCheckVoList();
    }

    /* (non:Javadoc)
     * @see ISupSignCheckService#check()
     */
    @Override
    public boolean check() {
        // 允许未来日期时不做限制，否则以当前系统日期判断
        boolean allowSignFuture = SupSignService.isAllowSignFuture();
        // When future dates are allowed, the method returns without touching any record.
        if(allowSignFuture) {
            return checkResult;
        }

        Date nowDate = WTCDateUtils.toDate(LocalDate.now());

        String errMsg = SupSignKDString.cannotFuture();

        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            Date signDate = adCheckVo.getSignDate();
            // compareTo above 0 means strictly later, so a sign date equal to the today value
            // passes. For example, a sign date one day ahead fails.
            if(signDate.compareTo(nowDate) > 0){
                // 未来日期
                adCheckVo.setCheckPass(false);
                adCheckVo.setErrorMsg(errMsg);
                checkResult = false;
            }
        }

        return checkResult;

    }
}
