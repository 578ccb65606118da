/*
 * Looks up historical, non-current versions of attendance-file plan schedules, plans, supplement
 * rules and time zones, and returns them as lists keyed by boid. The schedule and time-zone
 * lookups go through AttFileScheduleServiceImpl with the AD or TZ schedule kind. The plan and rule
 * lookups build a QFilter that combines valid data status, non-current version and an optional
 * date window, load the rows through a DAO, and group them by "boid". The shared AD_PLAN_DAO is
 * built once when the class loads and serves both getPlanHis overloads. All members are static,
 * and no call order is required.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.IAttFileScheduleSrevice;
import kd.wtc.wtbs.common.enums.AttFilePlanEnum;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;

/**
 * 补卡相关的历史查询工具类
 **/
@SdkDeprecated
public class SupSignHisHelper {

    /**
     * A private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private SupSignHisHelper() {
    }

    /**
     * Bound to the entity number of AttFilePlanEnum.AD and shared by every getPlanHis call.
     */
    private static final HRBaseServiceHelper AD_PLAN_DAO = new HRBaseServiceHelper(AttFilePlanEnum.AD.getEntityNumber());

    /**
     * 批量查询接口 对接方案&方案查询变更
     * 查询方案历史
     *
     * @param attFileIds
     * @return key:档案boid   value: 档案方案历史
     */
    @SdkDeprecated
    public static Map<Long, List<DynamicObject>> getAttFilePlanHis(Collection<Long> attFileIds) {
        // A null or empty input returns an empty, mutable HashMap without calling the schedule
        // service.
        if (CollectionUtils.isEmpty(attFileIds)) {
            return new HashMap<>(0);
        }
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();

        // The ids are copied into a list for the service, and the AD schedule kind is queried
        // without a date range.
        return scheduleService.queryAttFileSchedule(Lists.newArrayList(attFileIds), AttFileScheduleEnum.AD, false);
    }

    /**
     * 批量查询接口 对接方案&方案查询变更
     * 查询方案历史
     *
     * @param attFileIds
     * @return key:档案boid   value: 档案方案历史
     */
    public static Map<Long, List<DynamicObject>> getAttFilePlanHis(Collection<Long> attFileIds, Date beginDate, Date endDate) {
        if (CollectionUtils.isEmpty(attFileIds)) {
            return new HashMap<>(0);
        }
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();

        // Same as the overload above, but limited to the beginDate to endDate window.
        return scheduleService.queryFileScheduleByFileBoidAndDate(Lists.newArrayList(attFileIds), AttFileScheduleEnum.AD, beginDate, endDate);
    }

    /**
     * 批量查询接口 方案历史
     *
     * @param planDateRangeMap key: planId    value: begindate-enddate
     * @return key: planId   value:planHis
     */
    public static Map<Long, List<DynamicObject>> getPlanHis(Map<Long, Tuple<Date, Date>> planDateRangeMap) {
        // This returns an immutable empty map, unlike the HashMap returned by the overloads above,
        // so callers must not add to it.
        if (CollectionUtils.isEmpty(planDateRangeMap)) {
            return Collections.emptyMap();
        }
        QFilter planFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        //查询非当前版本方案历史
        planFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        List<QFilter> qFilterList = new ArrayList<>(planDateRangeMap.size());
        for (Map.Entry<Long, Tuple<Date, Date>> entry : planDateRangeMap.entrySet()) {
            QFilter qFilter = new QFilter("boid", "=", entry.getKey());
            // Each plan gets its own window from its Tuple (item1 as begin, item2 as end); a null
            // Tuple value throws a NullPointerException here.
            QFilter dateFilter = AttFileQueryHelper.getDateQFilter(entry.getValue().item1, entry.getValue().item2, true);
            qFilter.and(dateFilter);
            qFilterList.add(qFilter);
        }
        // The first per-plan filter becomes the root and the rest are ORed onto it. For {1:(Jan
        // 1,Jan 31), 2:(Mar 1,Mar 31)} this gives (boid=1 and Jan window) or (boid=2 and Mar
        // window). The empty check above guarantees that element 0 exists.
        QFilter qFilter = qFilterList.remove(0);
        for (QFilter filter : qFilterList) {
            qFilter.or(filter);
        }

        // The whole OR group is ANDed with the status and version conditions, so every branch also
        // has to pass them.
        planFilter.and(qFilter);
        DynamicObject[] planArr = AD_PLAN_DAO.loadDynamicObjectArray(planFilter.toArray());
        // Plans that match no rows are absent from the map, not mapped to empty lists.
        return Arrays
                .stream(planArr)
                .collect(Collectors.groupingBy(plan -> plan.getLong("boid")));
    }

