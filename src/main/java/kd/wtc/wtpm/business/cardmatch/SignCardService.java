/*
 * Builds per-day shift and effective-punch views for attendance files, counts daily sign-ins,
 * checks for effective punches in date ranges, and starts card matching either inline or as a
 * distributed task. The read paths query attendance files without permission checks and fetch duty
 * shifts once. They then fill a per-date map, first with shift data and then with punch data, so
 * the punch step relies on the shift step having created each date's entry. The inline match loads
 * every lookup into one shared MatchTaskVo before calling the per-person matcher. The automatic
 * path chains person, file, plan, rule and shift lookups to create sign cards.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchTaskParam;
import kd.wtc.wtbs.business.auth.HRAuthUtil;
import kd.wtc.wtbs.business.caltask.common.WTCTaskRequestStd;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.servicehelper.WTCServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCSource;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.dispatch.WTCTaskDispatchRequest;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.applybill.ruleengine.PlanRuleEngineService;
import kd.wtc.wtbs.business.web.attendperson.AttendPersonServiceImpl;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.enums.signcard.SupplementModeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineInParam;
import kd.wtc.wtbs.common.model.bill.PlanRuleEngineOutParam;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDailyResp;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCOrgUnitServiceHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.MapUtils;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.business.supquotapool.SupQuotaPoolTaskService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.vo.suppleapply.FilePlanRuleDto;

/**
 * 取卡匹配服务实现类
 */
