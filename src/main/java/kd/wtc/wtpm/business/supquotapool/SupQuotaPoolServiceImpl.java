/*
 * Maintains the per-attendance-file quota pools that cap how many supplementary sign-card
 * applications may be used, frozen or left within a counting period. getOrInitSupQuotaPool works
 * out a pool sign for each application item from its count settings and attaches either the stored
 * pool with that sign or a newly built one. For new pools, and for every pool under "card_match",
 * it recomputes the used and frozen counts from bills queried over the pools' combined date span.
 * saveOrUpdateSupQuotaPoolBatch later moves counts between used and frozen according to the
 * operation key. It then invalidates other pools on the affected dates and writes the pools back.
 * The items passed to the save step must already carry the sign and pool set by
 * getOrInitSupQuotaPool.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.proxy.Joiner;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;
import kd.wtc.wtpm.vo.suppleapply.CountSetCheckVo;
import kd.wtc.wtpm.vo.suppleapply.SupQuotaPoolVo;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * Holds no state besides the count-calculation type, so one instance serves any number of calls;
 * the pools themselves travel on the AdCheckVo items.
 */
public class SupQuotaPoolServiceImpl implements SupQuotaPoolService {

    /**
     * Read once when the instance is built; getSupQuotaPoolSign reloads it if it is empty, and it
     * feeds both the pool sign and the used-bill query, so signs and counts follow the same
     * setting.
     */
    private String supCountCalType = SystemParamQueryUtil.getBillSystemParam().getSupCountCalType();

    @Override
    public String getLockKey(long attFileBoId) {
        // Builds a per-attendance-file key, e.g. attFileBoId 1001 gives "wtc_wtpm_AD_1001", so
        // callers can serialize pool changes for one file.
        return Joiner.on('_')
                .join(Lists.newArrayList("wtc", "wtpm",
                        "AD", attFileBoId));
    }

    @Override
    public void getOrInitSupQuotaPool(List<AdCheckVo> adCheckVoList, String opKey) {
        LOG.info("SupQuotaPoolServiceImpl.getOrInitSupQuotaPool begin,opKey={}", opKey);
        // Sized to the item count; items with the same settings share one sign, so the set holds
        // each sign once for the batch query.
        Set<String> signSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());

        // 计算补卡额度池标识
        getQuotaPoolSign(adCheckVoList, signSet);

        Map<String, DynamicObject> poolCacheMap = Maps.newHashMapWithExpectedSize(adCheckVoList.size());

        // 查询补卡额度池
        List<AdCheckVo> needNewPoolList = getNeedNewPoolList(adCheckVoList, signSet, poolCacheMap);

        // 新建额度池
        if (!CollectionUtils.isEmpty(needNewPoolList) && !"card_match".equals(opKey)) {
            // One id is drawn per pending item, and newPoolIds[index] is matched to needNewPoolList by
            // index.
            long[] newPoolIds = ID.genLongIds(needNewPoolList.size());
            long userId = RequestContext.get().getCurrUserId();
            for (int index = 0; index < needNewPoolList.size(); index++) {
                AdCheckVo adCheckVo = needNewPoolList.get(index);
                // When two pending items share a sign, the first builds the pool and caches it,
                // and the second finds it in poolCacheMap and reuses it, so one pool is created
                // per sign.
                newQuotaPool(adCheckVo, poolCacheMap, newPoolIds[index], userId);
            }
        }

        // The cache now holds both pools loaded from the database and pools built just above,
        // keyed by sign.
        Collection<DynamicObject> poolDys = poolCacheMap.values();
        Set<Date> timeRangeDateSet = Sets.newHashSetWithExpectedSize(poolDys.size());
        Set<Long> attFileIdSet = Sets.newHashSetWithExpectedSize(poolDys.size());
        Set<Long> attPersonIdSet = Sets.newHashSetWithExpectedSize(poolDys.size());
        Set<DynamicObject> needInitPools = Sets.newHashSetWithExpectedSize(poolDys.size());
        for (DynamicObject poolDy : poolDys) {
            // Only these pools are counted; stored pools keep their persisted counts unless the
            // operation is "card_match".
            if (isNeedInitPool(opKey, poolDy)) {
                // Begin and end dates of all pools feed one overall span, so the bills are queried
                // once for the whole batch instead of once per pool.
                timeRangeDateSet.add(poolDy.getDate("timescopebegin"));
                timeRangeDateSet.add(poolDy.getDate("timescopeend"));
                attFileIdSet.add(HistoryEntityUtils
                        .getDynamicObjectFieldId(poolDy, "attfile"));
                attPersonIdSet.add(WTCDynamicObjectUtils
                        .getBaseDataId(poolDy, "attperson"));
                needInitPools.add(poolDy);
            }
        }