    /**
     * 查询方案历史,不限日期
     *
     * @param planIds
     * @return key：方案boid  value：方案历史
     */
    public static Map<Long, List<DynamicObject>> getPlanHis(Collection<Long> planIds) {
        // Passing null dates makes the overload below skip the date condition.
        return getPlanHis(planIds, null, null);
    }

    /**
     * 查询方案历史
     *
     * @param planIds
     * @param beginDate
     * @param endDate
     * @return key：方案boid  value：方案历史
     */
    public static Map<Long, List<DynamicObject>> getPlanHis(Collection<Long> planIds, Date beginDate, Date endDate) {
        QFilter planFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        planFilter.and("boid", "in", planIds);
        //注意,这里查询非当前版本方案历史
        planFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        // The date window applies only when both bounds are given; if either is null, history of
        // any date is returned.
        if (beginDate != null && endDate != null) {
            QFilter dateFilter = AttFileQueryHelper.getDateQFilter(beginDate, endDate, true);
            planFilter.and(dateFilter);
        }
        DynamicObject[] planArr = AD_PLAN_DAO.loadDynamicObjectArray(planFilter.toArray());
        return Arrays
                .stream(planArr)
                .collect(Collectors.groupingBy(plan -> plan.getLong("boid")));
    }

    /**
     * 批量查询 补签规则历史
     *
     * @param ruleIds
     * @param beginDate
     * @param endDate
     * @return key：规则boid  value：规则历史
     */
    public static Map<Long, List<DynamicObject>> querySuppleRuleHis(Collection<Long> ruleIds, Date beginDate, Date endDate) {
        // A null or empty rule set returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(ruleIds)) {
            return Collections.emptyMap();
        }
        QFilter qFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        qFilter.and("boid", "in", ruleIds);
        //注意,这里查询非当前版本规则历史
        qFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        if (beginDate != null && endDate != null) {
            QFilter dateFilter = AttFileQueryHelper.getDateQFilter(beginDate, endDate, true);
            qFilter.and(dateFilter);
        }
        // The DAO for "wtp_supplerule" is fetched from the factory on each call, not cached like
        // AD_PLAN_DAO.
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_supplerule");
        DynamicObject[] ruleArr = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        // A null or empty load result is turned into an immutable empty map.
        if (ruleArr == null || ruleArr.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays
                .stream(ruleArr)
                .collect(Collectors.groupingBy(rule -> rule.getLong("boid")));
    }

    /**
     * 按照档案boid和签卡日期,查询时区历史
     *
     * @param attFileBoId
     * @param signDate
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getTimeZoneHis(long attFileBoId, Date signDate) {
        IAttFileScheduleSrevice scheduleService = new AttFileScheduleServiceImpl();
        // Passing signDate as both begin and end asks only for the TZ schedule in effect on that
        // day.
        Map<Long, List<DynamicObject>> timeZoneHisMap = scheduleService.queryFileScheduleByFileBoidAndDate(Lists.newArrayList(attFileBoId),
                AttFileScheduleEnum.TZ, signDate, signDate);
        if (CollectionUtils.isEmpty(timeZoneHisMap)) {
            return null;
        }
        List<DynamicObject> list = timeZoneHisMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // When several rows come back, only the first in service order is returned; null means
        // none was found.
        return list.get(0);
    }
}