@SdkDeprecated
public class SignCardService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(SignCardService.class);

    /**
     * Helper bound to the sign card entity, used only to find attendance file versions that
     * already hold sign cards with source SOURCE_AUTO_ID, so those versions are not generated
     * again.
     */
    private static final HRBaseServiceHelper SIGNCARD_HELPER = new HRBaseServiceHelper("wtpd_signcard");

    public SignCardService() {
    }

    /**
     * 获取时间段内班次、打卡等信息
     *
     * @param attPersonId 人员档案ID
     * @param startDate   起始日期
     * @param endDate     结束日期
     */
    public Map<Date, Map<String, Object>> getShiftAndSignCardDetail(Long attPersonId, Date startDate, Date endDate) {
        // Each key is a calendar day. Its value is either a shift and punch description map, or a
        // map holding only a "message" key that explains why nothing was found.
        Map<Date, Map<String, Object>> result = new HashMap<>(4);
        // 1.取班次
        Map<Date, List<ShiftDetail>> shiftDetailMap = getShiftInfo(attPersonId, startDate, endDate, result);
        if (MapUtils.isEmpty(shiftDetailMap)) {
            return result;
        }

        for (Map.Entry<Date, List<ShiftDetail>> entry : shiftDetailMap.entrySet()) {
            Date shiftDate = entry.getKey();
            List<ShiftDetail> shiftDetails = entry.getValue();
            // 2、取卡
            // 2.1 取考勤档案考勤方式
            String attMode = getAttModeInfo(shiftDate, attPersonId);
            // 2.2 根据考勤方式取卡
            QFilter[] qFilters = new QFilter[]{new QFilter("shiftdate", "=", shiftDate), new QFilter("attperson", "=", attPersonId)};
            getEffectiveCardInfoByAttMode(result, shiftDetails, shiftDate, qFilters, attMode);
        }
        return result;
    }

    /**
     * 根据考勤档案ID及日期,获取班次,打卡等信息
     */
    public Map<Long, Map<Date, Map<String, Object>>> getSignCardDetailByAttFileBoIds(Map<Long, Map<String, Date>> req) {
        // The outer key is the attendance file boid from the request. Each inner map has the same
        // per-date layout as getShiftAndSignCardDetail.
        Map<Long, Map<Date, Map<String, Object>>> result = new HashMap<>(4);

        // 获取所有日期
        List<Date> startDateList = new ArrayList<>(2);
        List<Date> endDateList = new ArrayList<>(2);
        List<Long> attFileBoIds = new ArrayList<>(req.size());
        for (Map.Entry<Long, Map<String, Date>> entry : req.entrySet()) {
            // A missing date is answered here, before the dates are sorted.
            if (null == entry.getValue().get("startdate") || null == entry.getValue().get("enddate")) {
                LOG.warn("getSignCardDetailByAttFileBoIds, date is empty");
                return null;
            }
            startDateList.add(entry.getValue().get("startdate"));
            endDateList.add(entry.getValue().get("enddate"));
            attFileBoIds.add(entry.getKey());
        }

        // Sorting lets one duty-shift query cover every requested range, from the earliest start
        // to the latest end. For example, ranges of days 3–5 and 1–2 give a single fetch for days
        // 1–5, which is then reused for each file.
        Comparator<Date> comparator = Date::compareTo;
        startDateList.sort(comparator);
        endDateList.sort(comparator);
        // 获取所有档案，所有班次
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, startDateList.get(0), endDateList.get(endDateList.size() - 1));

        for (Map.Entry<Long, Map<String, Date>> entry : req.entrySet()) {
            long attFileBoId = entry.getKey();
            Date startDate = entry.getValue().get("startdate");
            Date endDate = entry.getValue().get("enddate");

            Map<Date, Map<String, Object>> singleResult = new HashMap<>(4);
            // 1.取班次
            Map<Date, List<ShiftDetail>> shiftDetailMap = getShiftInfoByAttFileBoId(dutyShifts, attFileBoId, startDate, endDate, singleResult);
            // A file with no shift in its range still gets an entry, holding the per-date messages
            // written by getShiftInfoByAttFileBoId.
            if (MapUtils.isEmpty(shiftDetailMap)) {
                result.put(attFileBoId, singleResult);
                continue;
            }

            for (Map.Entry<Date, List<ShiftDetail>> shiftEntry : shiftDetailMap.entrySet()) {
                Date shiftDate = shiftEntry.getKey();
                List<ShiftDetail> shiftDetails = shiftEntry.getValue();
                // 2、取卡
                // 2.1 取考勤档案考勤方式
                String attMode = getAttModeInfoByAttFileBoId(shiftDate, attFileBoId);
                // 2.2 根据考勤方式取卡
                QFilter[] qFilters = new QFilter[]{new QFilter("shiftdate", "=", shiftDate), new QFilter("attfile.boid", "=", attFileBoId)};
                getEffectiveCardInfoByAttMode(singleResult, shiftDetails, shiftDate, qFilters, attMode);
            }
            result.put(attFileBoId, singleResult);
        }

        return result;
    }

    /**
     * Writes the "type" key for the date and, depending on mode, a "sign" value: one formatted
     * timestamp in one-punch mode, a list of per-segment maps in multi-punch mode, nothing in
     * no-punch mode. The date's map must already exist in result; the shift step creates it for
     * every date that has shift details. An unknown mode code leaves the map unchanged.
     */
    private void getEffectiveCardInfoByAttMode(Map<Date, Map<String, Object>> result, List<ShiftDetail> shiftDetails, Date shiftDate, QFilter[] qFilters, String attMode) {
        if (null == shiftDetails || HRStringUtils.isEmpty(attMode)) {
            return;
        }

        Map<String, Object> data = result.get(shiftDate);
        if (AttModeEnum.NO_CARD.getCode().equals(attMode)) {
            data.put("type", AttModeEnum.NO_CARD.getCode());
        } else if (AttModeEnum.ONES_CARD.getCode().equals(attMode)) {
            // 一次打卡模式
            data.put("type", AttModeEnum.ONES_CARD.getCode());
            // 查找一次打卡记录表生效打卡
            HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
            // When no once-punch record exists for the person and date, only "type" is reported
            // and the "sign" key is absent.
            DynamicObject onceCard = onceCardHelper.queryOne("oncepoint,device.address,presetbiz1,presetbiz2", qFilters);
            if (!HRObjectUtils.isEmpty(onceCard)) {
                Date oncePoint = onceCard.getDate("oncepoint");
                data.put("sign", WTCDateUtils.date2Str(oncePoint, "yyyy-MM-dd HH:mm:ss"));
                data.put("signaddress", onceCard.getString("device.address"));
                data.put("presetbiz1", onceCard.getString("presetbiz1"));
                data.put("presetbiz2", onceCard.getString("presetbiz2"));
            }
        } else if (AttModeEnum.MANY_CARD.getCode().equals(attMode)) {
            data.put("type", AttModeEnum.MANY_CARD.getCode());
            // 查找多次打卡记录表生效打卡
            getMultiCardInfo(shiftDetails, data, qFilters, shiftDate);
        }
    }

    /**
     * Loads the day's multi-punch record and turns its entries into a list stored under "sign".
     * Nothing is written when there is no record or no entries, so callers must read a missing
     * "sign" key as "no punch data", not as an empty list.
     */
    private void getMultiCardInfo(List<ShiftDetail> shiftDetails, Map<String, Object> data, QFilter[] qFilters, Date shiftDate) {
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        // loadDynamicObject loads the whole record, including the entryentity rows read below.
        DynamicObject multiCard = multiCardHelper.loadDynamicObject(qFilters);
        if (HRObjectUtils.isEmpty(multiCard)) {
            return;
        }

        DynamicObjectCollection multiEntry = multiCard.getDynamicObjectCollection("entryentity");

        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }

        // "offshift" is the string "true" or "false" written by the shift step.
        // Boolean.parseBoolean treats a missing value as false, which routes to the scheduled
        // path.
        String offShiftStr = (String) data.get("offshift");
        List<Map<String, String>> signCardList = new ArrayList<>(shiftDetails.size());
        if (Boolean.parseBoolean(offShiftStr)) {
            // 非排班日处理
            getMultiCardForOffShift(multiEntry, signCardList);
        } else {
            for (ShiftDetail detail : shiftDetails) {
                // The check date must be set before fillStartWork and fillEndWork read the
                // absolute start and end, because those are computed relative to it.
                detail.setCheckDate(shiftDate);
                Map<String, String> signCard = new HashMap<>(16);
                // 上班打卡
                signCard.put("needsignon", String.valueOf(detail.isWorkTimeStart()));
                if (detail.isWorkTimeStart()) {
                    fillStartWork(signCard, detail, multiEntry);
                }
                // 下班打卡
                signCard.put("needsignoff", String.valueOf(detail.isWorkTimeEnd()));
                if (detail.isWorkTimeEnd()) {
                    fillEndWork(signCard, detail, multiEntry);
                }

                signCardList.add(signCard);
            }
        }
        data.put("sign", signCardList);
    }

    /**
     * On an unscheduled day there are no shift segments to match, so the first entry is reported
     * as the sign-on and the last as the sign-off. With a single entry, both maps are built from
     * the same row, giving two list elements. Each map carries only its own on or off keys plus
     * the preset business fields.
     */
    private void getMultiCardForOffShift(DynamicObjectCollection multiEntry, List<Map<String, String>> signCardList) {
        DynamicObject start = multiEntry.get(0);
        if (!HRObjectUtils.isEmpty(start)) {
            Map<String, String> signCard = new HashMap<>(16);
            signCard.put("hassignedon", String.valueOf(null != start.getDate("effectivepoint")));
            signCard.put("signon", null == start.getDate("effectivepoint") ? "" : WTCDateUtils.date2Str(start.getDate("effectivepoint"), "yyyy-MM-dd HH:mm:ss"));
            signCard.put("signonaddress", start.getString("device.address"));
            signCard.put("presetbiz1", start.getString("presetbiz1"));
            signCard.put("presetbiz2", start.getString("presetbiz2"));
            signCardList.add(signCard);
        }
        DynamicObject end = multiEntry.get(multiEntry.size() - 1);
        if (!HRObjectUtils.isEmpty(end)) {
            Map<String, String> signCard = new HashMap<>(16);
            signCard.put("hassignedoff", String.valueOf(null != end.getDate("effectivepoint")));
            signCard.put("signoff", null == end.getDate("effectivepoint") ? "" : WTCDateUtils.date2Str(end.getDate("effectivepoint"), "yyyy-MM-dd HH:mm:ss"));
            signCard.put("signoffaddress", end.getString("device.address"));
            signCard.put("presetbiz1", end.getString("presetbiz1"));
            signCard.put("presetbiz2", end.getString("presetbiz2"));
            signCardList.add(signCard);
        }
    }

    /**
     * Finds the entry whose mustpoint equals the segment's absolute end to the millisecond, and
     * copies its effective point, device address and preset fields. Only the first match is used.
     * When nothing matches, only needsignoff stays in the map. For example, a segment ending at
     * 18:00 on the check date matches an entry whose mustpoint is that same instant, whatever its
     * effective point is.
     */
    private void fillEndWork(Map<String, String> signCard, ShiftDetail detail, DynamicObjectCollection multiEntry) {
        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }

        Date mustSignPoint = detail.getAbsoluteShiftEndDate();
        for (DynamicObject entry : multiEntry) {
            if (null == entry) {
                continue;
            }
            Date must = entry.getDate("mustpoint");
            if (null != must && null != mustSignPoint && must.compareTo(mustSignPoint) == 0) {
                signCard.put("mustsignpoint", WTCDateUtils.date2Str(mustSignPoint, "yyyy-MM-dd HH:mm:ss"));
                Date effectivePoint = entry.getDate("effectivepoint");
                signCard.put("hassignedoff", String.valueOf(null != effectivePoint));
                // An empty string rather than null marks a missing effective point, and
                // hassignedoff states the same fact as a boolean string.
                signCard.put("signoff", null == effectivePoint ? "" : WTCDateUtils.date2Str(effectivePoint, "yyyy-MM-dd HH:mm:ss"));
                signCard.put("signoffaddress", entry.getString("device.address"));
                signCard.put("presetbiz1", entry.getString("presetbiz1"));
                signCard.put("presetbiz2", entry.getString("presetbiz2"));
                break;
            }
        }
    }

    /**
     * Mirror of fillEndWork for the segment start: the must-sign point is the absolute shift start
     * and the values go to the signon keys. Both methods write presetbiz1 and presetbiz2 into the
     * same map. When a segment needs both punches, fillEndWork runs second, so the end entry's
     * values overwrite the start entry's.
     */
    private void fillStartWork(Map<String, String> signCard, ShiftDetail detail, DynamicObjectCollection multiEntry) {
        if (CollectionUtils.isEmpty(multiEntry)) {
            return;
        }

        Date mustSignPoint = detail.getAbsoluteShiftStartDate();
        for (DynamicObject entry : multiEntry) {
            if (null == entry) {
                continue;
            }
            Date must = entry.getDate("mustpoint");
            if (null != must && null != mustSignPoint && must.compareTo(mustSignPoint) == 0) {
                Date effectivePoint = entry.getDate("effectivepoint");
                signCard.put("mustsignpoint", WTCDateUtils.date2Str(mustSignPoint, "yyyy-MM-dd HH:mm:ss"));
                signCard.put("hassignedon", String.valueOf(null != effectivePoint));
                signCard.put("signon", null == effectivePoint ? "" : WTCDateUtils.date2Str(effectivePoint, "yyyy-MM-dd HH:mm:ss"));
                signCard.put("signonaddress", entry.getString("device.address"));
                signCard.put("presetbiz1", entry.getString("presetbiz1"));
                signCard.put("presetbiz2", entry.getString("presetbiz2"));
                break;
            }
        }
    }

    /**
     * Looks up the person's attendance file on the shift date without data permission checks, then
     * that file's mode schedule, and returns the mode code whose effective range contains the
     * date. It returns null when there is no file, no schedule or no covering range, and the
     * caller then skips punch data for that date.
     */
    private String getAttModeInfo(Date shiftDate, Long attPersonId) {
        String attMode = null;

        AttFileQueryParam param = new AttFileQueryParam(shiftDate, shiftDate);
        // 屏蔽数据权限
        param.setProperties(AttFileQueryParam.baseProperties);
        param.setAttPersonId(attPersonId);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        if (CollectionUtils.isEmpty(attFiles)) {
            LOG.info("getSignCardDetail, personId:{}, date:{},未找到考勤档案信息", attPersonId, shiftDate);
            return null;
        }
        // When several files are returned for the date, only the first one is used.
        long attFileBoId = attFiles.get(0).getLong("boid");

        List<Long> attFileBoIds = new ArrayList<>(1);
        attFileBoIds.add(attFileBoId);
        // 根据人员ID及日期找到考勤方式
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.MODE, modeParam);
        if (attModeMap == null) {
            LOG.warn("getSignCardDetail, personId:{}, date:{},未找到考勤方式", attPersonId, shiftDate);
            return null;
        }
        List<DynamicObject> modeEntry = attModeMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(modeEntry)) {
            LOG.warn("getSignCardDetail, personId:{}, date:{},未找到考勤方式", attPersonId, shiftDate);
            return null;
        }
        // The range test is inclusive at both ends: a row with bsed on or before the date and
        // bsled on or after it matches. Rows with a null bound never match, and the first matching
        // row wins.
        for (DynamicObject mode : modeEntry) {
            if (mode.getDate("bsed") != null && mode.getDate("bsed").compareTo(shiftDate) <= 0
                    && mode.getDate("bsled") != null && mode.getDate("bsled").compareTo(shiftDate) >= 0) {
                attMode = mode.getString(AttFileScheduleEnum.MODE.getKey());
                break;
            }
        }
        return attMode;
    }

    /**
     * Same mode lookup as getAttModeInfo, but it starts from a known file boid, so no attendance
     * file query is needed.
     */
    private String getAttModeInfoByAttFileBoId(Date shiftDate, Long attFileBoId) {
        String attMode = null;

        List<Long> attFileBoIds = new ArrayList<>(1);
        attFileBoIds.add(attFileBoId);
        // 根据考勤档案ID及日期找到考勤方式
        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(new HashSet<>(attFileBoIds));
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.MODE, modeParam);
        if (attModeMap == null) {
            LOG.warn("getSignCardDetail, attFileBoId:{}, date:{},未找到考勤方式", attFileBoId, shiftDate);
            return null;
        }
        List<DynamicObject> modeEntry = attModeMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(modeEntry)) {
            LOG.warn("getSignCardDetail, attFileBoId:{}, date:{},未找到考勤方式", attFileBoId, shiftDate);
            return null;
        }
        for (DynamicObject mode : modeEntry) {
            if (mode.getDate("bsed") != null && mode.getDate("bsed").compareTo(shiftDate) <= 0
                    && mode.getDate("bsled") != null && mode.getDate("bsled").compareTo(shiftDate) >= 0) {
                attMode = mode.getString(AttFileScheduleEnum.MODE.getKey());
                break;
            }
        }
        return attMode;
    }

    /**
     * For every day from startDate to endDate, takes the first of the person's files that has a
     * shift that day and records its segments. Two early exits put a single message under
     * startDate and return an empty map: no file was found, or the shift response has no shift
     * detail map. Later days without a shift each get a "shift scheduling is not set" message.
     */
    private Map<Date, List<ShiftDetail>> getShiftInfo(Long attPersonId, Date startDate, Date endDate, Map<Date, Map<String, Object>> result) {
        Map<Date, List<ShiftDetail>> shiftDetailMap = new HashMap<>(8);
        AttFileQueryParam param = new AttFileQueryParam(startDate, endDate);
        param.setProperties("boid");
        param.setAttPersonId(attPersonId);
        // 屏蔽考勤权限
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        Map<String, Object> message = new HashMap<>(16);
        if (null == attFiles || CollectionUtils.isEmpty(attFiles)) {
            LOG.info("getSignCardDetail, personId:{}, startDate:{}, endDate:{},未找到档案信息", attPersonId, startDate, endDate);
            message.put("message", "attfilebase is not found");
            result.put(startDate, message);
            return Collections.emptyMap();
        }
        // A person can hold several file boids across the range, so all of them go into one
        // duty-shift query.
        List<Long> attFileBoIds = attFiles.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());

        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(attFileBoIds, startDate, endDate);
        if (null == dutyShifts.getShiftDetailMap()) {
            message.put("message", "shift id is not set");
            result.put(startDate, message);
            LOG.info("getSignCardDetail, personId:{}, startDate:{}, endDate:{},未找到班次信息", attPersonId, startDate, endDate);
            return Collections.emptyMap();
        }
        // Every calendar day of the inclusive range is visited, so a day without a shift still
        // gets a message entry.
        List<Date> allDates = WTCDateUtils.getDays(startDate, endDate);
        for (Date date : allDates) {
            boolean haveShift = false;
            Map<String, Object> data = new HashMap<>(16);
            for (Long attFileBoId : attFileBoIds) {
                Optional<Shift> shiftOptional = dutyShifts.getCurrShiftHis(attFileBoId, date);
                if (!shiftOptional.isPresent()) {
                    continue;
                }
                Shift shift = shiftOptional.get();
                data.put("attfileboid", attFileBoId);
                // offshift is "true" only when isOff and getOffNonPlan are both true. A day with
                // isOff alone is still matched segment by segment.
                data.put("offshift", shift.isOff() && shift.getOffNonPlan() ? "true" : "false");

                List<ShiftDetail> shiftDetails = shift.getShiftDetailList();
                // 过滤掉OutWorkType为B的班次明细
                shiftDetails = shiftDetails.stream()
                        .filter(detail -> !StringUtils.equals(detail.getOutWorkType(), "B"))
                        .collect(Collectors.toList());
                List<Map<String, String>> shiftSeqList = new ArrayList<>(shiftDetails.size());
                for (ShiftDetail detail : shiftDetails) {
                    Map<String, String> shiftSeq = new HashMap<>(4);
                    // setCheckDate anchors the detail to this day before its absolute start and
                    // end are formatted.
                    detail.setCheckDate(date);
                    shiftSeq.put("start", WTCDateUtils.date2Str(detail.getAbsoluteShiftStartDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeq.put("end", WTCDateUtils.date2Str(detail.getAbsoluteShiftEndDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeqList.add(shiftSeq);
                }
                shiftDetailMap.put(date, shiftDetails);
                data.put("shift", shiftSeqList);
                result.put(date, data);
                haveShift = true;
                // Stops at the first file with a shift, so when two files overlap on a date, the
                // earlier one in the list decides the shift.
                break;
            }

            if (!haveShift) {
                message.put("message", "shift scheduling is not set");
                result.put(date, message);
                LOG.info("getSignCardDetail, personId:{}, date:{},未找到班次信息", attPersonId, date);
            }
        }
        return shiftDetailMap;
    }

    /**
     * Single-file variant that reuses an already fetched DutyShiftResponse. Besides the fields
     * written by getShiftInfo, it records the shift id and name and, per segment, whether the
     * segment needs a start or end punch. The shared message map is written under startDate when
     * no detail map exists, and under each date that lacks a shift.
     */
    private Map<Date, List<ShiftDetail>> getShiftInfoByAttFileBoId(DutyShiftResponse dutyShifts, Long attFileBoId, Date startDate, Date endDate, Map<Date, Map<String, Object>> singleResult) {
        Map<String, Object> message = new HashMap<>(16);
        Map<Date, List<ShiftDetail>> shiftDetailMap = new HashMap<>(8);

        if (null == dutyShifts.getShiftDetailMap()) {
            message.put("message", "shift id is not set");
            singleResult.put(startDate, message);
            LOG.info("getShiftInfoByAttFileBoId, attFileBoId:{}, startDate:{}, endDate:{},未找到班次信息", attFileBoId, startDate, endDate);
            return Collections.emptyMap();
        }
        // Each day of the inclusive range gets an entry in singleResult, either shift data or a
        // message.
        List<Date> allDates = WTCDateUtils.getDays(startDate, endDate);
        for (Date date : allDates) {
            boolean haveShift = false;
            Map<String, Object> data = new HashMap<>(16);
            Optional<Shift> shiftOptional = dutyShifts.getCurrShiftHis(attFileBoId, date);
            if (shiftOptional.isPresent()) {
                LOG.info("getShiftInfoByAttFileBoId, shiftId:{}", shiftOptional.get().getId());
                Shift shift = shiftOptional.get();
                data.put("shiftid", shift.getId());
                data.put("attfileboid", attFileBoId);
                data.put("shiftname", shift.getName());
                // 非排班日,且非排班日不参与核算
                data.put("offshift", shift.isOff() && shift.getOffNonPlan() ? "true" : "false");

                List<ShiftDetail> shiftDetails = shift.getShiftDetailList();
                // 过滤掉OutWorkType为B的班次明细
                shiftDetails = shiftDetails.stream()
                        .filter(detail -> !StringUtils.equals(detail.getOutWorkType(), "B"))
                        .collect(Collectors.toList());
                List<Map<String, String>> shiftSeqList = new ArrayList<>(shiftDetails.size());
                for (ShiftDetail detail : shiftDetails) {
                    Map<String, String> shiftSeq = new HashMap<>(4);
                    detail.setCheckDate(date);
                    shiftSeq.put("start", WTCDateUtils.date2Str(detail.getAbsoluteShiftStartDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeq.put("end", WTCDateUtils.date2Str(detail.getAbsoluteShiftEndDate(), "yyyy-MM-dd HH:mm:ss"));
                    shiftSeq.put("isWorkTimeEnd", String.valueOf(detail.isWorkTimeEnd()));
                    shiftSeq.put("isWorkTimeStart", String.valueOf(detail.isWorkTimeStart()));
                    shiftSeqList.add(shiftSeq);
                }
                shiftDetailMap.put(date, shiftDetails);
                data.put("shift", shiftSeqList);
                singleResult.put(date, data);
                haveShift = true;
            }

            if (!haveShift) {
                message.put("message", "shift scheduling is not set");
                singleResult.put(date, message);
                LOG.info("getSignCardDetail, attFileBoId:{}, date:{},未找到班次信息", attFileBoId, date);
            }
        }
        return shiftDetailMap;
    }

    /**
     * 开始晚到早退计算
     *
     * @param startDate    起始日期
     * @param endDate      结束日期
     * @param attPersonIds 人员档案ID的集合
     */
    @SdkDeprecated
    public MatchTaskVo startMatch(Date startDate, Date endDate, Collection<Long> attPersonIds, Collection<Long> attFileIds,
                                  int triggerType) {
        // Runs card matching synchronously in the calling thread. triggerType 1 loads the given
        // file version ids directly, registers concurrency keys and sets manualPointTag.
        // triggerType 2 treats attFileIds as boids, takes every version of any status that
        // overlaps the task range, and sets fromAdTrigger. Any other value loads no files and
        // returns the bare task object. All lookups are loaded once into taskVo, then
        // singleAttMatch runs for each person against that shared state.
        CardMatchServiceImpl cardMatchService = new CardMatchServiceImpl();
        MatchTaskVo taskVo = new MatchTaskVo();
        taskVo.setStartDate(startDate);
        taskVo.setEndDate(endDate);
        // Dates are converted with the system default zone, so start and end become the server's
        // local calendar days.
        LocalDate localDateStart = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDateEnd = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        taskVo.setStart(localDateStart);
        taskVo.setEnd(localDateEnd);
        // The three id sets start empty and are filled from the given persons and the loaded
        // files. attFileBoIds is later replaced by the set built from the files.
        taskVo.setAttFileIds(new HashSet<>(2));
        taskVo.setAttFileBoIds(new HashSet<>(2));
        taskVo.setAttPersonIds(new HashSet<>(2));
        taskVo.getAttPersonIds().addAll(attPersonIds);

        // 取指定人的考勤档案
        List<DynamicObject> attFileList = new ArrayList<>(2);
        if (triggerType == 1) {
            // The first argument is passed as null. These ids are file version ids, not boids.
            attFileList = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(null, new ArrayList<>(attFileIds));
        } else if (triggerType == 2) {
            AttFileQueryParam queryParam = new AttFileQueryParam();
            // 筛选出生效区间与任务日期区间有交集的考勤档案
            queryParam.setqFilter(new QFilter("bsed","<=",taskVo.getEndDate()).and("bsled",">=",taskVo.getStartDate()));
            queryParam.setAuthCheck(Boolean.FALSE);
            queryParam.setSetBoIds(new HashSet<>(attFileIds));
            // 考勤档案状态不限，即无论是未生效还是生效 还是删除的
            queryParam.setAttStatus(null);
            queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
            attFileList=AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        }
        // With no files, the returned task object holds only the date range and person ids, and
        // nothing is matched.
        if (CollectionUtils.isEmpty(attFileList)) {
            return taskVo;
        }
        Set<Long> attFileBoIds = new HashSet<>(attFileList.size());
        TaskSummaryVo summary = new TaskSummaryVo();
        // 人与档案的映射
        Map<Long, List<DynamicObject>> personAttFileMap = new HashMap<>(2);
        for (DynamicObject attFile : attFileList) {
            attFileBoIds.add(attFile.getLong("boid"));
            taskVo.getAttFileIds().add(attFile.getLong("id"));
            taskVo.getAttFileBoIds().add(attFile.getLong("boid"));
            // Groups file versions by person, so a person with two versions in range ends up with
            // a list holding both.
            List<DynamicObject> personAttFiles = personAttFileMap.get(attFile.getLong("attperson_id"));
            if (CollectionUtils.isEmpty(personAttFiles)) {
                List<DynamicObject> fileList = new ArrayList<>(1);
                fileList.add(attFile);
                personAttFileMap.put(attFile.getLong("attperson_id"), fileList);
            } else {
                personAttFiles.add(attFile);
                personAttFileMap.put(attFile.getLong("attperson_id"), personAttFiles);
            }
        }
        summary.setAttFileBoIds(attFileBoIds);
        summary.setAttPersonIds(new HashSet<>(taskVo.getAttPersonIds()));
        // The person-to-files mapping is stored so the matcher can reach every version a person
        // holds in range.
        taskVo.setPersonAttFileMap(personAttFileMap);
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(attFileBoIds);
        taskVo.setAttFileBoIds(attFileBoIds);
        // 获取人员考勤方式
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.MODE, param);
        // Without a mode map, the run stops before shift, rule and punch data are loaded, and no
        // person is matched.
        if (attModeMap == null) {
            return taskVo;
        }
        taskVo.setAttModeMap(attModeMap);
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.CARD, param);
        taskVo.setAttCardMap(attCardMap);

        // 获取人员时区
        param.setLoad(Boolean.TRUE);
        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.TZ, param);
        taskVo.setTimeZoneMap(timeZoneMap);

        // 取班次时默认往前多取2天，往后多取2天。用于昨日班次跨夜的场景
        Date shiftStart = WTCDateUtils.getCustomDate(taskVo.getStartDate(), -2);
        Date shiftEnd = WTCDateUtils.getCustomDate(taskVo.getEndDate(), 2);
        LocalDate shiftStartLocal = WTCDateUtils.toLocalDate(shiftStart);
        LocalDate shiftEndLocal = WTCDateUtils.toLocalDate(shiftEnd);
        // 查班次
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(taskVo.getAttFileBoIds()), shiftStart, shiftEnd);
        taskVo.setDutyShift(dutyShifts);
        // Take-card rule configs, rules and shifts are loaded once for the widened window and
        // stored on taskVo, so no per-person query is needed for them.
        Map<Long, List<DynamicObject>> ruleConfigMap = CardMatchHelper.getAllTakeRuleConfigs(shiftStart, shiftEnd);
        taskVo.setRuleConfigMap(ruleConfigMap);
        Map<Long, List<DynamicObject>> ruleMap = CardMatchHelper.getAllTakeRules(shiftStart, shiftEnd);
        taskVo.setRuleMap(ruleMap);
        Map<Long, List<DynamicObject>> shiftMap = CardMatchHelper.getAllShifts(shiftStart, shiftEnd);
        taskVo.setShiftMap(shiftMap);
        // 查找指定人员已有的所有打卡记录
        List<SignCard> allSignCards = CardMatchHelper.getAllSignCardsByAttPersons(taskVo.getAttPersonIds(), shiftStartLocal, shiftEndLocal);
        // Punches are loaded for every requested person id and grouped by person, so
        // singleAttMatch can find a person's punches by id in taskVo.
        Map<Long, List<SignCard>> signCardMap = allSignCards.stream().collect(Collectors.groupingBy(SignCard::getAttPersonId));

        taskVo.setSignCardMap(signCardMap);
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = CardMatchHelper.getAllManualPointTag(taskVo, shiftStartLocal, shiftEndLocal);
        taskVo.setPointTagMap(pointTagMap);

        // Called once for the window start with false and once for the window end with true. Both
        // calls write into taskVo.
        CardMatchHelper.getWorkEffectivePoints(false, shiftStartLocal, taskVo.getAttPersonIds(), taskVo);
        CardMatchHelper.getWorkEffectivePoints(true, shiftEndLocal, taskVo.getAttPersonIds(), taskVo);

        taskVo.setSummary(summary);
        taskVo.setManualPointTag(1 == triggerType);
        taskVo.setFromAdTrigger(2 == triggerType);
        // 取异常申请
        CardMatchHelper.getAllVaApplyBills(taskVo);
        // 取补卡申请
        CardMatchHelper.getAllTpApplyBills(taskVo);

        // The raw map from the remote overtime service is cast unchecked. It is requested for the
        // task range only, not for the widened window.
        Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyBills = (Map) WTCServiceHelper.invokeWtcWtomBizService("IOverTimeApplyBillService", "queryDutyDateMaxAndMinTime", new Object[]{taskVo.getAttPersonIds(), taskVo.getStartDate(), taskVo.getEndDate()});
        // 取加班申请
        taskVo.setOtApplyMap(otApplyBills);
        // 非排班日扩展插件
        WTCPluginProxy<CardMatchOffShiftExtPlugin> offShiftExtInstance = WTCPluginProxyFactory.create(null, CardMatchOffShiftExtPlugin.class, "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin", null);
        // Both extension plugin proxies are created once per run and stored on taskVo for the
        // matcher.
        taskVo.setOffShiftExtWTCPluginProxy(offShiftExtInstance);

        // 班次扩展插件
        WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtInstance = WTCPluginProxyFactory.create(null, CardMatchIntersectionExtPlugin.class,
                "kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin", null);
        taskVo.setIntersectionExtPluginProxy(intersectionExtInstance);
        Set<Long> allAttFileBoIds = taskVo.getAttFileBoIds();
        // These ids only tag this run's concurrency registration and its release in the finally
        // block.
        Long taskId=DB.genGlobalLongId();
        Long subTaskId=DB.genGlobalLongId();
        Set<Long> concurrencyExcludeBoIdSet = new HashSet<>(4);
        // Only manual runs register their file boids. The helper returns the boids that conflict
        // with other running tasks.
        if (1==triggerType) {
            concurrencyExcludeBoIdSet = TaskConcurrencyCtrlHelper.getInstance().getRunningKeyList("wtpm_matchtask", new ArrayList<>(allAttFileBoIds),taskId,subTaskId);
        }
        if(WTCCollections.isNotEmpty(concurrencyExcludeBoIdSet)){
            //与其它运行任务存在并发冲突的记录，延时再处理
            Set<Long> excludeForConcurrentMatchFileBoIdSet = taskVo.getExcludeForConcurrencyMatchFileBoIdSet();
            // Conflicting boids are added to the exclusion set held on taskVo, which is passed to
            // singleAttMatch for every person.
            excludeForConcurrentMatchFileBoIdSet.addAll(concurrencyExcludeBoIdSet);
        }

        // The finally block releases the keys registered under this subtask id even when matching
        // throws.
        try {
            for (long attPersonId : attPersonIds) {
                // 迟到早退计算
                cardMatchService.singleAttMatch(attPersonId, taskVo);
            }
        } finally {
            if (1 == triggerType) {
                TaskConcurrencyCtrlHelper.getInstance().deleteBySubTaskIds("wtpm_matchtask", Collections.singletonList(subTaskId));
            }
        }

        //手工触发或补卡触发时，更新补卡额度池
        if (taskVo.isManualPointTag() || taskVo.isFromAdTrigger()) {
            // The quota pool is refreshed for the original, unwidened date range and all requested
            // persons, not only those that had files.
            SupQuotaPoolTaskService.updateAdQuotaPool(startDate,endDate,taskVo.getAttPersonIds(),false);
        }

        return taskVo;
    }

    /**
     * Shortcut for one person and one day. The file id is a version id and triggerType 1 is used,
     * so the concurrency control and quota pool update of a manual run apply.
     */
    public void startMatch(Date date, long attPersonId, long attFileId){
        List<Long> attPersonIds = Lists.newArrayList(attPersonId);
        List<Long> attFileIds = Lists.newArrayList(attFileId);
        startMatch(date,date,attPersonIds,attFileIds, 1);
    }

    /**
     * Builds task parameters from a schedule's raw parameter map. The date range comes from
     * matchDays first, then explicit startDate and endDate, then getTaskDateRange. For matchDays
     * "7", the end is today and the start is seven days earlier. Number sets are comma-separated
     * strings trimmed only at their ends, so "A, B" keeps a leading space on the second number.
     * The task type is always the schedule code.
     */
    public CardMatchTaskParam getTaskParam(Map<String, Object> scheduleParam) {
        CardMatchTaskParam taskParam = new CardMatchTaskParam();
        Object matchDays = scheduleParam.get("matchDays");
        Object attOrgNumberSet = scheduleParam.get("attOrgNumberSet");
        Object adminOrgNumberSet = scheduleParam.get("adminOrgNumberSet");
        Object empNumberSet = scheduleParam.get("empNumberSet");
        Object startDateObj = scheduleParam.get("startDate");
        Object endDateObj = scheduleParam.get("endDate");
        Date endDate;
        Date startDate;
        if (matchDays != null && !matchDays.equals("")) {
            // matchDays must be a String holding an integer; any other type or text throws.
            int days = Integer.parseInt((String) matchDays);
            endDate = WTCDateUtils.toDate(LocalDate.now());
            startDate = WTCDateUtils.addDays(endDate, -days);
        } else if (startDateObj != null && endDateObj != null) {
            startDate = (Date) startDateObj;
            endDate = (Date) endDateObj;
        } else {
            Map<String, Date> dateMap = getTaskDateRange();
            startDate = dateMap.get("start");
            endDate = dateMap.get("end");
        }

        taskParam.setStartDate(startDate);
        taskParam.setEndDate(endDate);
        // Empty strings count as missing values, so no number filter is set for them.
        if (attOrgNumberSet != null && !attOrgNumberSet.equals("")) {
            String[] split = ((String) attOrgNumberSet).trim().split(",");
            taskParam.setAttOrgNumberSet(Arrays.stream(split).collect(Collectors.toSet()));
        }
        if (adminOrgNumberSet != null && !adminOrgNumberSet.equals("")) {
            String[] split = ((String) adminOrgNumberSet).trim().split(",");
            taskParam.setAdminOrgNumberSet(Arrays.stream(split).collect(Collectors.toSet()));
        }
        if (empNumberSet != null && !empNumberSet.equals("")) {
            String[] split = ((String) empNumberSet).trim().split(",");
            taskParam.setEmpNumberSet(Arrays.stream(split).collect(Collectors.toSet()));
        }
        // Because the type is always the schedule code, startMatch keeps the default attendance
        // status filter for parameters built here.
        taskParam.setTaskType(WTCSource.SCHEDULE.code);
        return taskParam;
    }


    /**
     * Daily scheduled entry point: computes the default range and dispatches a distributed match
     * over all files, with an empty description.
     */
    public void startMatchScheduledTask() {
        Map<String, Date> dateMap = getTaskDateRange();
        Date startDate = dateMap.get("start");
        Date endDate = dateMap.get("end");

        LOG.info("取卡匹配定时任务开始执行,开始日期[{}]，结束日期[{}]", startDate, endDate);
        startMatch(startDate,endDate,Collections.EMPTY_SET,WTCSource.SCHEDULE.code, "");
    }

    /**
     * 开始晚到早退计算
     *
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @param attFileIds   考勤档案ID集合
     * @param source       来源(手工、自动)
     */
    @Deprecated
    public void startMatch(Date startDate, Date endDate, Set<Long> attFileIds, String source, String desc) {
        // Adapter: the given ids are stored as boids on the task parameter, and the
        // parameter-based startMatch does the work.
        CardMatchTaskParam param = new CardMatchTaskParam();
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        param.setAttFileBoIds(attFileIds);
        param.setTaskType(source);
        param.setTaskDesc(desc);
        startMatch(param);
    }

    /**
     * 开始晚到早退计算
     *
     * @param taskParam 任务参数
     */
    public Long startMatch(CardMatchTaskParam taskParam) {
        // Creates a task record, selects attendance files, splits them into subtasks and
        // dispatches a main executor job. Matching itself runs asynchronously. The returned value
        // is the saved record's id, which is also its task field.
        LOG.info("触发取卡匹配开始,request[{}]", taskParam.toString());
        // Both bounds are truncated to the start of their day, so the file filter and the stored
        // task compare whole days.
        Date startDate = WTCDateUtils.getDayStart(taskParam.getStartDate());
        Date endDate = WTCDateUtils.getDayStart(taskParam.getEndDate());
        WTCTaskRequestStd request = new WTCTaskRequestStd();
        // The version number comes from the match result entity's code rule applied to a fresh,
        // empty object, and is stored on both the task record and the request.
        String version = CodeRuleServiceHelper.getNumber("wtpm_matchresult", BusinessDataServiceHelper.newDynamicObject("wtpm_matchresult"), null);

        // The task record is saved before any file is queried, so it exists even when no file
        // matches.
        long taskId = saveInitTask(startDate, endDate, version, taskParam.getTaskDesc(), taskParam);
        request.setTaskId(taskId);
        request.setVersion(version);
        request.setCategory("wtpm_match");
        // A creator id of 0 counts as unset and is replaced with 1.
        request.setCreatorId(taskParam.getCreatorId() == 0L ? 1L : taskParam.getCreatorId());
        request.setSource(HRStringUtils.isEmpty(taskParam.getTaskType()) ? WTCSource.SCHEDULE.code : taskParam.getTaskType());
        request.setTrial(false);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        request.setAppId("wtpm");
        LOG.info("取卡匹配,查询考勤档案开始");

        AttFileQueryParam param = new AttFileQueryParam();
        // The lower bound is one day before the start, so versions that ended the day before the
        // range are also selected. For a range starting on day 10, a version ending on day 9 is
        // picked up.
        param.setqFilter(new QFilter("bsed", "<=", endDate).and("bsled", ">=", WTCDateUtils.addDays(startDate, -1)));
        //屏蔽权限查询
        param.setAuthCheck(false);
        param.setProperties(HRAuthUtil.ATT_FILE_SHARD_TASK_PROPERTY);

        if (HRCollUtil.isNotEmpty(taskParam.getAttFileBoIds())) {
            param.setSetBoIds(taskParam.getAttFileBoIds());
        }

        // For non-scheduled runs with explicit boids, attendance status is not filtered, so
        // unusable or deleted files can be matched. Scheduled runs keep the default status filter
        // even when boids are given.
        if (!WTCSource.SCHEDULE.code.equals(taskParam.getTaskType()) && !CollectionUtils.isEmpty(taskParam.getAttFileBoIds())) {
            param.setSetBoIds(taskParam.getAttFileBoIds());
            //非定时任务方式触发取卡匹配可以针对未生效档案、删除档案进行匹配
            param.setAttStatus(null);
            //屏蔽权限查询
            param.setAuthCheck(false);
        }

        // The number filters are AND-ed onto the QFilter object returned by getqFilter, narrowing
        // the range filter in place.
        if (HRCollUtil.isNotEmpty(taskParam.getAdminOrgNumberSet())) {
            param.getqFilter().and(new QFilter("adminorg.number", "in", taskParam.getAdminOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getAttOrgNumberSet())) {
            param.getqFilter().and(new QFilter("org.number", "in", taskParam.getAttOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getEmpNumberSet())) {
            param.getqFilter().and(new QFilter("personnum", "in", taskParam.getEmpNumberSet()));
        }
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        //对考勤档案进行去重留取最新的版本
        attFiles = filterManyAttFileBoNewestVersion(attFiles);

        LOG.info("取卡匹配,查询考勤档案返回,size={}", attFiles.size());
        // HRAuthUtil turns each file into a map. The request carries this list of maps, not the
        // file objects.
        List<Map<String, Object>> detail = HRAuthUtil.getAuthFieldByAttFileDynBatch(attFiles);
        request.setDetail(detail);
        LOG.info("取卡匹配定时任务,考勤档案入参 size[{}]", detail.size());

        request.setDetail(detail);
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("number", taskId);
        paramMap.put("name", ResManager.loadKDString("取卡匹配", "SignCardService_0", "wtc-wtpm-business"));
        request.setParams(paramMap);
        request.setExtParams(taskParam.getExtParams());
        // Splits the request into subtask dispatch requests. The main executor job is built from
        // the request and these subtasks, then handed to the scheduler.
        List<WTCTaskDispatchRequest> subTaskDispatchRequestList = WTCDistributeTaskHelper.shardingSaveAndSlimReqStd(request);


        JobInfo mainTaskExecutorJobInfo = WTCDistributeTaskHelper.getMainTaskExecutorJobInfo(request, subTaskDispatchRequestList);
        ScheduleServiceHelper.dispatch(mainTaskExecutorJobInfo);
        return taskId;
    }

    /**
     * 对考勤档案版本进行过滤
     * 同一BOID存在多个版本时，仅保留生效日期最新的版本
     */
    private List<DynamicObject> filterManyAttFileBoNewestVersion(List<DynamicObject> manyBoAttFileList) {
        //记录考勤档案同BOID考勤档案的映射
        Map<Long, List<DynamicObject>> visibleAttFileBoCluster = manyBoAttFileList.stream().collect(Collectors.groupingBy(attFile -> attFile.getLong("boid")));

        // Versions are grouped by boid, each group is sorted ascending by bsed, and the last
        // element is kept. For versions of one boid starting on days 1, 15 and 8, the day-15
        // version is returned. The output order follows the grouping map, not the input order.
        List<DynamicObject> visibleAttFileBoNewestVersionList = new ArrayList<>(visibleAttFileBoCluster.size());
        //同一个boid有多个版本的时候，需要考虑获取最新的那个版本
        for (Map.Entry<Long, List<DynamicObject>> entry : visibleAttFileBoCluster.entrySet()) {
            List<DynamicObject> sameBoAttFileList = entry.getValue();
            sameBoAttFileList.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
            visibleAttFileBoNewestVersionList.add(sameBoAttFileList.get(sameBoAttFileList.size() - 1));
        }
        return visibleAttFileBoNewestVersionList;
    }

    /**
     * 获取定时任务执行时日期区间
     */
    private Map<String, Date> getTaskDateRange() {
        // The default range for scheduled runs ends yesterday. The condition compares yesterday's
        // midnight against the whole last day of yesterday's month, so it holds only when
        // yesterday was the last day of its month. In that case the range starts the day after the
        // same day two months earlier. When yesterday is the 31st and the month two back also has
        // 31 days, the run covers the previous two months completely. On all other days, start and
        // end are both yesterday.
        LocalDate now = LocalDate.now();
        LocalDate yesterday = now.minusDays(1);
        Date endDate = Date.from(yesterday.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        LocalDateTime yesterdayMin = LocalDateTime.of(yesterday.with(TemporalAdjusters.lastDayOfMonth()), LocalTime.MIN);
        LocalDateTime yesterdayMax = LocalDateTime.of(yesterday.with(TemporalAdjusters.lastDayOfMonth()), LocalTime.MAX);
        Date startDate;
        if (yesterday.atStartOfDay().compareTo(yesterdayMin) >= 0 && yesterday.atStartOfDay().compareTo(yesterdayMax) <= 0) {
            LocalDate start = yesterday.minusMonths(2).plusDays(1);
            startDate = Date.from(start.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        } else {
            startDate = endDate;
        }
        Map<String, Date> result = new HashMap<>(4);
        result.put("start", startDate);
        result.put("end", endDate);
        return result;
    }

    /**
     * Saves the initial match result record and returns its id, which is also stored as its task.
     * The org is the HR default root org, with two exceptions. A positive attendance org on the
     * parameter is used if it is in the org view list. If there is no attendance org but a
     * positive creator id, the smallest org id that the creator is permitted for and that is in
     * the view is used. A creator with all-org permission keeps the root org.
     */
    private long saveInitTask(Date startDate, Date endDate, String version, String desc, CardMatchTaskParam taskParam) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_matchresult");
        Long id = DB.genGlobalLongId();
        DynamicObject result = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtpm_matchresult"));
        result.set("id", id);
        result.set("task", id);
        long orgId = WTCOrgUnitServiceHelper.getHRDefaultRootOrgId();
        // Fetches all orgs of the view whose id is passed. This list gates both the explicit org
        // and the creator's permitted orgs.
        List<Long> allOrgList = OrgUnitServiceHelper.getAllOrgByViewId(26L, false);
        if (null != taskParam && taskParam.getAttOrgId() > 0L) {
            if (HRCollUtil.isNotEmpty(allOrgList) && allOrgList.contains(taskParam.getAttOrgId())) {
                orgId = taskParam.getAttOrgId();
            }
        } else if (null != taskParam && taskParam.getAttOrgId() == 0L && taskParam.getCreatorId() > 0L) {
            HasPermOrgResult orgResult = PermissionServiceHelper.getUserHasPermOrgs(taskParam.getCreatorId());
            if (null != orgResult && !orgResult.hasAllOrgPerm() && null != orgResult.getHasPermOrgs()) {
                List<Long> orgList = orgResult.getHasPermOrgs();
                if (HRCollUtil.isNotEmpty(orgList)) {
                    orgList = orgList.stream().filter(allOrgList::contains).collect(Collectors.toList());
                    // Ascending order makes the choice deterministic: if permitted orgs 30, 12 and
                    // 25 are all in the view, 12 is chosen.
                    orgList.sort(Comparator.comparingLong(Long::longValue));
                    if (HRCollUtil.isNotEmpty(orgList)) {
                        orgId = orgList.get(0);
                    }
                }
            }
        }
        result.set("org", orgId);
        result.set("version", version);
        result.set("startdate", startDate);
        result.set("enddate", endDate);
        // The stored creator falls back to the current request user when none is given, while the
        // dispatch request falls back to 1.
        long createId = null != taskParam && taskParam.getCreatorId() > 0L ? taskParam.getCreatorId() :
                RequestContext.get().getCurrUserId();
        result.set("creator", createId);
        result.set("createtime", new Date());
        result.set("desc", desc);
        DynamicObject resultDy = (DynamicObject) serviceHelper.saveOne(result);
        return resultDy.getLong("id");
    }


    /**
     * Counts for one day. The must-sign count is the number of requested file boids that have a
     * shift not marked off. The actual count is the size of the set of persons with any effective
     * multi-punch point, plus the size of the set of persons with a once-punch point. Must-sign is
     * counted per file boid, actual per person id.
     */
    public SignCardDailyResp getSignCardDaily(Date date, Set<Long> attFileBoIds) {
        SignCardDailyResp resp = new SignCardDailyResp();
        // Files on the date are loaded only to map the requested boids to person ids, because the
        // card tables below are filtered by person.
        AttFileQueryParam param = new AttFileQueryParam(date);
        param.setProperties("attperson.id,id");
        param.setSetBoIds(attFileBoIds);
        //不限考勤档案状态
        param.setAttStatus(null);
        param.setAuthCheck(Boolean.FALSE);
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);

        if (CollectionUtils.isEmpty(attFileList)) {
            LOG.info("getSignCardDaily, attFile not found.");
            return resp;
        }

        Set<Long> attPersonIds = attFileList.stream().map(dy -> dy.getLong("attperson.id")).collect(Collectors.toSet());
        Set<Long> mustSign = new HashSet<>(attPersonIds.size());
        Set<Long> multiActual = new HashSet<>(attPersonIds.size());
        // 查班次
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(attFileBoIds), date, date);
        for (Long attFileBoId : attFileBoIds) {
            Optional<Shift> shift = dutyShifts.getCurrShiftHis(attFileBoId, date);
            // Any shift with isOff is excluded here, whatever getOffNonPlan says, unlike the shift
            // detail paths.
            if (shift.isPresent() && !shift.get().isOff()) {
                mustSign.add(attFileBoId);
            }
        }
        // 查找多次打卡记录
        QFilter[] qFilters = new QFilter[]{new QFilter("shiftdate", "=", date), new QFilter("attperson", "in", attPersonIds)};
        HRBaseServiceHelper multiHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject[] multiResult = multiHelper.query("attperson.id,entryentity.mustpoint,entryentity.effectivepoint", qFilters);
        for (DynamicObject multi : multiResult) {
            Long attPersonId = multi.getLong("attperson.id");
            DynamicObjectCollection entries = multi.getDynamicObjectCollection("entryentity");
            // One entry with an effective point is enough to count the person, so the loop breaks
            // on the first one.
            for (DynamicObject item : entries) {
                if (null != item.getDate("effectivepoint")) {
                    multiActual.add(attPersonId);
                    break;
                }
            }
        }
        // 查找一次打卡记录
        HRBaseServiceHelper onceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] onceResult = onceHelper.query("attperson.id,oncepoint,oncerange", qFilters);
        Set<Long> onceActual = new HashSet<>(onceResult.length);
        for (DynamicObject once : onceResult) {
            Long attPersonId = once.getLong("attperson.id");
            if (null != once.getDate("oncepoint")) {
                onceActual.add(attPersonId);
            }
        }
        resp.setMustSignCount(mustSign.size());
        resp.setActualSignCount(multiActual.size() + onceActual.size());
        return resp;
    }

    /**
     * 判断是否有生效打卡记录
     */
    public Map<Long, Boolean> getStopAttendanceEffectiveCards(Map<Long, Map<String, Date>> request) {
        // Answers, for each file boid, whether any effective punch exists on a shift date within
        // that boid's own start and end dates. Both card tables are queried once over the overall
        // span of all given dates, then each boid is checked against its own range. A boid whose
        // start or end is null gets false.
        Map<Long, Boolean> result = new HashMap<>(request.size());
        List<Long> attFileBoIds = new ArrayList<>(request.size());
        List<Date> dateList = new ArrayList<>(request.size() * 2);
        for (Map.Entry<Long, Map<String, Date>> entry : request.entrySet()) {
            attFileBoIds.add(entry.getKey());
            Map<String, Date> value = entry.getValue();
            Date startDate = value.get("startdate");
            Date endDate = value.get("enddate");
            if (null != startDate) {
                dateList.add(startDate);
            }
            if (null != endDate) {
                dateList.add(endDate);
            }
        }
        // Sorting all starts and ends together gives the overall span: ranges of days 3–6 and 1–4
        // give a query window of days 1–6.
        dateList.sort((o1, o2) -> {
            if (o1.before(o2)) {
                return -1;
            } else if (o1.after(o2)) {
                return 1;
            } else {
                return 0;
            }
        });

        // 查找多次打卡记录
        QFilter[] qFilters = new QFilter[]{new QFilter("attfile.boid", "in", attFileBoIds), new QFilter("shiftdate", ">=", dateList.get(0)), new QFilter("shiftdate", "<=", dateList.get(dateList.size() - 1))};
        HRBaseServiceHelper multiHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject[] multiResult = multiHelper.query("attfile.boid,shiftdate,entryentity.effectivepoint", qFilters);
        // Rows whose boid is not greater than 1 are dropped. The rest are grouped per boid, so
        // each boid's check scans only its own records.
        Map<Long, List<DynamicObject>> multiMap = Arrays.stream(multiResult).filter(element -> element.getLong("attfile.boid") > 1).collect(Collectors.groupingBy(dy -> dy.getLong("attfile.boid")));

        // 查找一次打卡记录
        HRBaseServiceHelper onceHelper = new HRBaseServiceHelper("wtpm_oncecard");
        DynamicObject[] onceResult = onceHelper.query("attfile.boid,shiftdate,oncepoint", qFilters);
        Map<Long, List<DynamicObject>> onceMap = Arrays.stream(onceResult).filter(element -> element.getLong("attfile.boid") > 1).collect(Collectors.groupingBy(dy -> dy.getLong("attfile.boid")));
        for (Long attFileBoId : attFileBoIds) {
            Map<String, Date> dateMap = request.get(attFileBoId);
            setStopAttendanceEffectiveCard(dateMap, result, attFileBoId, multiMap, onceMap);
        }
        return result;
    }

    /**
     * Writes false first so every requested boid has an entry. It then sets true on the first
     * multi-punch entry that has an effective point and whose record's shift date lies inside the
     * inclusive range. found ends the scan and is passed on, so the once-punch check runs only when
     * no multi-punch hit was found.
     */
    private void setStopAttendanceEffectiveCard(Map<String, Date> dateMap, Map<Long, Boolean> result, Long attFileBoId, Map<Long, List<DynamicObject>> multiMap, Map<Long, List<DynamicObject>> onceMap) {
        Date startDate = dateMap.get("startdate");
        Date endDate = dateMap.get("enddate");
        // 默认无生效打卡
        result.put(attFileBoId, Boolean.FALSE);
        boolean found = false;
        List<DynamicObject> multiList = multiMap.get(attFileBoId);
        if (!CollectionUtils.isEmpty(multiList)) {
            for (DynamicObject multiCard : multiList) {
                if (found) {
                    break;
                }
                Date shiftDate = multiCard.getDate("shiftdate");
                DynamicObjectCollection collection = multiCard.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : collection) {
                    Date multiPoint = dy.getDate("effectivepoint");
                    // Bounds are compared by epoch milliseconds and are inclusive, so a shift date
                    // equal to enddate counts.
                    if (null != startDate && null != endDate && shiftDate.getTime() >= startDate.getTime() && shiftDate.getTime() <= endDate.getTime() && null != multiPoint) {
                        result.put(attFileBoId, Boolean.TRUE);
                        found = true;
                        break;
                    }
                }
            }
        }
        setStopAttendanceOnceCard(onceMap, attFileBoId, found, result, startDate, endDate);
    }

    /**
     * Once-punch fallback: sets true for the first record that has a once point on a shift date
     * within the inclusive range. Does nothing when found is already true.
     */
    private void setStopAttendanceOnceCard(Map<Long, List<DynamicObject>> onceMap, Long attFileBoId, boolean found, Map<Long, Boolean> result, Date startDate, Date endDate) {
        List<DynamicObject> onceList = onceMap.get(attFileBoId);
        if (!found && !CollectionUtils.isEmpty(onceList)) {
            for (DynamicObject onceCard : onceList) {
                Date shiftDate = onceCard.getDate("shiftdate");
                Date oncePoint = onceCard.getDate("oncepoint");
                if (null != startDate && null != endDate && shiftDate.getTime() >= startDate.getTime() && shiftDate.getTime() <= endDate.getTime() && null != oncePoint) {
                    result.put(attFileBoId, Boolean.TRUE);
                    break;
                }
            }
        }
    }

    /**
     * 自动补卡申请功能取卡匹配
     */
    @Deprecated
    public void startAutoSignApplyScheduledTask(Date startDate, Date endDate) {
        // Wraps the explicit dates as schedule parameters. Without matchDays, getTaskParam uses
        // them as the range.
        Map<String, Object> scheduleParam = new HashMap<>(2);
        scheduleParam.put("startDate",startDate);
        scheduleParam.put("endDate",endDate);
        startAutoSignApplyScheduledTaskByParam(scheduleParam);
    }

    /**
     * 自动补卡申请功能新增取卡匹配
     * 仅针对离入职生成补卡申请
     *
     */
    public void startAutoSignApplyScheduledTaskByParam(Map<String, Object> scheduleParam) {
        // Creates automatic sign cards for persons whose hire start date or last work date falls
        // in the range. The chain runs from files in range, to the selected persons, to the file
        // and plan getDyDate picks for that person's date, to the supplement rule from the plan,
        // to the shift and take-card rule on that date. Each stage that finds nothing returns
        // early without saving. File versions that already hold automatic cards are skipped, and
        // the rest are saved in one batch.
        CardMatchTaskParam taskParam = getTaskParam(scheduleParam);
        Date startDate = taskParam.getStartDate();
        Date endDate = taskParam.getEndDate();

        //获取范围内的考勤档案
        AttFileQueryParam param = new AttFileQueryParam();
        // Unlike the match task, this query keeps the default status filter and uses exactly the
        // range, with no extra day.
        param.setqFilter(new QFilter("bsed", "<=", endDate).and("bsled", ">=", startDate));
        //筛选数据，根据自定义的范围进行
        if (HRCollUtil.isNotEmpty(taskParam.getAdminOrgNumberSet())) {
            param.getqFilter().and(new QFilter("adminorg.number", "in", taskParam.getAdminOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getAttOrgNumberSet())) {
            param.getqFilter().and(new QFilter("org.number", "in", taskParam.getAttOrgNumberSet()));
        }
        if (HRCollUtil.isNotEmpty(taskParam.getEmpNumberSet())) {
            param.getqFilter().and(new QFilter("personnum", "in", taskParam.getEmpNumberSet()));
        }
        //屏蔽权限查询
        param.setAuthCheck(false);
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
        // Files are grouped by person id. Later steps pass each group to getDyDate with the
        // relevant date.
        Map<Long, List<DynamicObject>> attFileMap = attFiles.stream().collect(Collectors.groupingBy(dy -> dy.getLong("attperson.id")));
        //获取离入职人员考勤档案
        Map<String, Object> personInfoMap = getFinalPersonInfos(attFiles, startDate, endDate, attFileMap);

        //该部分为所有相关的人员信息,存储到最终的人员信息
        Set<Long> finalPersonIds = (Set<Long>) personInfoMap.get("finalPersonIds");
        // When no person's hire or last work date falls in the range, nothing further is queried.
        if (finalPersonIds.size() == 0) {
            LOG.info("AutoSignApplyTask,not found match personId");
            return;
        }

        // 获取入职、离职人员ID，以及对应档案
        Map<Long, Date> entryPersonHireStartDateMap = (Map<Long, Date>) personInfoMap.get("entryPersonHireStartDateMap");
        Map<Long, Date> quitPersonLastWorkDateMap = (Map<Long, Date>) personInfoMap.get("quitPersonLastWorkDateMap");
        Map<Long, List<DynamicObject>> entryMap = (Map<Long, List<DynamicObject>>) personInfoMap.get("entryMap");
        Map<Long, List<DynamicObject>> quitMap = (Map<Long, List<DynamicObject>>) personInfoMap.get("quitMap");
        // Holds one boid per selected person, so the mode, card, time zone and plan lookups cover
        // only those files.
        Set<Long> attFileBoIds = (Set<Long>) personInfoMap.get("attFileBoIds");

        // 关系人员档案及档案ID
        Map<Long, Long> filePersonMap = (Map<Long, Long>) personInfoMap.get("filePersonMap");

        AttFileScheduleQueryParam modeParam = new AttFileScheduleQueryParam();
        modeParam.setFileBoIdSet(attFileBoIds);
        // 获取人员考勤方式
        Map<Long, List<DynamicObject>> attModeMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.MODE, modeParam);
        Map<Long, List<DynamicObject>> attCardMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.CARD, modeParam);

        // 获取人员时区
        AttFileScheduleQueryParam timeZoneParam = new AttFileScheduleQueryParam();
        timeZoneParam.setFileBoIdSet(attFileBoIds);
        timeZoneParam.setLoad(Boolean.TRUE);

        Map<Long, List<DynamicObject>> timeZoneMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.TZ, timeZoneParam);
        //根据考勤档案中的ID去寻找当前时间段内的考勤方案的计划
        Map<Long, List<DynamicObject>> planSimpleMap = SupSignHisHelper.getAttFilePlanHis(attFileBoIds, startDate, endDate);
        //如果没有找到对应的考勤方案计划,直接退出
        if (CollectionUtils.isEmpty(planSimpleMap)) {
            LOG.info("AutoSignApplyTask,not found match sign apply plans");
            return;
        }
        Set<Long> planBoIds = new HashSet<>(planSimpleMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : planSimpleMap.entrySet()) {
            // Only the "ad.id" value of each schedule row is collected, giving the plan boids
            // whose versions are loaded next.
            entry.getValue().forEach(planScheduleDy -> planBoIds.add(planScheduleDy.getLong("ad.id")));
        }
        //根据计划去寻找有的计划历史版本
        Map<Long, List<DynamicObject>> planMap = SupSignHisHelper.getPlanHis(planBoIds, startDate, endDate);

        Set<Long> ruleBoIds = new HashSet<>(planMap.size());

        //处理入离职人员获取档案及计划，主要是为了获取对应日期下的合适的计划
        Map<Long, Tuple<Date, DynamicObject>> entryAttFileDateMap = calNeedProcessFileAndPlan(entryPersonHireStartDateMap, attFileMap, planSimpleMap, planMap);
        Map<Long, Tuple<Date, DynamicObject>> quitAttFileDateMap = calNeedProcessFileAndPlan(quitPersonLastWorkDateMap, attFileMap, planSimpleMap, planMap);

        // The entryFlag passed here later decides whether the rule's entry or exit setting is
        // applied.
        List<FilePlanRuleDto> filePlanRuleDtoList = getRuleInfo(entryAttFileDateMap,attFiles,true);
        filePlanRuleDtoList.addAll(getRuleInfo(quitAttFileDateMap,attFiles,false));

        ruleBoIds.addAll(filePlanRuleDtoList.stream().map(FilePlanRuleDto::getRuleId).collect(Collectors.toSet()));

        //查询当前时间段内所有的规则信息，并且筛选出来在当前考勤档案中符合要求的规则
        Map<Long, List<DynamicObject>> ruleMap = SupSignHisHelper.querySuppleRuleHis(ruleBoIds, startDate, endDate);
        // Without any rule versions in range, no card could be produced, so the task ends here.
        if (CollectionUtils.isEmpty(ruleMap)) {
            LOG.info("AutoSignApplyTask,not found match sign apply rules");
            return;
        }
        //获取排班
        DutyShiftResponse dutyShifts = EvaluationServiceHelper.getDutyShiftsByAttFileBoId(new ArrayList<>(attFileBoIds), startDate, endDate);
        //获取所有生效的取卡规则
        Map<Long, List<DynamicObject>> takeCardRuleMap = CardMatchHelper.getAllTakeRules(startDate, endDate);

        List<SignCard> finalList = new ArrayList<>(attFileBoIds.size());
        Map<String, Object> lookupMap = new HashMap<>(16);
        lookupMap.put("filePersonMap", filePersonMap);
        lookupMap.put("attModeMap", attModeMap);
        lookupMap.put("timeZoneMap", timeZoneMap);
        lookupMap.put("takeCardRuleMap", takeCardRuleMap);
        lookupMap.put("entryMap", entryMap);
        lookupMap.put("quitMap", quitMap);
        lookupMap.put("attFileMap", attFileMap);
        lookupMap.put("attCardMap", attCardMap);

        //获取已经生成的自动补卡数据,后续需要将数据排除掉
        Set<Long> attFileVidSet = filePlanRuleDtoList.stream().map(dto -> dto.getAttFile().getLong("id")).collect(Collectors.toSet());
        // Matches sign cards with source SOURCE_AUTO_ID on any file version about to be processed.
        // The exclusion is per file version, not per date.
        QFilter filter = new QFilter("source", "=",SOURCE_AUTO_ID)
                .and(new QFilter("attfile", "in",attFileVidSet));
        DynamicObject[] signCardList = SIGNCARD_HELPER.query("id,attfile.id", new QFilter[]{filter});
        Set<Long> alreadyAutoSignCardFileVidSet = Arrays.stream(signCardList).map(dy -> dy.getLong("attfile.id")).collect(Collectors.toSet());
        //如果当前已经存在自动补卡申请数据,那么后续计算不需要再次生成数据
        filePlanRuleDtoList.removeIf(dto -> alreadyAutoSignCardFileVidSet.contains(dto.getAttFile().getLong("id")));
        if (WTCCollections.isEmpty(filePlanRuleDtoList)) {
            LOG.info("AutoSignApplyTask,already exist auto signcard data");
            return;
        }
        for(FilePlanRuleDto dto:filePlanRuleDtoList) {
            getFinalSignCards(dto, ruleMap, dutyShifts, finalList, lookupMap);
        }
        // All cards from this run are saved together. Any earlier return leaves nothing saved.
        CardMatchHelper.batchSaveSignCards(finalList);
    }


    /**
     * Turns file-to-plan choices into file, plan and rule triples. A plan with ruletype "1" names
     * its rule directly through rule.id. Other plans go in one batch to the rule engine under the
     * AD scene; engine results without a rule are dropped, and the rule is recorded by its boid.
     */
    private List<FilePlanRuleDto> getRuleInfo(Map<Long,Tuple<Date, DynamicObject>> fileDatePlanMap, List<DynamicObject> attFiles, boolean entryFlag){
        List<FilePlanRuleDto> list = Lists.newArrayListWithCapacity(fileDatePlanMap.size());
        // For duplicate file ids, the first object seen is kept.
        Map<Long, DynamicObject> fileIdDyMap = attFiles.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (e1, e2) -> e1));

        List<PlanRuleEngineInParam> inParamList = Lists.newArrayListWithCapacity(fileDatePlanMap.size());
        for (Map.Entry<Long, Tuple<Date, DynamicObject>> entry:fileDatePlanMap.entrySet()){
            Long fileId = entry.getKey();
            DynamicObject fileDy = fileIdDyMap.get(fileId);

            Tuple<Date, DynamicObject> tuple = entry.getValue();

            Date date = tuple.getKey();
            DynamicObject plan = tuple.getValue();
            if (HRStringUtils.equalsIgnoreCase(plan.getString("ruletype"), "1")) {
                list.add(new FilePlanRuleDto(date,fileDy,plan.getLong("id"),plan.getLong("rule.id"),entryFlag));
            }else {
                PlanRuleEngineInParam inParam = new PlanRuleEngineInParam();
                inParam.setDate(date);
                inParam.setPlan(plan);
                inParam.setAttFile(fileDy);
                inParamList.add(inParam);
            }
        }
        if (WTCCollections.isNotEmpty(inParamList)) {
            List<PlanRuleEngineOutParam> outParamList = PlanRuleEngineService.getInstance().batchCallRuleEngine(PlanSceneEnum.AD, inParamList);
            outParamList.stream().filter(outParam -> null!=outParam.getRule()).forEach(outParam -> list.add(new FilePlanRuleDto(outParam.getDate(),outParam.getAttFileDy(),outParam.getPlan().getLong("id"),outParam.getRule().getLong("boid"),entryFlag)));
        }
        return list;
    }



    /**
     * For each person and date, resolves three things in order with getDyDate: the file version
     * from the person's group, the plan schedule row of that file's boid, and the plan version
     * from the plan's history. A miss at any step skips the person. The result is keyed by file
     * version id and holds the date with the chosen plan version. An empty input gives an empty
     * mutable map.
     */
    private Map<Long, Tuple<Date, DynamicObject>> calNeedProcessFileAndPlan(Map<Long, Date> entryOrQuitPersonDateMap, Map<Long, List<DynamicObject>> attFileMap, Map<Long, List<DynamicObject>> fileAndPlanScheduleSimpleMap, Map<Long, List<DynamicObject>> planMap){
        if (WTCCollections.isEmpty(entryOrQuitPersonDateMap)) {
            return Maps.newHashMap();
        }
        Map<Long,Tuple<Date,DynamicObject>> fileDatePlanMap = new HashMap<>(attFileMap.size());
        for (Map.Entry<Long,Date> entry:entryOrQuitPersonDateMap.entrySet()){
            Long personId = entry.getKey();
            Date date = entry.getValue();
            List<DynamicObject> fileList = attFileMap.get(personId);
            DynamicObject fileDy = SignCardCommonService.getDyDate(fileList, date, true);
            if (fileDy == null) {
                continue;
            }
            long fileBoId = fileDy.getLong("boid");
            List<DynamicObject> planScheduleList = fileAndPlanScheduleSimpleMap.get(fileBoId);
            DynamicObject planSchedule = SignCardCommonService.getDyDate(planScheduleList, date, false);
            if (planSchedule == null) {
                continue;
            }
            List<DynamicObject> planList = planMap.get(WTCDynamicObjectUtils.getBaseDataId(planSchedule, "ad"));
            if (WTCCollections.isEmpty(planList)) {
                continue;
            }
            DynamicObject planDy = SignCardCommonService.getDyDate(planList, date, true);
            if (planDy == null) {
                continue;
            }
            fileDatePlanMap.put(fileDy.getLong("id"),new Tuple<>(date,planDy));
        }
        return fileDatePlanMap;
    }


    /**
     * Builds the automatic sign cards for one file and date and appends them to finalList. Nothing
     * is appended when getDyDate finds no rule or mode row, or when the file has no time zone
     * rows. Shared lookups arrive through the untyped map under fixed keys, which must match the
     * ones the caller put. A hire dto uses the rule's entry setting and a leave dto its exit
     * setting, each only when that field is non-empty and the person is in the matching person
     * map.
     */
    private void getFinalSignCards(FilePlanRuleDto dto, Map<Long, List<DynamicObject>> ruleMap,
                                   DutyShiftResponse dutyShifts,
                                   List<SignCard> finalList, Map<String, Object> lookupMap) {
        DynamicObject attFile = dto.getAttFile();
        long attPersonId = WTCDynamicObjectUtils.getBaseDataId(attFile, "attperson");
        long attFileBoId = attFile.getLong("boid");
        Date date = dto.getDate();
        List<DynamicObject> ruleList = ruleMap.get(dto.getRuleId());
        // ruleMap is keyed by rule id and holds that rule's history; getDyDate picks the row used
        // for the date.
        DynamicObject rule = SignCardCommonService.getDyDate(ruleList, date, true);
        if (null == rule) {
            LOG.info("AutoSignApplyTask,not found match rule info,attFileBoId={}", attFileBoId);
            return;
        }

        Map<Long, List<DynamicObject>> attModeMap = (Map<Long, List<DynamicObject>>)lookupMap.get("attModeMap");
        List<DynamicObject> attModeDys = attModeMap.get(attFileBoId);
        DynamicObject attModeDy = SignCardCommonService.getDyDate(attModeDys, date, true);
        if (null == attModeDy) {
            LOG.info("AutoSignApplyTask,not found match attMode info,attFileBoId={}", attFileBoId);
            return;
        }
        Map<Long, List<DynamicObject>> timeZoneMap = (Map<Long, List<DynamicObject>>)lookupMap.get("timeZoneMap");
        List<DynamicObject> timeZoneDys = timeZoneMap.get(attFileBoId);
        if (CollectionUtils.isEmpty(timeZoneDys)) {
            LOG.info("AutoSignApplyTask,not found match timeZone info,attfileboid={}", attFileBoId);
            return;
        }
        Map<Long, List<DynamicObject>> takeCardRuleMap = (Map<Long, List<DynamicObject>>)lookupMap.get("takeCardRuleMap");
        // Must-sign points are computed once and shared by both branches. An empty list makes
        // processSignCard return no cards.
        List<MustSignInfoVo> shiftMustSignList = generateShiftMustSignList(dutyShifts, attFileBoId, date, attPersonId,
                takeCardRuleMap);
        String entryType = rule.getString("entextsuppleset.entrydateset");
        Map<Long, List<DynamicObject>> entryMap = (Map<Long, List<DynamicObject>>)lookupMap.get("entryMap");
        Map<Long, List<DynamicObject>> attFileMap = (Map<Long, List<DynamicObject>>)lookupMap.get("attFileMap");
        Map<Long, List<DynamicObject>> attCardMap = (Map<Long, List<DynamicObject>>)lookupMap.get("attCardMap");
        if (HRStringUtils.isNotEmpty(entryType) && dto.getEntryFlag()) {
            List<DynamicObject> list = entryMap.get(attPersonId);
            if (!CollectionUtils.isEmpty(list)) {
                String attMode = attModeDy.getString(AttFileScheduleEnum.MODE.getKey());
                List<SignCard> signCards = processSignCard(attMode, entryType, shiftMustSignList, attPersonId, date,
                        timeZoneDys);
                fillSignCards(signCards, attPersonId, attFileBoId, attFileMap, attCardMap, date);
                finalList.addAll(signCards);
            }
        }
        String quitType = rule.getString("entextsuppleset.exitdateset");
        Map<Long, List<DynamicObject>> quitMap = (Map<Long, List<DynamicObject>>)lookupMap.get("quitMap");
        if (HRStringUtils.isNotEmpty(quitType) && !dto.getEntryFlag()) {
            List<DynamicObject> list = quitMap.get(attPersonId);
            if (!CollectionUtils.isEmpty(list)) {
                String attMode = attModeDy.getString(AttFileScheduleEnum.MODE.getKey());
                List<SignCard> signCards = processSignCard(attMode, quitType, shiftMustSignList, attPersonId, date, timeZoneDys);
                fillSignCards(signCards, attPersonId, attFileBoId, attFileMap, attCardMap, date);
                finalList.addAll(signCards);
            }
        }

    }

    /**
     * 获取符合条件的人员信息
     */
    private Map<String, Object> getFinalPersonInfos(List<DynamicObject> attFiles, Date startDate, Date endDate, Map<Long, List<DynamicObject>> attFileMap) {
        // Queries attend persons among the files' people whose hire start date, or last work date,
        // lies within the inclusive range, and returns everything in an untyped map under fixed
        // keys. A person can be in both sets. For each selected person, the boid of the first file
        // in that person's group goes into attFileBoIds and filePersonMap, so a person with
        // several boids contributes only one.
        Map<String, Object> result = new HashMap<>(4);
        Set<Long> attPersonIds = attFiles.stream().map(dy -> dy.getLong("attperson.id")).collect(Collectors.toSet());
        // 获取入职人员
        QFilter qFilterEntry = new QFilter("hirestartdate", ">=", startDate).and("hirestartdate", "<=", endDate);
        DynamicObject[] entryAttPersonDys = AttendPersonServiceImpl.getInstance().batchQueryAttendPersonByPersonIds(attPersonIds, qFilterEntry);
        Set<Long> entryPersonIds = Arrays.stream(entryAttPersonDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> entryMap = Arrays.stream(entryAttPersonDys).collect(Collectors.groupingBy(dy -> dy.getLong("id")));
        // 获取离职人员
        QFilter qFilterQuit = new QFilter("lastworkdate", ">=", startDate).and("lastworkdate", "<=", endDate);
        DynamicObject[] quitAttPersonDys = AttendPersonServiceImpl.getInstance().batchQueryAttendPersonByPersonIds(attPersonIds, qFilterQuit);
        Map<Long, List<DynamicObject>> quitMap = Arrays.stream(quitAttPersonDys).collect(Collectors.groupingBy(dy -> dy.getLong("id")));
        Set<Long> quitPersonIds = Arrays.stream(quitAttPersonDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // 获取入职、离职人员档案
        Set<Long> finalPersonIds = new HashSet<>(attPersonIds.size());
        finalPersonIds.addAll(entryPersonIds);
        finalPersonIds.addAll(quitPersonIds);

        //获取人员与入职、离职日期的映射
        Map<Long, Date> entryPersonHireStartDateMap = Arrays.stream(entryAttPersonDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("hirestartdate"), (e1, e2) -> e1));
        // For duplicate person ids, the first date seen is kept.
        Map<Long, Date> quitPersonLastWorkDateMap = Arrays.stream(quitAttPersonDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("lastworkdate"), (e1, e2) -> e1));

        Set<Long> attFileBoIds = new HashSet<>(finalPersonIds.size());
        Map<Long, Long> filePersonMap = new HashMap<>(finalPersonIds.size());
        for (Long personId : finalPersonIds) {
            List<DynamicObject> list = attFileMap.get(personId);
            // Every selected person came from attFiles, so a group for them exists in attFileMap.
            attFileBoIds.add(list.get(0).getLong("boid"));
            filePersonMap.put(list.get(0).getLong("boid"), personId);
        }
        result.put("finalPersonIds", finalPersonIds);
        result.put("entryMap", entryMap);
        result.put("quitMap", quitMap);
        result.put("attFileBoIds", attFileBoIds);
        result.put("filePersonMap", filePersonMap);
        result.put("entryPersonHireStartDateMap", entryPersonHireStartDateMap);
        result.put("quitPersonLastWorkDateMap", quitPersonLastWorkDateMap);
        return result;
    }

    /**
     * 补充打卡信息
     * @param signCards 补卡记录集合
     * @param attPersonId 考勤人员ID
     * @param attFileBoId 考勤档案ID
     * @param attFileMap 考勤档案map
     * @param attCardMap 考勤卡map
     * @param startDate 开始日期
     */
    private void fillSignCards(List<SignCard> signCards, Long attPersonId, Long attFileBoId,
                               Map<Long, List<DynamicObject>> attFileMap, Map<Long, List<DynamicObject>> attCardMap,
                               Date startDate) {
        // Stamps person and boid on each card, then uses getDyDate on the file group and the card
        // schedule to set the file version id, its org and the card number. A card keeps those
        // fields unset when getDyDate returns null.
        for (SignCard signCard : signCards) {
            signCard.setAttPersonId(attPersonId);
            signCard.setAttFileBoId(attFileBoId);
            List<DynamicObject> list = attFileMap.get(attPersonId);
            DynamicObject attFileDy = SignCardCommonService.getDyDate(list, startDate, true);
            if (null != attFileDy) {
                signCard.setAttFileId(attFileDy.getLong("id"));
                signCard.setOrgId(attFileDy.getLong("org.id"));
            }
            List<DynamicObject> cards = attCardMap.get(attFileBoId);
            DynamicObject cardDy = SignCardCommonService.getDyDate(cards, startDate, true);
            if (null != cardDy) {
                signCard.setAttCard(cardDy.getString(AttFileScheduleEnum.CARD.getKey()));
            }
        }
    }

    /**
     * 处理入离职补卡
     * @param attMode 考勤方式
     * @param type 补卡模式
     * @param shiftMustSignList 必签打卡
     * @param attPersonId 人员ID
     * @param startDate 日期
     * @param timeZoneDys 时区
     */
    private List<SignCard> processSignCard(String attMode, String type, List<MustSignInfoVo> shiftMustSignList,
                                           Long attPersonId, Date startDate, List<DynamicObject> timeZoneDys) {
        if (CollectionUtils.isEmpty(shiftMustSignList)) {
            LOG.info("AutoSignApplyTask,not found shiftMustSignList,attPersonId={},date={}", attPersonId, startDate.toString());
            return Collections.emptyList();
        }
        // Picks the time zone row whose inclusive effective range contains the date. If none
        // matches, the offset stays 0 and the zone id stays null, so UTC equals local time.
        Long timeZoneId = null;
        int zoneTimeDiff = 0;
        for (DynamicObject timeZone : timeZoneDys) {
            Date start = timeZone.getDate("bsed");
            Date end = timeZone.getDate("bsled");
            int timeDiff = timeZone.getInt("tz.timedif");
            if (start != null && start.compareTo(startDate) <= 0 && end != null && end.compareTo(startDate) >= 0) {
                timeZoneId = timeZone.getLong("tz.id");
                zoneTimeDiff = timeDiff;
                break;
            }
        }
        for (MustSignInfoVo info : shiftMustSignList) {
            // Converts local sign times to UTC by subtracting the offset in hours: a 09:00 sign
            // time with an offset of 8 becomes 01:00 UTC. The vo objects are modified in place.
            info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(zoneTimeDiff));
            info.setTimeDiff(zoneTimeDiff);
            info.setTimeZoneId(timeZoneId);
        }
        return createSignCards(attMode, type, shiftMustSignList, startDate, attPersonId);
    }

    /**
     * 根据考勤方式和补卡模式创建补卡信息
     * @param attMode 考勤方式
     * @param type 入离职补卡模式
     * @param shiftMustSignList 必签打卡
     * @param startDate 日期
     * @param attPersonId 人员ID
     */
    private List<SignCard> createSignCards(String attMode, String type, List<MustSignInfoVo> shiftMustSignList,
                                           Date startDate, Long attPersonId) {
        // Mode and supplement type decide which must-sign points become cards. One-punch mode
        // gives cards only with type NONE, and then for every point. In multi-punch mode, NONE
        // keeps all points, START drops the first, END drops the last, and any other type goes to
        // createSignCardsFromMultiCard. Other modes give nothing.
        if (HRStringUtils.equalsIgnoreCase(attMode, AttModeEnum.ONES_CARD.getCode()) &&
                HRStringUtils.equalsIgnoreCase(type, SupplementModeEnum.NONE.getCode())) {
            return generateSignCards(shiftMustSignList, true, true);
        } else if (HRStringUtils.equalsIgnoreCase(attMode, AttModeEnum.MANY_CARD.getCode())) {
            if (HRStringUtils.equals(type, SupplementModeEnum.NONE.getCode())) {
                return generateSignCards(shiftMustSignList, true, true);
            } else if (HRStringUtils.equals(type, SupplementModeEnum.START.getCode())) {
                return generateSignCards(shiftMustSignList, false, true);
            } else if (HRStringUtils.equals(type, SupplementModeEnum.END.getCode())) {
                return generateSignCards(shiftMustSignList, true, false);
            } else {
                return createSignCardsFromMultiCard(startDate, attPersonId, shiftMustSignList, type);
            }
        }
        return Collections.emptyList();
    }


    /**
     * Returns cards for all points only when the type is ONCE and the person's multi-punch record
     * for the date has at least one entry with an effective point. Otherwise, including when no
     * record exists, the list is empty.
     */
    private List<SignCard> createSignCardsFromMultiCard(Date startDate, Long attPersonId, List<MustSignInfoVo> shiftMustSignList, String type) {
        // 查找多次打卡记录
        QFilter[] qFilters = new QFilter[]{new QFilter("shiftdate", "=", startDate), new QFilter("attperson", "=", attPersonId)};
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        DynamicObject multiCard = multiCardHelper.loadDynamicObject(qFilters);
        if (!HRObjectUtils.isEmpty(multiCard)) {
            DynamicObjectCollection multiEntry = multiCard.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(multiEntry)) {
                return Collections.emptyList();
            }
            for (DynamicObject dy : multiEntry) {
                if (null != dy.get("effectivepoint") && HRStringUtils.equalsIgnoreCase(type, SupplementModeEnum.ONCE.getCode())) {
                    return generateSignCards(shiftMustSignList, true, true);
                }
            }
        }
        return Collections.emptyList();
    }


    /**
     * needStart false skips index 0 and needEnd false skips the last index. With four points,
     * needStart false and needEnd true give cards for indices 1 to 3. Every card gets source
     * SOURCE_AUTO_ID and an "on" or "off" tag taken from the point.
     */
    private List<SignCard> generateSignCards(List<MustSignInfoVo> shiftMustSignList, boolean needStart,
                                             boolean needEnd) {
        List<SignCard> signCards = new ArrayList<>(shiftMustSignList.size());
        for (MustSignInfoVo vo : shiftMustSignList) {
            int index = shiftMustSignList.indexOf(vo);
            if ((needStart || index != 0) && (needEnd || index != shiftMustSignList.size() - 1)) {
                SignCard signCard = new SignCard();
                signCard.setTimeZoneId(vo.getTimeZoneId());
                signCard.setTimeDiff(vo.getTimeDiff());
                signCard.setSignPoint(vo.getAbsoluteSign());
                signCard.setSignPointUtc(vo.getAbsoluteSignUtc());
                signCard.setSource(SOURCE_AUTO_ID);
                signCard.setAccessTag(vo.getSignOn() ? "on" : "off");
                signCards.add(signCard);
            }
        }
        return signCards;
    }

    /**
     * Returns the must-sign points for the file's shift on the date. The list is empty when there
     * is no shift, when the shift has both isOff and getOffNonPlan set, or when getDyDate finds no
     * take-card rule row. Otherwise each entry of that rule becomes a TimeSeq with its segment
     * number, before and after windows and take-card settings, and CardMatchHelper combines these
     * with the shift details for the local date.
     */
    private List<MustSignInfoVo> generateShiftMustSignList(DutyShiftResponse dutyShifts, Long attFileBoId,
                                                           Date startDate, Long attPersonId,
                                                           Map<Long, List<DynamicObject>> takeCardRuleMap) {
        Optional<Shift> shiftOptional = dutyShifts.getCurrShiftHis(attFileBoId, startDate);
        boolean illegal = !shiftOptional.isPresent() || (shiftOptional.get().isOff() && shiftOptional.get().getOffNonPlan());
        if (illegal) {
            LOG.info("AutoSignApplyTask,not found shift,attPersonId={},date={}", attPersonId, startDate.toString());
            return Collections.emptyList();
        }
        // The shift's take-card rule id is the key into the map of rule histories loaded once for
        // the whole range.
        Long takeCardRuleBoId = shiftOptional.get().getTakeCardRule().getId();
        //获取当前日期可用的取卡规则
        List<DynamicObject> takeCardRules = takeCardRuleMap.get(takeCardRuleBoId);
        DynamicObject takeCardRule = SignCardCommonService.getDyDate(takeCardRules, startDate, true);
        if (null == takeCardRule) {
            LOG.info("AutoSignApplyTask,not found takeCardRule,attPersonId={},date={}", attPersonId, startDate.toString());
            return Collections.emptyList();
        }

        DynamicObjectCollection ruleEntry = takeCardRule.getDynamicObjectCollection("wtbd_tcardruleentry");
        List<TimeSeq> timeSeqList = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen((String) entry.get("stakecardsamelen"));
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen((String) entry.get("etakecardsamelen"));
            timeSeqList.add(timeSeq);
        }
        // The date becomes a LocalDate in the server's default zone before the must-sign points
        // are computed.
        LocalDate localDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        return CardMatchHelper.getShiftMustSignList(shiftOptional.get().getShiftDetailList(), timeSeqList, localDate);
    }


    /**
     * 删除生效打卡记录
     */
    public void invalidEffectiveCards(Set<Long> attFileBoIds) {
        // 批量删除多次打卡有效表记录
        HRBaseServiceHelper multiCardHelper = new HRBaseServiceHelper("wtpm_multicard");
        // The filter has no date condition, so every record of the given boids is deleted from all
        // three tables, whatever its shift date.
        QFilter filter = new QFilter("attfile.boid", "in", attFileBoIds);
        multiCardHelper.deleteByFilter(new QFilter[]{filter});
        // 批量删除有效打卡有效表记录
        HRBaseServiceHelper checkCardHelper = new HRBaseServiceHelper("wtpm_checkcard");
        checkCardHelper.deleteByFilter(new QFilter[]{filter});
        // 批量删除一次打卡有效表记录
        HRBaseServiceHelper onceCardHelper = new HRBaseServiceHelper("wtpm_oncecard");
        onceCardHelper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 删除缺卡结果
     */
    public void invalidLackCards(Set<Long> attFileBoIds) {
        // 批量删除缺卡结果表
        HRBaseServiceHelper lackCardHelper = new HRBaseServiceHelper("wtpm_lackcard");
        // Deletes every missing-card result of the given boids, with no date limit.
        QFilter filter = new QFilter("attfile.boid", "in", attFileBoIds);
        lackCardHelper.deleteByFilter(new QFilter[]{filter});
    }

}
