/*
 * Reads and writes the records behind supplementary sign-card requests: personal bills, batch
 * bills and their detail rows, generated punch points, once and multi card bills, and lookups of
 * count sets, policies, time sets, attendance files, time zones and snapshots. Every method is
 * static and stateless: it builds a QFilter, gets an HRBaseServiceHelper for one entity (mostly
 * through SignCardHelperFactory) and runs one query, save, delete or update. The counting methods
 * share one path: query rows, turn each row into a SupSignCount worth 1 through
 * punchCardToSupSignCount, then group by attendance file id so callers can total usage per file.
 * No call order is required between methods.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.web.file.AttFileQueryHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.IAttFileQueryService;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.vo.suppleapply.SupSignCount;

/**
 * 补签业务帮助类
 *
 */
public class SupSignHelper {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SupSignHelper() {
    }

    /**
     * 查询条件集合
     *
     * @param countSetIds 条件集合ID
     * @return 单据动态实体
     */
    public static DynamicObject[] queryCountSet(Collection<Long> countSetIds) {
        // Loads full count set objects through an in-list filter, so a repeated id in the
        // collection still yields that row once.
        QFilter qFilter = new QFilter("id", "in", countSetIds);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_countset");
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 查询使用条数
     *
     * @param maxDateRangeTuple 时间范围
     * @param attFileBoIds      考勤档案对象ID
     * @param status            单据状态集合
     * @return 补签单据信息
     */
    public static Map<Long, List<SupSignCount>> querySupSignList(Tuple<Date, Date> maxDateRangeTuple, Collection<Long> attFileBoIds, List<String> status) {
        // Both bounds are pushed outward: the start goes through getBeforeDate after being cut to
        // 00:00, and the end goes through getNextDate after being set to the day's last moment.
        // For a range of the 5th to the 7th, the filter starts from getBeforeDate of the 5th at
        // 00:00 and ends at getNextDate of the 7th's last moment. The results are not trimmed back
        // to the requested range here.
        Date zeroDate = WTCDateUtils.getBeforeDate(WTCDateUtils.getZeroDate(maxDateRangeTuple.item1));
        Date dayLastDate = WTCDateUtils.getNextDate(WTCDateUtils.getDayLastDate(maxDateRangeTuple.item2));
        //1.个人补签 查询补签点名单数量
        String querySupSignFields = "entryentity.signdate signdate,entryentity.applyreason applyreason,personid attperson,attfile attfilebo,entryentity.pointtag pointtag";

        QFilter supSignFilter = new QFilter("entryentity.signdate", ">=", zeroDate);
        supSignFilter.and("entryentity.signdate", "<=", dayLastDate);
        supSignFilter.and("attfile", "in", attFileBoIds);
        // The personal bill filters its own header billstatus. The batch query below reaches the
        // status through billid because its detail rows point to a parent bill.
        supSignFilter.and("billstatus", "in", status);
        HRBaseServiceHelper adServiceHelper = new HRBaseServiceHelper("wtpm_supsignpc");
        // The aliases rename fields to what punchCardToSupSignCount reads: attfile becomes
        // attfilebo, personid becomes attperson and the entry signdate becomes signdate. This lets
        // one converter handle personal bills, batch detail rows and punch points.
        DynamicObject[] adBills = adServiceHelper.queryOriginalArray(querySupSignFields, supSignFilter.toArray());
        // isSignCard is true here, so each row's date comes from
        // SignCardCommonService.getShiftBelongDate and not from the raw sign date.
        List<SupSignCount> adCountList = punchCardToSupSignCount(adBills, true);

        //2.批量补签 查询补签点名单数量
        String queryBatchFields = "supsigninfo.signdate signdate,supsigninfo.applyreason applyreason,attperson attperson,attfile attfilebo,supsigninfo.pointtag pointtag";
        QFilter supSignBatchFilter = new QFilter("supsigninfo.signdate", ">=", zeroDate);
        supSignBatchFilter.and("supsigninfo.signdate", "<=", dayLastDate);
        supSignBatchFilter.and("attfile", "in", attFileBoIds);
        supSignBatchFilter.and("billid.billstatus", "in", status);
        // Only detail rows whose isvalid flag is true are counted. updateSupSignListDataIsValid is
        // what switches this flag for a whole bill.
        supSignBatchFilter.and("isvalid", "=", Boolean.TRUE);
        HRBaseServiceHelper adBatchServiceHelper = new HRBaseServiceHelper("wtpm_supsignlist");
        DynamicObject[] adBatchBills = adBatchServiceHelper.queryOriginalArray(queryBatchFields, supSignBatchFilter.toArray());
        // adCountList is the ArrayList built by punchCardToSupSignCount, so the batch rows can be
        // appended to it in place.
        adCountList.addAll(punchCardToSupSignCount(adBatchBills, true));
        // Groups by attendance file id. A file with no matching rows has no key at all, so callers
        // must read a missing key as zero. Example: three rows for file 100 and one for file 200
        // give {100: three items, 200: one item}.
        return adCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
    }

    /**
     * 查询已使用条数
     *
     * @param maxDateRangeTuple 查询时间范围
     * @param attFileIdSet      档案Id
     * @param supCountCalType   次数计算有效单据类型
     * @return 统计集合
     * @deprecated 请使用重载方法 {@link SupSignHelper#queryUsedBillCount(Tuple, Set, Set, String)}
     */
    @Deprecated
    public static Map<Long, List<SupSignCount>> queryUsedBillCount(Tuple<Date, Date> maxDateRangeTuple, Set<Long> attFileIdSet, String supCountCalType) {
        // Passes an empty person set, which makes the overload skip the attperson filter and
        // filter by file only.
        return queryUsedBillCount(maxDateRangeTuple, attFileIdSet, Collections.emptySet(), supCountCalType);
    }

    /**
     * 查询已使用条数
     *
     * @param maxDateRangeTuple 查询时间范围
     * @param attFileIdSet      档案Id
     * @param attPersonIds      人员Id
     * @param supCountCalType   次数计算有效单据类型
     * @return 统计集合
     */
    public static Map<Long, List<SupSignCount>> queryUsedBillCount(Tuple<Date, Date> maxDateRangeTuple, Set<Long> attFileIdSet, Set<Long> attPersonIds, String supCountCalType) {
        // Uses the same outward-widened window as querySupSignList.
        Date zeroDate = WTCDateUtils.getBeforeDate(WTCDateUtils.getZeroDate(maxDateRangeTuple.item1));
        Date dayLastDate = WTCDateUtils.getNextDate(WTCDateUtils.getDayLastDate(maxDateRangeTuple.item2));
        //只计算补签生成的一次性刷卡单和多次刷卡单
        if ("1".equals(supCountCalType)) {
            List<SupSignCount> onceCardCountList = getOnceCardCountList(zeroDate, dayLastDate, attFileIdSet, attPersonIds);
            List<SupSignCount> multiCardCountList = getMultiCardCountList(zeroDate, dayLastDate, attFileIdSet, attPersonIds);
            // The once-card list is a mutable ArrayList from punchCardToSupSignCount, so the
            // multi-card rows are merged into it before grouping.
            onceCardCountList.addAll(multiCardCountList);
            return onceCardCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
        }
        //统计补签生成的刷卡点数量
        QFilter signCardFilter = new QFilter("signpoint", ">=", zeroDate);
        signCardFilter.and("signpoint", "<=", dayLastDate);
        // The person filter is added only for a non-empty set. A null or empty set restricts the
        // query by attendance file alone.
        if (WTCCollections.isNotEmpty(attPersonIds)) {
            signCardFilter.and("attperson", "in", attPersonIds);
        }
        signCardFilter.and("attfilebo", "in", attFileIdSet);
        // Only points with status "1" and source SignCardSourceEnum.SOURCE_1010_S are counted, so
        // punches from other sources never consume the allowance.
        signCardFilter.and("status", "=", "1");
        signCardFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());

        // signpoint is aliased as signdate, and pointtag is selected along with it, to match the
        // fields read by the sign-card branch of the converter.
        String querySignCardFields = "signpoint signdate,applyreason,attperson,attfilebo,pointtag";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpd_signcard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(querySignCardFields, signCardFilter.toArray());
        List<SupSignCount> supSignCountList = punchCardToSupSignCount(dynamicObjects, true);
        return supSignCountList.stream().collect(Collectors.groupingBy(SupSignCount::getAttFileId));
    }

