/*
 * Reads and writes records of the wtpm_supquotapool entity through one shared HRBaseServiceHelper.
 * Callers look up valid pools by sign, obtain blank pool objects, and persist a collection of
 * pools with updateSupQuotaPool. The two invalidation methods load the valid pools of attendance
 * files, keep those whose time scope covers a given sign date and whose reason is empty or listed,
 * then set isvalid to false on all of them and write them back in one update call.
 */
package kd.wtc.wtpm.business.supquotapool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class SupQuotaPoolHelper {

    private SupQuotaPoolHelper() {
    }

    /**
     * Bound to the wtpm_supquotapool entity; every load, query, generate and update in this class
     * goes through this one instance.
     */
    private static final HRBaseServiceHelper POOL_HELPER = new HRBaseServiceHelper("wtpm_supquotapool");

    /**
     * 根据sign查询有效的补签池
     *
     * @param signSet 查询的sign
     * @return sign与补签池的映射
     */
    public static Map<String, DynamicObject> queryBySigns(Set<String> signSet) {
        QFilter qFilter = new QFilter("sign", "in", signSet);
        // Only pools still flagged valid are returned; invalidated pools that carry the same sign
        // are ignored.
        qFilter.and("isvalid", "=", Boolean.TRUE);
        DynamicObject[] dynamicObjects = POOL_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // When nothing matches, the result is an empty mutable map rather than null, so callers
        // can call get on it without a null check.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new HashMap<>(0);
        }
        // If several valid pools share a sign, the merge function keeps the first one loaded and
        // drops the rest.
        return Arrays.stream(dynamicObjects)
            .collect(Collectors.toMap(item -> item.getString("sign"), Function.identity(), (o1, o2) -> o1));
    }

    /**
     * 构建空数据
     **/
    public static DynamicObject genEmptyPoolDy() {
        return POOL_HELPER.generateEmptyDynamicObject();
    }

    public static void updateSupQuotaPool(Collection<DynamicObject> needSavePoolList) {
        // A null or empty collection does nothing, so the helper is never called with an empty
        // array.
        if (!CollectionUtils.isEmpty(needSavePoolList)) {
            POOL_HELPER.update(needSavePoolList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据考勤档案和日期使补签池失效
     **/
    @Deprecated
    public static void invalidByAttFileIdAndDate(long attFileBoId, Set<Date> signDateSet, Set<Long> excludePoolIdSet, Set<Long> reasonIds) {
        QFilter qFilter = new QFilter("attfile", "=", attFileBoId);
        // Pools whose ids are in excludePoolIdSet stay valid even when their scope and reason
        // match.
        qFilter.and("id", "not in", excludePoolIdSet);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        String queryField = WTCStringUtils.joinOnComma("timescopebegin", "timescopeend",
            "isvalid", "reason");
        // Only the fields needed for matching and for the flag change are loaded, and these
        // partial objects are what the update writes back.
        DynamicObject[] pools = POOL_HELPER.query(queryField, qFilter.toArray());
        List<DynamicObject> updatePoolList = new ArrayList<>(pools.length);
        for (Date date : signDateSet) {
            for (DynamicObject poolDy : pools) {
                // Both bounds are inclusive: a pool whose scope runs from day 1 to day 5 matches
                // sign dates on days 1, 3 and 5, but not on day 6.
                if (poolDy.getDate("timescopebegin").compareTo(date) <= 0 &&
                    poolDy.getDate("timescopeend").compareTo(date) >= 0) {
                    long reasonId = HistoryEntityUtils.getDynamicObjectFieldId(poolDy, "reason");
                    // A pool with a reason is invalidated only if that reason id is in reasonIds;
                    // a pool with no reason (id 0) is invalidated for any covered date, whatever
                    // reasonIds holds.
                    if (reasonId != 0 && reasonIds.contains(reasonId)) {
                        updatePoolList.add(poolDy);
                    }
                    if (reasonId == 0) {
                        updatePoolList.add(poolDy);
                    }
                }
            }
        }
        // Every collected pool is set invalid, and all of them are written in a single update
        // call.
        if (!CollectionUtils.isEmpty(updatePoolList)) {
            updatePoolList.forEach(item -> item.set("isvalid", Boolean.FALSE));
            POOL_HELPER.update(updatePoolList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 根据查询日期无效  批量
     **/
    public static void invalidByAttFileIdAndDateBatch(List<Long> attFileBoIdList, Map<Long, Set<Date>> signDateMap, Set<Long> excludePoolIdSet, Map<Long, Set<Long>> reasonIdMap) {
        QFilter qFilter = new QFilter("attfile", "in", attFileBoIdList);
        qFilter.and("id", "not in", excludePoolIdSet);
        qFilter.and("isvalid", "=", Boolean.TRUE);
        // The filter matches the single-file variant, but attfile is also loaded so the results
        // can be split per file.
        String queryField = WTCStringUtils.joinOnComma("timescopebegin", "timescopeend",
                "isvalid", "reason", "attfile");
        DynamicObject[] poolsArr = POOL_HELPER.query(queryField, qFilter.toArray());
        // If these files have no valid pools, there is nothing to invalidate and no update is
        // issued.
        if (poolsArr == null || poolsArr.length == 0) {
            return;
        }
        List<DynamicObject> updatePoolList = new ArrayList<>(poolsArr.length);
        // Groups the pools by the base data id of attfile, so each file's pools are checked only
        // against that file's own sign dates and reasons.
        Map<Long, List<DynamicObject>> poolMap = Arrays.stream(poolsArr)
                .collect(Collectors.groupingBy(item -> WTCDynamicObjectUtils.getBaseDataId(item, "attfile")));
        for (Map.Entry<Long, List<DynamicObject>> entry : poolMap.entrySet()) {
            Long attFileBoId = entry.getKey();
            Set<Date> signDateSet = signDateMap.get(attFileBoId);
            // Files with no entry in signDateMap, or an empty one, are skipped, and their pools
            // stay valid.
            if (WTCCollections.isEmpty(signDateSet)) continue;
            Set<Long> reasonIds = reasonIdMap.get(attFileBoId);
            // A missing or empty reason set becomes an empty set, so for that file only pools
            // without a reason can be invalidated.
            if (WTCCollections.isEmpty(reasonIds)) {
                reasonIds = WTCCollections.modifiableEmptySet();
            }
            List<DynamicObject> pools = entry.getValue();
            for (Date date : signDateSet) {
                for (DynamicObject poolDy : pools) {
                    if (poolDy.getDate("timescopebegin").compareTo(date) <= 0 &&
                            poolDy.getDate("timescopeend").compareTo(date) >= 0) {
                        long reasonId = HistoryEntityUtils.getDynamicObjectFieldId(poolDy, "reason");
                        if (reasonId != 0 && reasonIds.contains(reasonId)) {
                            updatePoolList.add(poolDy);
                        }
                        if (reasonId == 0) {
                            updatePoolList.add(poolDy);
                        }
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(updatePoolList)) {
            updatePoolList.forEach(item -> item.set("isvalid", Boolean.FALSE));
            POOL_HELPER.update(updatePoolList.toArray(new DynamicObject[0]));
        }
    }
}