        if (!CollectionUtils.isEmpty(needInitPools)) {
            // The set is non-empty here because each pool to initialize added its dates; sorting
            // gives the earliest date at index 0 and the latest at the end.
            List<Date> timeRangeDateList = timeRangeDateSet.stream().sorted().collect(Collectors.toList());
            Date minDate = timeRangeDateList.get(0);
            Date maxDate = timeRangeDateList.get(timeRangeDateList.size() - 1);
            // 查询本次申请所在日期范围内所有的已提交的补卡申请单
            Map<Long, List<SupSignCount>> submitBillCountMap = getSubmitBillCount(minDate, maxDate, attFileIdSet);
            // 查询本次申请所在日期范围内所有的已使用(已审核)的补卡申请单
            Map<Long, List<SupSignCount>> usedBillCountMap =
                    getUsedBillCount(minDate, maxDate, attFileIdSet, attPersonIdSet);

            for (DynamicObject poolDy : needInitPools) {
                // Each pool reads the bill lists of its own attendance file and narrows them to
                // its own range and reason.
                initSupQuotaPoolCount(poolDy, submitBillCountMap, usedBillCountMap);
            }
        }
        LOG.info("SupQuotaPoolServiceImpl.getOrInitSupQuotaPool end");
    }

    private boolean isNeedInitPool(String opKey, DynamicObject poolDy) {
        // New, unsaved pools are always initialized; "card_match" also re-initializes pools read
        // from the database.
        return poolDy != null && ("card_match".equals(opKey) || !poolDy.getDataEntityState().getFromDatabase());
    }

    /**
     * Items without count settings, or whose reason matches no per-reason entry, get no sign and
     * are skipped by every later step.
     */
    private void getQuotaPoolSign(List<AdCheckVo> adCheckVoList, Set<String> signSet) {
        for (AdCheckVo adCheckVo : adCheckVoList) {
            DynamicObject countSetDy = adCheckVo.getCountSetDy();
            if (countSetDy != null) {
                DynamicObject reason = adCheckVo.getReason();
                Optional<CountSetCheckVo> countSetCheckVoOptional =
                        getCountSetCheckVo(reason, adCheckVo.getCountBeginDate(), adCheckVo.getCountEndDate(),
                                countSetDy);
                if (countSetCheckVoOptional.isPresent()) {
                    Optional<String> signOptional =
                            getSupQuotaPoolSign(countSetCheckVoOptional.get(), adCheckVo.getAttFileId());
                    if (signOptional.isPresent()) {
                        String sign = signOptional.get();
                        signSet.add(sign);
                        adCheckVo.setSupQuotaPoolSign(sign);
                    }
                }
            }
        }
    }

    /**
     * Runs one query for all signs; items whose pool exists get it attached and cached, and items
     * whose sign has no stored pool are returned for creation. Items without a sign are left out
     * of both.
     */
    private List<AdCheckVo> getNeedNewPoolList(List<AdCheckVo> adCheckVoList, Set<String> signSet,
                                               Map<String, DynamicObject> poolCacheMap) {
        List<AdCheckVo> needNewPoolList = new ArrayList<>(adCheckVoList.size());
        Map<String, DynamicObject> supQuotaPoolMap = SupQuotaPoolHelper.queryBySigns(signSet);
        for (AdCheckVo adCheckVo : adCheckVoList) {
            String supQuotaPoolSign = adCheckVo.getSupQuotaPoolSign();
            if (HRStringUtils.isNotEmpty(supQuotaPoolSign)) {
                DynamicObject poolDy = supQuotaPoolMap.get(supQuotaPoolSign);
                if (poolDy != null) {
                    adCheckVo.setSupQuotaPool(poolDy);
                    poolCacheMap.put(supQuotaPoolSign, poolDy);
                } else {
                    needNewPoolList.add(adCheckVo);
                }
            }
        }
        return needNewPoolList;
    }

    private void newQuotaPool(AdCheckVo adCheckVo, Map<String, DynamicObject> poolCacheMap, long id, long userId) {
        String sign = adCheckVo.getSupQuotaPoolSign();
        // Items without a sign get no pool.
        if (HRStringUtils.isEmpty(sign)) {
            return;
        }

        DynamicObject poolDy = poolCacheMap.get(sign);
        if (poolDy != null) {
            // A cached pool with an empty sign is the placeholder stored below when settings gave
            // no quota, so the item is left with no pool.
            if (HRStringUtils.isEmpty(poolDy.getString("sign"))) {
                adCheckVo.setSupQuotaPool(null);
            } else {
                adCheckVo.setSupQuotaPool(poolDy);
            }
            return;
        }

        long personId = adCheckVo.getPersonId();
        long attFileBoId = adCheckVo.getAttFileId();
        DynamicObject countSetDy = adCheckVo.getCountSetDy();
        Optional<CountSetCheckVo> countSetCheckVoOptional =
                getCountSetCheckVo(adCheckVo.getReason(), adCheckVo.getCountBeginDate(), adCheckVo.getCountEndDate(),
                        countSetDy);
        // The empty pool is cached even when no quota applies, so later items with the same sign
        // take the placeholder branch above instead of rebuilding.
        poolDy = SupQuotaPoolHelper.genEmptyPoolDy();

        if (!countSetCheckVoOptional.isPresent()) {
            poolCacheMap.put(sign, poolDy);
            return;
        }

        // Only the limits are copied here; used, frozen and remain are filled later by
        // initSupQuotaPoolCount, because this pool is not from the database.
        poolDy.set("attperson", personId);
        poolDy.set("attfile", attFileBoId);
        CountSetCheckVo countSetCheckVo = countSetCheckVoOptional.get();
        poolDy.set("timescope", countSetCheckVo.getTimeScope());
        poolDy.set("timescopebegin", countSetCheckVo.getTimeScopeBegin());
        poolDy.set("timescopeend", countSetCheckVo.getTimeScopeEnd());
        poolDy.set("reason", countSetCheckVo.getReasonDy());
        poolDy.set("normalusable", countSetCheckVo.getCount());
        poolDy.set("aboveusable", countSetCheckVo.getAboveCount());
        poolDy.set("allowabove", countSetCheckVo.getAllowAbove());
        // Storing the sign lets the next getNeedNewPoolList query find this pool for later
        // applications with the same settings.
        poolDy.set("sign", adCheckVo.getSupQuotaPoolSign());
        poolDy.set("isvalid", Boolean.TRUE);
        // The id comes from the batch drawn in getOrInitSupQuotaPool; the creator is the current
        // request user.
        poolDy.set("id", id);
        poolDy.set("creator", userId);

        poolCacheMap.put(sign, poolDy);
        adCheckVo.setSupQuotaPool(poolDy);
    }

    @Override
    public void saveOrUpdateSupQuotaPoolBatch(List<Long> attFileBoIdList, List<AdCheckVo> adCheckVoList, String opKey) {
        // Returns at once when either list is null or empty, so nothing is invalidated or written.
        if (WTCCollections.isEmpty(attFileBoIdList) || WTCCollections.isEmpty(adCheckVoList)) {
            return;
        }
        LOG.info("SupQuotaPoolServiceImpl saveOrUpdateSupQuotaPool opkey:{}", opKey);
        List<SupQuotaPoolVo> supQuotaPoolVoList = new ArrayList<>(adCheckVoList.size());
        Set<String> signSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        Map<Long, Set<Long>> reasonIdMap = Maps.newHashMapWithExpectedSize(adCheckVoList.size());
        Map<Long, Set<Date>> signDateMap = Maps.newHashMapWithExpectedSize(adCheckVoList.size());
        // Grouping by attendance file keeps the affected dates and reason ids per file for the
        // batch invalidation.
        Map<Long, List<AdCheckVo>> byAttFileMap = adCheckVoList.stream().collect(Collectors.groupingBy(AdCheckVo::getAttFileId));
        for (Map.Entry<Long, List<AdCheckVo>> entry : byAttFileMap.entrySet()) {
            Long attFileBoId = entry.getKey();
            List<AdCheckVo> adCheckVoListOfAttFile = entry.getValue();
            for (AdCheckVo adCheckVo : adCheckVoListOfAttFile) {
                // Items that failed the check add neither dates nor counts.
                if (!adCheckVo.isCheckPass()) {
                    continue;
                }
                // The date is recorded for every passing item, even one without a pool, so
                // invalidation still covers that day.
                Set<Date> signDateSet = signDateMap.computeIfAbsent(attFileBoId, item -> Sets.newHashSetWithExpectedSize(4));
                signDateSet.add(adCheckVo.getShiftBelongDate());
                String supQuotaPoolSign = adCheckVo.getSupQuotaPoolSign();
                DynamicObject supQuotaPool = adCheckVo.getSupQuotaPool();
                if (HRStringUtils.isNotEmpty(supQuotaPoolSign) && supQuotaPool != null) {
                    // 补卡额度池标识相同的只需要处理一次
                    if (signSet.add(supQuotaPoolSign)) {
                        SupQuotaPoolVo supQuotaPoolVo = new SupQuotaPoolVo(supQuotaPool);
                        // The count is taken over the whole item list, not only this file's items;
                        // the pool's range, reason and file are passed in to pick the matching
                        // ones.
                        int applyCount = getApplyCount(adCheckVoList, supQuotaPoolVo);
                        supQuotaPoolVo.setCount(applyCount);
                        supQuotaPoolVoList.add(supQuotaPoolVo);
                    }

                    // Reason ids are gathered only for items that have a pool, and are keyed by
                    // file for the invalidation call.
                    DynamicObject reason = adCheckVo.getReason();
                    if (reason != null) {
                        Set<Long> reasonIds = reasonIdMap.computeIfAbsent(attFileBoId, (item) -> Sets.newHashSetWithExpectedSize(4));
                        reasonIds.add(reason.getLong("id"));
                    }
                }
            }
        }

        Set<Long> poolIdSet = Sets.newHashSetWithExpectedSize(supQuotaPoolVoList.size());
        List<DynamicObject> needUpdatePoolList = new ArrayList<>(supQuotaPoolVoList.size());
        for (SupQuotaPoolVo quotaPoolVo : supQuotaPoolVoList) {
            DynamicObject supQuotaPool = quotaPoolVo.getSupQuotaPool();
            // "save" leaves the counts as they are, but the pool is still written below.
            if (!"save".equals(opKey)) {
                calcSupQuotaPoolCount(supQuotaPool, opKey, quotaPoolVo.getCount());
            }

            needUpdatePoolList.add(supQuotaPool);
            // These ids are passed to the invalidation so the pools just handled are not
            // invalidated with the others on the same dates.
            poolIdSet.add(supQuotaPool.getLong("id"));
        }

        // On "save" no other pool is invalidated.
        if (!"save".equals(opKey)) {
            // 废弃受影响日期的其他额度池
            SupQuotaPoolHelper.invalidByAttFileIdAndDateBatch(attFileBoIdList, signDateMap, poolIdSet, reasonIdMap);
        }

        // Written after the invalidation, so the updated pools are stored with their new counts.
        SupQuotaPoolHelper.updateSupQuotaPool(needUpdatePoolList);
    }

    @Deprecated
    @Override
    public void saveOrUpdateSupQuotaPool(long attFileBoId, List<AdCheckVo> adCheckVoList, String opKey) {
        LOG.info("SupQuotaPoolServiceImpl saveOrUpdateSupQuotaPool opkey:{}", opKey);
        List<SupQuotaPoolVo> supQuotaPoolVoList = new ArrayList<>(adCheckVoList.size());
        Set<String> signSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        Set<Long> reasonIds = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        Set<Date> signDateSet = Sets.newHashSetWithExpectedSize(adCheckVoList.size());
        for (AdCheckVo adCheckVo : adCheckVoList) {
            if (!adCheckVo.isCheckPass()) {
                continue;
            }
            signDateSet.add(adCheckVo.getShiftBelongDate());
            String supQuotaPoolSign = adCheckVo.getSupQuotaPoolSign();
            DynamicObject supQuotaPool = adCheckVo.getSupQuotaPool();
            if (HRStringUtils.isNotEmpty(supQuotaPoolSign) && supQuotaPool != null) {
                // 补卡额度池标识相同的只需要处理一次
                if (signSet.add(supQuotaPoolSign)) {
                    SupQuotaPoolVo supQuotaPoolVo = new SupQuotaPoolVo(supQuotaPool);
                    int applyCount = getApplyCount(adCheckVoList, supQuotaPoolVo);
                    supQuotaPoolVo.setCount(applyCount);
                    supQuotaPoolVoList.add(supQuotaPoolVo);
                }

                DynamicObject reason = adCheckVo.getReason();
                if (reason != null) {
                    reasonIds.add(reason.getLong("id"));
                }
            }
        }

        Set<Long> poolIdSet = Sets.newHashSetWithExpectedSize(supQuotaPoolVoList.size());
        List<DynamicObject> needUpdatePoolList = new ArrayList<>(supQuotaPoolVoList.size());
        for (SupQuotaPoolVo quotaPoolVo : supQuotaPoolVoList) {
            DynamicObject supQuotaPool = quotaPoolVo.getSupQuotaPool();
            if (!"save".equals(opKey)) {
                calcSupQuotaPoolCount(supQuotaPool, opKey, quotaPoolVo.getCount());
            }

            needUpdatePoolList.add(supQuotaPool);
            poolIdSet.add(supQuotaPool.getLong("id"));
        }

        if (!"save".equals(opKey)) {
            SupQuotaPoolHelper.invalidByAttFileIdAndDate(attFileBoId, signDateSet, poolIdSet, reasonIds);
        }

        SupQuotaPoolHelper.updateSupQuotaPool(needUpdatePoolList);
    }

    /**
     * Reads the pool's range, reason and file, and leaves the counting of matching items to
     * SignCardCommonService.
     */
    public int getApplyCount(List<AdCheckVo> adCheckVoList, SupQuotaPoolVo supQuotaPoolVo) {
        DynamicObject supQuotaPool = supQuotaPoolVo.getSupQuotaPool();
        Date beginDate = supQuotaPool.getDate("timescopebegin");
        Date endDate = supQuotaPool.getDate("timescopeend");
        long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(supQuotaPool, "attfile");
        Long reasonId = HistoryEntityUtils.getDynamicObjectFieldId(supQuotaPool, "reason");
        return SignCardCommonService.getApplyCount(adCheckVoList, beginDate, endDate, reasonId, attFileBoId);
    }

    /**
     * 计算可用、使用中、冻结额度
     *
     * @param supQuotaPool
     */
    private void calcSupQuotaPoolCount(DynamicObject supQuotaPool, String opKey, int count) {
        LOG.info("SupQuotaPoolServiceImpl.calcSupQuotaPoolCount begin,opKey:{},", opKey);
        // Each operation becomes a (used, freeze) change: "submit" (0, +n), effect (+n, 0),
        // withdraw or reject (0, −n), invalidate or unaudit (−n, 0), "audit" (+n, −n). For
        // example, auditing 2 moves 2 from frozen to used.
        switch (opKey) {
            case "submit":
                // 提交
                calcSupQuotaPoolCount(supQuotaPool, 0, count);
                break;
            case "submiteffect":
            case "in_effective":
                // 提交生效、生效
                calcSupQuotaPoolCount(supQuotaPool, count, 0);
                break;
            case "unsubmit":
            case "wfauditnotpass":
            case "wfrejecttosubmit":
                // 撤销提交、审批不通过、驳回
                calcSupQuotaPoolCount(supQuotaPool, 0, -1 * count);
                break;
            case "out_effective":
            case "unaudit":
                // 失效、反审核
                calcSupQuotaPoolCount(supQuotaPool, -1 * count, 0);
                break;
            case "audit":
                // 审核
                calcSupQuotaPoolCount(supQuotaPool, count, -1 * count);
                break;
            // Any other operation key leaves the pool unchanged.
            default:
                break;
        }
    }

    /**
     * @param supQuotaPool
     * @param used         正值表示使用，负值表示从使用回退
     * @param freeze       正值表示冻结，负值表示从冻结回退
     */
    private void calcSupQuotaPoolCount(DynamicObject supQuotaPool, int used, int freeze) {
        // 正常可用
        int normalUsable = supQuotaPool.getInt("normalusable");
        // Current values come from the pool; each call applies a change on top of them rather than
        // recounting from bills.
        int normalUsed = supQuotaPool.getInt("normalused");
        int normalFreeze = supQuotaPool.getInt("normalfreeze");
        int normalRemain = supQuotaPool.getInt("normalremain");

        // 超额可用
        int aboveUsable = supQuotaPool.getInt("aboveusable");
        int aboveUsed = supQuotaPool.getInt("aboveused");
        int aboveFreeze = supQuotaPool.getInt("abovefreeze");
        int aboveRemain = supQuotaPool.getInt("aboveremain");

        // 是否允许超额申请
        boolean isAllowAbove = "1".equals(supQuotaPool.getString(
                "allowabove"));
        // Normal and excess counts are summed with the change and then shared out again, so normal
        // quota is always filled before excess.
        int allUsed = normalUsed + aboveUsed + used;
        int allFreeze = normalFreeze + aboveFreeze + freeze;
        // Example with normal usable 3, excess usable 2, used 2 and frozen 1, then a submit of 2:
        // allUsed 2, allFreeze 3, normal used 2, frozen 1, remain 0, excess used 0, frozen 2,
        // remain 0.
        if (isAllowAbove) {
            // 正常已用
            normalUsed = Math.max(0, Math.min(normalUsable, allUsed));
            // 正常冻结 = min(总冻结, 正常可用 - 正常已用)
            normalFreeze = Math.max(0, Math.min(allFreeze, normalUsable - normalUsed));
            normalRemain = normalUsable - normalUsed - normalFreeze;

            // 超额已用 = max(0, 总已用 - 正常已用)
            aboveUsed = Math.max(0, allUsed - normalUsed);
            // 超额冻结 = max(0, 总冻结 - 正常冻结)
            aboveFreeze = Math.max(0, allFreeze - normalFreeze);
            // Clamped at 0, so going beyond the excess quota shows as excess used or frozen above
            // excess usable, never as a negative remainder.
            aboveRemain = Math.max(aboveUsable - aboveUsed - aboveFreeze, 0);
        } else {
            // Without excess allowed, the whole total is kept in the normal fields, even above
            // normal usable; the excess fields keep their read values and are written back
            // unchanged.
            normalUsed = Math.max(0, allUsed);
            normalFreeze = Math.max(0, allFreeze);
            normalRemain = Math.max(normalUsable - normalUsed - normalFreeze, 0);
        }
        setPoolUsedFreeze(supQuotaPool, normalUsed, normalFreeze, normalRemain, aboveUsed, aboveFreeze, aboveRemain);
    }

    /**
     * Only sets fields on the in-memory pool; saving is done by
     * SupQuotaPoolHelper.updateSupQuotaPool in the save path.
     */
    private void setPoolUsedFreeze(DynamicObject supQuotaPool,
                                   int normalUsed, int normalFreeze, int normalRemain,
                                   int aboveUsed, int aboveFreeze, int aboveRemain) {
        supQuotaPool.set("normalused", normalUsed);
        supQuotaPool.set("normalfreeze", normalFreeze);
        supQuotaPool.set("normalremain", normalRemain);

        supQuotaPool.set("aboveused", aboveUsed);
        supQuotaPool.set("abovefreeze", aboveFreeze);
        supQuotaPool.set("aboveremain", aboveRemain);
    }

    /**
     * 初始化正常、超额可用、冻结、剩余
     *
     * @param poolDy
     */
    private void initSupQuotaPoolCount(DynamicObject poolDy, Map<Long, List<SupSignCount>> submitBillCountMap,
                                       Map<Long, List<SupSignCount>> usedBillCountMap) {
        // Recounts from bills instead of applying a change, so the result does not depend on
        // earlier values of used and frozen.
        long reasonId = SignCardCommonService.getObjectId(poolDy, "reason");
        long attFileBoId = SignCardCommonService.getObjectId(poolDy, "attfile");
        // A file with no bills gives null lists, which the emptiness checks below treat as zero.
        List<SupSignCount> submitBillCountList = submitBillCountMap.get(attFileBoId);
        List<SupSignCount> usedBillCountList = usedBillCountMap.get(attFileBoId);
        Date timeRangeBegin = poolDy.getDate("timescopebegin");
        Date timeRangeEnd = poolDy.getDate("timescopeend");
        int normalUsable = poolDy.getInt("normalusable");
        int aboveUsable = poolDy.getInt("aboveusable");

        boolean isAllowAbove = "1"
                .equals(poolDy.getString("allowabove"));
        int submitCount = 0;
        int usedCount = 0;
        int aboveUsed = 0;
        int aboveFreeze = 0;
        int aboveRemain = 0;
        if (!CollectionUtils.isEmpty(submitBillCountList)) {
            // The lists cover the batch-wide span, so the pool's own range and reason are passed
            // to narrow the count; the long result is cast to int.
            submitCount = (int) SupSignService
                    .getWaySupSingCount(submitBillCountList, timeRangeBegin, timeRangeEnd, reasonId);
        }
        if (!CollectionUtils.isEmpty(usedBillCountList)) {
            usedCount = (int) SupSignService
                    .getWaySupSingCount(usedBillCountList, timeRangeBegin, timeRangeEnd, reasonId);
        }

        int normalUsed;
        int normalFreeze;
        int normalRemain;
        if (isAllowAbove) {
            // Example with normal usable 3, excess usable 2, used 4, submitted 1: normal used 3,
            // frozen 0, remain 0, excess used 1, frozen 1, remain 0.
            normalUsed = Math.min(normalUsable, usedCount);
            normalFreeze = Math.min(submitCount, normalUsable - normalUsed);
            normalRemain = normalUsable - normalUsed - normalFreeze;

            aboveUsed = Math.max(0, usedCount - normalUsed);
            aboveFreeze = Math.max(0, submitCount - normalFreeze);
            aboveRemain = Math.max(aboveUsable - aboveUsed - aboveFreeze, 0);
        } else {
            // Without excess allowed the excess fields are written as 0 and normal remain is
            // clamped at 0.
            normalUsed = Math.max(0, usedCount);
            normalFreeze = Math.max(0, submitCount);
            normalRemain = Math.max(normalUsable - normalUsed - normalFreeze, 0);
        }
        setPoolUsedFreeze(poolDy, normalUsed, normalFreeze, normalRemain, aboveUsed, aboveFreeze, aboveRemain);
    }

    /**
     * 查询区间内所有的补卡申请单的次数
     *
     * @param minDate
     * @param maxDate
     * @return key:补卡申请的考勤档案id，value:补卡次数
     */
    private Map<Long, List<SupSignCount>> getSubmitBillCount(Date minDate, Date maxDate, Set<Long> attFileIdSet) {
        // Bills in statuses "B" and "D" are counted as frozen.
        List<String> submitBillStatus = Lists.newArrayList(
                "B",
                "D");
        Map<Long, List<SupSignCount>> submitBillCountMap = SupSignHelper.querySupSignList(new Tuple<>(minDate, maxDate),
                attFileIdSet, submitBillStatus);
        LOG.info("SupQuotaPoolServiceImpl.getSubmitBillCount,minDate:{},maxDate:{},submitBillCountMap:{}", minDate, maxDate,
                submitBillCountMap);
        // A null result becomes an empty map, so the map lookups in initSupQuotaPoolCount return
        // null instead of failing.
        if (submitBillCountMap == null) {
            submitBillCountMap = new HashMap<>(0);
        }
        return submitBillCountMap;
    }

    /**
     * 查询区间内所有已使用(已审核)的补卡申请单的次数
     *
     * @param minDate
     * @param maxDate
     * @return key:补卡申请的考勤档案id，value:补卡次数
     */
    private Map<Long, List<SupSignCount>> getUsedBillCount(Date minDate, Date maxDate, Set<Long> attFileIdSet,
                                                           Set<Long> attPersonIds) {
        // 日期范围内已审核的补卡申请单
        Map<Long, List<SupSignCount>> usedBillCountMap = SupSignHelper
                .queryUsedBillCount(new Tuple<>(minDate, maxDate), attFileIdSet, attPersonIds, supCountCalType);
        // The log label says submitBillCountMap but prints the used-bill map.
        LOG.info("SupQuotaPoolServiceImpl.getUsedBillCount,minDate:{},maxDate:{},submitBillCountMap:{}", minDate, maxDate,
                usedBillCountMap);
        if (usedBillCountMap == null) {
            usedBillCountMap = new HashMap<>(0);
        }
        return usedBillCountMap;
    }

    private Optional<String> getSupQuotaPoolSign(CountSetCheckVo countSetCheckVo, long attFileBoId) {
        if (countSetCheckVo == null) {
            return Optional.empty();
        }

        // Only the calendar day of each bound enters the sign, so times of day within the same
        // dates give the same sign.
        String timeScopeBegin = WTCDateUtils.date2Str(countSetCheckVo.getTimeScopeBegin(),
                "yyyy-MM-dd");
        String timeScopeEnd = WTCDateUtils.date2Str(countSetCheckVo.getTimeScopeEnd(),
                "yyyy-MM-dd");
        // Reloads the setting when it was empty at construction, so the sign always includes a
        // count-calculation type if one is configured.
        if (HRStringUtils.isEmpty(supCountCalType)) {
            supCountCalType = SystemParamQueryUtil.getBillSystemParam().getSupCountCalType();
        }
        // The file and every quota setting enter the sign, so changing any limit, period or reason
        // gives a new sign and therefore a new pool, while identical settings share one.
        List<Object> joinList = Lists.newArrayList(new Object[]{attFileBoId,
                supCountCalType,
                countSetCheckVo.getTimeScope(),
                timeScopeBegin,
                timeScopeEnd,
                countSetCheckVo.getLimitType(),
                countSetCheckVo.getReasonId(),
                countSetCheckVo.getAllowAbove(),
                countSetCheckVo.getCount(),
                countSetCheckVo.getAboveCount()});
        LOG.info("SupQuotaPoolServiceImpl.getSupQuotaPoolSign p1:{},p2:{}", countSetCheckVo.getAllowAbove(),
                countSetCheckVo.getAboveCount());
        // Null elements are dropped before joining, so the joined string just has fewer parts.
        joinList = joinList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        String join = Joiner.on('_').join(joinList);
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so the same input always
        // gives the same sign; dropping dashes leaves 32 hex digits.
        String sign = UUID.nameUUIDFromBytes(join.getBytes(StandardCharsets.UTF_8)).toString();
        return Optional.of(sign.replace("-", ""));
    }

    /**
     * 根据补卡计次设置获取额度信息，按补卡类型限制且没有匹配的补卡类型时返回空对象
     *
     * @return CountSetCheckVo
     */
    private Optional<CountSetCheckVo> getCountSetCheckVo(DynamicObject reasonDy, Date timeRangeBegin, Date timeRangeEnd,
                                                         DynamicObject countSetDy) {
        int count = 0;
        int aboveCount = 0;
        String allowAbove = "0";
        // Limit type "A" takes the quota from the header; any other type looks it up per reason in
        // the entry rows.
        String limitType = countSetDy.getString("limittype");
        String timeScope = "";

        // 用于判断是否有对应的细分补卡类型
        boolean hasMatchReason = true;
        if ("A".equals(limitType)) {
            count = countSetDy.getInt("count");
            allowAbove = countSetDy.getString("allowabove");
            if ("1".equals(allowAbove)) {
                // The excess count stays 0 unless excess is allowed ("1").
                aboveCount = countSetDy.getInt("abovecount");
            }
            timeScope = countSetDy.getString("countsco");
            // Clearing the reason makes the pool cover all reasons, so its sign and counts do not
            // depend on the item's reason.
            reasonDy = null;
        } else {
            // For per-reason limits the result stays empty unless the item has a reason that
            // matches an entry row.
            hasMatchReason = false;
            if (reasonDy != null) {
                DynamicObjectCollection byReasonLimitColl = countSetDy
                        .getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(byReasonLimitColl)) {
                    long reasonId = reasonDy.getLong("id");
                    for (DynamicObject byReasonDy : byReasonLimitColl) {
                        long byReasonId = SignCardCommonService.getObjectId(byReasonDy, "reason");
                        if (byReasonId == reasonId) {
                            count = byReasonDy.getInt("enticount");
                            allowAbove = byReasonDy.getString("entiallowabove");
                            if ("1".equals(allowAbove)) {
                                aboveCount = byReasonDy.getInt("entiabovecount");
                            }
                            timeScope = byReasonDy.getString("enticountsco");
                            hasMatchReason = true;
                            // The first matching row wins; later rows for the same reason are
                            // ignored.
                            break;
                        }
                    }
                }
            }
        }

        if (!hasMatchReason) {
            return Optional.empty();
        }

        // The item's count begin and end dates are passed into the result along with the matched
        // limits.
        return Optional.of(
                new CountSetCheckVo(count, aboveCount, allowAbove, limitType, reasonDy, timeScope, timeRangeBegin,
                        timeRangeEnd));
    }
}
