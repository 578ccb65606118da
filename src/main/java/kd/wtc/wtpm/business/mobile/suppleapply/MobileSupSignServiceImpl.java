/*
 * Answers the supplementary-sign form (mobile and PC) about one attendance file on one date: its
 * plan, the reasons its rule allows, the remaining count under the quota pool, and whether the
 * access tag must be entered. Plan, rule and count work is done by SupSignService.
 */
package kd.wtc.wtpm.business.mobile.suppleapply;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.common.config.ConfigName;
import kd.wtc.wtpm.vo.mobile.suppleapply.MultipleCountLimitVo;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * Answers the supplementary-sign form about one attendance file on one date by passing plan and
 * reason lookups to SupSignService, and by working out the remaining count itself. For the count,
 * getCountLimit builds one check object and passes it to SupSignService.getMultipleCountLimitMap,
 * then reads the quota pool from that object and adds up the remainders. Whether the access tag is
 * required comes from an app parameter.
 */
public class MobileSupSignServiceImpl {

    private static final Log LOG = LogFactory.getLog(MobileSupSignServiceImpl.class);

    /**
     * 档案在该日期的补签方案
     */
    public Optional<DynamicObject> getPlan(long attFileBoId, Date signDate) {
        return SupSignService.getPlan(attFileBoId, signDate);
    }

    /**
     * 档案在该日期的规则允许的补签原因
     */
    public Optional<List<DynamicObject>> getReasonByFile(long attFileBoId, Date signDate) {
        return SupSignService.getSupSignReason(attFileBoId, signDate);
    }

    /**
     * 剩余补签次数与说明；没有额度池（未设置计次）时返回空
     */
    public Optional<MultipleCountLimitVo> getCountLimit(long personId, long attFileBoId, DynamicObject reasonDy, Date signDate) {
        // A zero file id or a null date returns empty before any lookup runs.
        if (attFileBoId == 0L || signDate == null) {
            return Optional.empty();
        }
        AdCheckVo adCheckVo = new AdCheckVo();
        adCheckVo.setId(0L);
        // Entry id 0 is also the key used to read the description back from descMap below.
        adCheckVo.setEntryId(0L);
        adCheckVo.setPersonId(personId);
        adCheckVo.setAttFileId(attFileBoId);
        // Both dates are cut to the start of the day, so the time of day in signDate plays no
        // part.
        adCheckVo.setSignDate(WTCDateUtils.getZeroDate(signDate));
        adCheckVo.setShiftBelongDate(WTCDateUtils.getZeroDate(signDate));
        adCheckVo.setReason(reasonDy);
        adCheckVo.setSupSignInfoId(0L);
        LinkedHashMap<Long, String> descMap = SupSignService.getMultipleCountLimitMap(Lists.newArrayList(adCheckVo));
        // The pool and its sign are read only after the map call, so that call must come first.
        DynamicObject pool = adCheckVo.getSupQuotaPool();
        if (HRStringUtils.isEmpty(adCheckVo.getSupQuotaPoolSign()) || pool == null) {
            LOG.info("MobileSupSignServiceImpl.getCountLimit no quota pool, attFileBoId:{}", attFileBoId);
            return Optional.empty();
        }
        int remainCount;
        if (adCheckVo.isNotSetCountLimit()) {
            // Unlimited is shown as Integer.MAX_VALUE rather than as a missing value.
            remainCount = Integer.MAX_VALUE;
        } else {
            remainCount = pool.getInt("normalremain");
            // Example: normalremain 2, allowabove "1", aboveusable 3, aboveremain 1 gives 3; a
            // negative aboveremain adds 0.
            if ("1".equals(pool.getString("allowabove")) && pool.getInt("aboveusable") > 0) {
                remainCount += Math.max(pool.getInt("aboveremain"), 0);
            }
        }
        MultipleCountLimitVo countLimitVo = new MultipleCountLimitVo();
        countLimitVo.setRemainCount(remainCount);
        countLimitVo.setCountLimitDesc(descMap.getOrDefault(adCheckVo.getEntryId(), ""));
        return Optional.of(countLimitVo);
    }

    /**
     * 签卡标识是否必录
     */
    public boolean accessTagIsMustInput() {
        // If the parameter is absent it defaults to false, and Boolean.TRUE.equals also gives
        // false for null.
        return Boolean.TRUE.equals(WTCAppContextHelper.getWTCParamWithProjectCompat().getBoolean(ConfigName.ACCESS_TAG_MUST_INPUT, Boolean.FALSE));
    }
}