    /**
     * Counts once-card bills by their shiftdate within the window. Each matching bill becomes one
     * SupSignCount whatever it contains.
     */
    private static List<SupSignCount> getOnceCardCountList(Date beginDate, Date endDate, Set<Long> attFileIdSet, Set<Long> attPersonIds) {
        QFilter onceCardFilter = new QFilter("shiftdate", ">=", beginDate);
        onceCardFilter.and("shiftdate", "<=", endDate);
        if (WTCCollections.isNotEmpty(attPersonIds)) {
            onceCardFilter.and("attperson", "in", attPersonIds);
        }
        onceCardFilter.and("attfilebo", "in", attFileIdSet);
        onceCardFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());
        // shiftdate is aliased as signpoint because the non-sign-card branch of the converter
        // reads "signpoint". No pointtag is selected here.
        String queryOnceCardFields = "shiftdate signpoint,applyreason,attperson,attfilebo";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(queryOnceCardFields, onceCardFilter.toArray());
        return punchCardToSupSignCount(dynamicObjects, false);
    }

    /**
     * 查询补签生成的多次刷卡单条数
     *
     * @param beginDate  开始日期
     * @param endDate    结束日期
     * @param attFileIdSet  考勤档案ID
     * @param attPersonIds 考勤人员ID
     */
    private static List<SupSignCount> getMultiCardCountList(Date beginDate, Date endDate, Set<Long> attFileIdSet, Set<Long> attPersonIds) {
        // Filters on the entry-level source and selects the entry-level applyreason. A bill can
        // therefore come back as several rows, one per matching entry, and each row counts as one.
        QFilter multiCardFilter = new QFilter("shiftdate", ">=", beginDate);
        multiCardFilter.and("shiftdate", "<=", endDate);
        if (WTCCollections.isNotEmpty(attPersonIds)) {
            multiCardFilter.and("attperson", "in", attPersonIds);
        }
        multiCardFilter.and("attfilebo", "in", attFileIdSet);
        multiCardFilter.and("entryentity.source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());
        String queryMultiCardFields = "shiftdate signpoint,entryentity.applyreason applyreason,attperson,attfilebo";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(queryMultiCardFields, multiCardFilter.toArray());
        return punchCardToSupSignCount(dynamicObjects, false);
    }

    /**
     * Turns query rows into SupSignCount objects with count 1. isSignCard selects how the date is
     * derived. It returns a new ArrayList sized to the input, so callers may append to it.
     */
    private static List<SupSignCount> punchCardToSupSignCount(DynamicObject[] dynamicObjects, boolean isSignCard) {
        List<SupSignCount> supSignCountList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject punchCardDy : dynamicObjects) {
            SupSignCount supSignCount = new SupSignCount();
            supSignCount.setAttFileId(punchCardDy.getLong("attfilebo"));
            // applyreason is read as a long, so the reason is carried as an id. A missing value
            // comes back as the DynamicObject default, not as null.
            supSignCount.setApplyReason(punchCardDy.getLong("applyreason"));
            if (isSignCard) {
                //刷卡点按班次归属日期计算，其他单据取班次日期
                supSignCount.setSignDate(SignCardCommonService.getShiftBelongDate(punchCardDy));
            } else {
                // Truncates to midnight of the same day. For example, signpoint 14:30 on the 6th
                // gives 00:00 on the 6th, so all rows of one day share a key.
                supSignCount.setSignDate(WTCDateUtils.getZeroDate(punchCardDy.getDate("signpoint")));
            }
            // Every row is worth exactly one. Summing counts therefore gives the number of
            // matching records, not the number of days.
            supSignCount.setCount(1);
            supSignCountList.add(supSignCount);
        }
        return supSignCountList;
    }

    /**
     * 根据ID查询考勤方案
     *
     * @return DynamicObject 单据动态对象
     */
    public static DynamicObject[] queryAttPolicyById(Collection<Long> policyIdList) {
        // A null or empty id list returns an empty array and never reaches the service.
        if (CollectionUtils.isEmpty(policyIdList)) {
            return new DynamicObject[]{};
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtbd_attpolicy");
        // Only the "content" property is selected, so the returned objects carry that field and
        // their ids but not the full policy.
        return serviceHelper.query("content", new QFilter("id", "in", policyIdList).toArray());
    }

    /**
     * 根据ID查询补签时段
     */
    public static List<DynamicObject> queryTimeSet(Collection<Long> timeSetIdList) {
        if (CollectionUtils.isEmpty(timeSetIdList)) {
            return new ArrayList<>(0);
        }
        QFilter qFilter = new QFilter("id", "in", timeSetIdList);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtp_suppletimeset");
        DynamicObject[] timeSets = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        // Returns a fresh mutable empty list when nothing is loaded, so callers never receive
        // null.
        if (timeSets == null || timeSets.length == 0) {
            return new ArrayList<>(0);
        }
        return Lists.newArrayList(timeSets);
    }

    /**
     * 通过考勤档案BO的id查询考勤档案信息
     *
     * @return DynamicObject 单据动态对象
     */
    public static List<DynamicObject> queryAttFile(Set<Long> attFileBoIdSet) {
        // Uses the fixed SuppleApplyConstants.QUERY_ATTFILE_FIELD property list. The set is copied
        // into a list because the query helper takes a list.
        return AttFileQueryHelper.queryAttFileByIds(SuppleApplyConstants.QUERY_ATTFILE_FIELD, Lists.newArrayList(attFileBoIdSet));
    }

    /**
     * 通过参数对象获取考勤档案信息
     *
     * @return DynamicObject 单据动态对象
     */
    public static List<DynamicObject> queryAttFile(AttFileQueryParam attFileQueryParam) {
        // Delegates the whole parameter object, so filtering and field choice are entirely up to
        // the caller.
        IAttFileQueryService queryService = AttFileQueryServiceImpl.getInstance();
        return queryService.queryAttFiles(attFileQueryParam);
    }

    /**
     * 通过考勤档案查询考勤档案信息
     *
     * @param attFileBoIds 考勤档案BO的id
     * @return 考勤档案信息
     */
    public static List<DynamicObject> queryAttFileByIds(Collection<Long> attFileBoIds) {
        IAttFileQueryService queryService = AttFileQueryServiceImpl.getInstance();
        // Selects HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY instead of the constant used by
        // queryAttFile(Set), so the two lookups by id return different property sets.
        return queryService.queryAttFileByIds(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY, Lists.newArrayList(attFileBoIds));
    }

    /**
     * 保存补签明细数据
     *
     * @param supSignDetailList 补签数据行
     */
    public static void saveSupSignDetail(List<DynamicObject> supSignDetailList) {
        // A null or empty list saves nothing and makes no service call.
        if (!CollectionUtils.isEmpty(supSignDetailList)) {
            HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
            serviceHelper.save(supSignDetailList.toArray(new DynamicObject[supSignDetailList.size()]));
        }
    }

    /**
     * 保存刷卡点到刷卡点表
     */
    public static Object[] savePunchCard(List<DynamicObject> punchCardList) {
        // For empty input it returns an empty array without saving. Otherwise it returns whatever
        // the service save returns.
        if (CollectionUtils.isEmpty(punchCardList)) {
            return new Object[]{};
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpd_signcard");
        return serviceHelper.save(punchCardList.toArray(new DynamicObject[punchCardList.size()]));
    }

    /**
     * 清理补签点名明细
     *
     * @param billIdList 单据列表
     */
    public static void deleteSupSignDetail(Collection<Long> billIdList) {
        // Removes every detail row of the listed bills, valid or not, in one filtered delete.
        QFilter qFilter = new QFilter("billid", "in", billIdList);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        serviceHelper.deleteByFilter(qFilter.toArray());
    }

    /**
     * 获取档案的刷卡历史记录
     *
     * @param attFileBoIdSet 考勤档案BO的id
     * @return 结果
     */
    public static Map<Long, List<DynamicObject>> queryCardHis(Set<Long> attFileBoIdSet) {
        // Asks the attendance file schedule service for the CARD schedule type of the given file
        // BOs, with the load flag set to false.
        AttFileScheduleQueryParam attFileScheduleQueryParam = new AttFileScheduleQueryParam();
        attFileScheduleQueryParam.setFileBoIdSet(attFileBoIdSet);
        attFileScheduleQueryParam.setLoad(Boolean.FALSE);
        return AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.CARD, attFileScheduleQueryParam);
    }

    /**
     * 获取时区信息
     *
     * @param timeZoneIds 时区Id
     * @return 时区信息
     */
    public static List<DynamicObject> getTimeZone(Collection<Long> timeZoneIds) {
        // A null or empty id set returns an empty mutable list instead of querying.
        if (CollectionUtils.isEmpty(timeZoneIds)) {
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("inte_timezone");
        QFilter qFilter = new QFilter("id", "in", timeZoneIds);
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * 更新补签批量单
     *
     * @param billEntity 单据
     */
    public static void updateSupSignBatchBill(DynamicObject billEntity) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignbatch");
        // Updates one batch bill through the helper as a single object.
        serviceHelper.updateDataOne(billEntity);
    }

    /**
     * 批量更新表明细
     *
     * @param pkBillIdList billPkId集合
     * @param isValid      是否有效
     */
    public static void updateSupSignListDataIsValid(String entityNumber, List<Long> pkBillIdList, boolean isValid) {
        // Works for any entity number. An empty object is created only to read the entity's
        // metadata: its table alias and its database route.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        String alias = dataEntityType.getAlias();
        DBRoute dbRoute = DBRoute.of(dataEntityType.getDBRouteKey());
        // The boolean is written as the string "1" or "0" into the fisvalid column.
        String isValidStr = isValid ? "1" : "0";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update ");
        sqlBuilder.append(alias);
        // The value is bound as a parameter for the "?" placeholder and is not concatenated into
        // the SQL.
        sqlBuilder.append(" set fisvalid = ? where ", isValidStr);
        // appendIn adds the fbillid condition for all given bill ids.
        sqlBuilder.appendIn("fbillid", pkBillIdList.toArray());
        // Runs the update directly on the entity's database route, so it changes rows without
        // going through the helper's save.
        DB.execute(dbRoute, sqlBuilder);
    }

    /**
     * 异常补签单 根据id查询 单据信息
     *
     * @param billId 单据pkid
     */
    public static DynamicObject querySupSignBillById(long billId) {
        // Wraps the id in a one-element list and returns the first loaded bill, or null when none
        // exists.
        DynamicObject[] dynamicObjects = querySupSignBillById(Lists.newArrayList(billId));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 异常补签单 根据id查询 单据信息
     *
     * @param billIds 单据pkid
     */
    public static DynamicObject[] querySupSignBillById(Collection<Long> billIds) {
        // Loads full personal bill objects for every id in the collection.
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignpc");
        QFilter qFilter = new QFilter("id", "in", billIds);
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 批量补签单 根据单据id查询 单据信息
     *
     * @param billId 单据pkId
     */
    public static DynamicObject queryBatchBillById(Long billId) {
        // Returns the first batch bill loaded for the id, or null when nothing matches.
        DynamicObject[] dynamicObjects = queryBatchBillById(Lists.newArrayList(billId));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 批量补签单 根据单据id查询 多个单据信息
     *
     * @param billIds 单据pkId
     */
    public static DynamicObject[] queryBatchBillById(Collection<Long> billIds) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignbatch");
        QFilter qFilter;
        // A single id becomes an equality filter and anything else an in-list. An empty collection
        // therefore takes the in-list branch.
        if (billIds.size() == 1) {
            qFilter = new QFilter("id", "=", billIds.toArray()[0]);
        } else {
            qFilter = new QFilter("id", "in", billIds);
        }
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param billId 单据id
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(long billId) {
        // Every overload of this name funnels into the three-argument version, with null meaning
        // no validity filter and no field list.
        return queryBatchBillDetailByBillId(Lists.newArrayList(billId));
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param billIds 单据id
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds) {
        return queryBatchBillDetailByBillId(billIds, null, null);
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param isValid 是否有效
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid) {
        return queryBatchBillDetailByBillId(billIds, isValid, null);
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param billIds   单据id
     * @param isValid   是否有效
     * @param queryProp 查询字段
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid, String queryProp) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        // The isvalid condition is added only when a value is given. Null returns valid and
        // invalid rows alike.
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // With a field list it returns lightweight query rows holding only those fields. Otherwise
        // it loads complete detail objects.
        if (HRStringUtils.isNotEmpty(queryProp)) {
            return Lists.newArrayList(serviceHelper.queryOriginalArray(queryProp, qFilter.toArray()));
        }
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param billIds  单据id
     * @param isValid  是否有效
     * @param CusField 查询字段
     * @param orderBy  排序
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid, String CusField, String orderBy) {
        return queryBatchBillDetailByBillId(billIds, isValid, CusField, orderBy, null);
    }

    /**
     * 批量补签单 根据单据id查询单据分录信息
     *
     * @param billIds  单据id
     * @param isValid  是否有效
     * @param CusField 查询字段
     * @param orderBy  排序
     * @param cusFilter 自定义过滤条件
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid, String CusField, String orderBy, QFilter cusFilter) {
        // -1 means no row limit, because the next overload applies a limit only when topNum is
        // greater than zero.
        return queryBatchBillDetailByBillId(billIds, isValid, CusField, orderBy, cusFilter, -1);
    }

    /**
     * 查询补签点名单详细信息
     *
     * @param billIds  单据id
     * @param isValid  是否有效
     * @param CusField 查询字段
     * @param orderBy  排序
     * @param cusFilter 自定义过滤条件
     * @param topNum   查询前若干个
     */
    public static List<DynamicObject> queryBatchBillDetailByBillId(Collection<Long> billIds, Boolean isValid, String CusField, String orderBy, QFilter cusFilter, int topNum) {
        // The caller's cusFilter is ANDed onto the bill id and validity conditions and cannot
        // widen them.
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        if (cusFilter != null) {
            qFilter.and(cusFilter);
        }

        DynamicObjectCollection coll;
        String entityNumber = "wtpm_supsignlist";
        if (HRStringUtils.isNotEmpty(CusField)) {
            // With topNum greater than zero the ORM returns at most that many rows in orderBy
            // order. For example, topNum 1 with an order gives only the first row.
            if (topNum > 0) {
                coll = ORM.create().query(entityNumber, CusField, qFilter.toArray(), orderBy, topNum);
            } else {
                coll = ORM.create().query(entityNumber, CusField, qFilter.toArray(), orderBy);
            }
            return Lists.newArrayList(coll);
        } else {
            // Without CusField the full objects are loaded, and orderBy and topNum have no effect
            // on this path.
            HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
            return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
        }
    }

    /**
     * 批量补签单 校验通过的补签点名单明细
     *
     * @param billIds 单据id
     */
    public static List<DynamicObject> queryBatchBillDetailCheckPass(Collection<Long> billIds) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        // Restricts the rows to those whose ischeckpass flag is true. Validity is not filtered
        // here.
        qFilter.and("ischeckpass", "=", Boolean.TRUE);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * 批量补签单 根据单据分录pkid查询单据分录信息
     *
     * @param billDetailId 单据分录pkId
     */
    public static DynamicObject queryBatchBillDetailByDetailId(Long billDetailId) {
        QFilter qFilter = new QFilter("id", "=", billDetailId);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // Returns a single row with the SuppleApplyConstants.SUP_SIGN_DETAIL_QUERYFIELD
        // properties, loaded by detail primary key.
        return serviceHelper.queryOne(SuppleApplyConstants.SUP_SIGN_DETAIL_QUERYFIELD, qFilter);
    }

    /**
     * 批量补签单 根据单据分录pkid查询单据分录信息
     *
     * @param billDetailIds 单据分录pkId
     */
    public static List<DynamicObject> queryBatchBillDetailByDetailId(Collection<Long> billDetailIds) {
        QFilter qFilter = new QFilter("id", "in", billDetailIds);
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignlist");
        // Null entries are dropped before returning, so the list may be shorter than the number of
        // requested ids.
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray())).stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 查询补签点名单信息
     *
     * @param billEntryIds 单据分录id
     */
    public static List<DynamicObject> querySupSignBillByEntryIds(Set<Long> billEntryIds) {
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper("wtpm_supsignpc");
        // Matches personal bills by the id of an entry row. A bill holding several of the listed
        // entries still appears once, as a whole bill.
        QFilter qFilter = new QFilter("entryentity.id", "in", billEntryIds);
        return Lists.newArrayList(serviceHelper.loadDynamicObjectArray(qFilter.toArray()));
    }

    /**
     * Unlike the counting queries, the bounds here are exactly 00:00 of startDate and the last
     * moment of endDate, with no widening. Only points with source SOURCE_1010_S for the given
     * persons are loaded, as full objects.
     */
    public static DynamicObject[] querySignCardByIds(Date startDate, Date endDate, Set<Long> attPersonIds) {
        QFilter qFilter = new QFilter("attperson", "in", attPersonIds);
        qFilter.and("signpoint", ">=", WTCDateUtils.getZeroDate(startDate));
        qFilter.and("signpoint", "<=", WTCDateUtils.getDayLastDate(endDate));
        qFilter.and("source", "=", SignCardSourceEnum.SOURCE_1010_S.getId());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpd_signcard");
        return helper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 查询点名明细行数
     *
     * @param billIds  单据id
     * @param isValid  是否有效
     * @param cusFilter 自定义过滤条件
     */
    public static int queryBatchBillDetailCountByBillId(Collection<Long> billIds, Boolean isValid, QFilter cusFilter) {
        QFilter qFilter = new QFilter("billid", "in", billIds);
        if (isValid != null) {
            qFilter.and("isvalid", "=", isValid);
        }
        if (cusFilter != null) {
            qFilter.and(cusFilter);
        }

        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wtpm_supsignlist");
        // Returns how many detail rows match, under the same bill id, validity and custom filter
        // rules as the detail queries.
        return serviceHelper.count("wtpm_supsignlist", qFilter.toArray());
    }

    /**
     * 获取快照服务帮助类
     *
     * @return 服务帮助类
     */
    public static HRBaseServiceHelper getAdPoolSnapServiceHelper() {
        // Every snapshot lookup below builds its helper through this method, so the entity is
        // named in one place.
        return HRBaseServiceHelper.create("wtpm_adpoolsnap");
    }

    /**
     * 快照查询
     *
     * @param ids 快照ID集合
     * @return 动态实体集合
     */
    public static DynamicObject[] loadAdPoolSnapByIds(Collection<Long> ids) {
        HRBaseServiceHelper adPoolSnapServiceHelper = getAdPoolSnapServiceHelper();
        QFilter qFilter = new QFilter("id", "in", ids);
        // Loads full snapshot objects by their own ids.
        return adPoolSnapServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 快照查询
     *
     * @param billIds 单据
     * @return 动态实体集合
     */
    public static DynamicObject[] loadAdPoolSnapByBillIds(Collection<Long> billIds) {
        HRBaseServiceHelper adPoolSnapServiceHelper = getAdPoolSnapServiceHelper();
        QFilter qFilter = new QFilter("billid", "in", billIds);
        // Loads full snapshot objects linked to the given bills through billid.
        return adPoolSnapServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
