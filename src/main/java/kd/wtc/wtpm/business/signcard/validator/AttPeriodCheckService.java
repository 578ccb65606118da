/*
 * Works out, for each supplementary punch record still being checked, the date windows that later
 * checks use: a time window from the rule's time business point, and a count window from its count
 * business point, either for the whole rule or for the record's reason. init() runs once: it loads
 * the time and count settings, attaches them to every AdCheckVo, collects per-person dates that
 * need an attendance-period lookup and resolves them in one batch. check() then walks the records
 * and writes begin and end dates into each one. A record whose attendance period cannot be found
 * gets an AttPeriodCheck error, and the shared checkResult becomes false. Two constructor flags
 * let callers skip the time part or the count part.
 */
package kd.wtc.wtpm.business.signcard.validator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.evaluation.EvaluationServiceHelper;
import kd.wtc.wtbs.common.model.evaluation.RosterRepairAndAdvance;
import kd.wtc.wtbs.common.model.period.PeriodBillCheckResult;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.service.LimitationRangeService;
import kd.wtc.wtpm.enums.SupSignCheckErrorMsgEnum;
import kd.wtc.wtpm.enums.TimeRangeEnum;
import kd.wtc.wtpm.vo.suppleapply.AdCheckContext;
import kd.wtc.wtpm.vo.suppleapply.AdCheckVo;

/**
 * 根据时间业务点、次数业务点（含考勤期间）计算补卡校验的时间范围，无法确定考勤期间的补卡记录校验失败
 */
public class AttPeriodCheckService extends AbstractSupSignCheckService {

    /**
     * Leaves both checks enabled through the field defaults.
     */
    public AttPeriodCheckService(AdCheckContext ctx) {
        super(ctx);
    }

    /**
     * Field initializers run after super(ctx) and before the rest of this body, so these two
     * assignments replace the default true values.
     */
    public AttPeriodCheckService(AdCheckContext ctx, boolean checkTimeSet, boolean checkCountSet) {
        super(ctx);
        this.checkTimeSet = checkTimeSet;
        this.checkCountSet = checkCountSet;
    }

    /**
     * 是否校验时间业务点
     */
    private boolean checkTimeSet = true;

    /**
     * 是否校验补卡次数业务点
     */
    private boolean checkCountSet = true;

    /**
     * 人员对应的考勤期间查询结果
     */
    private PeriodBillCheckResult periodBillCheckResult = null;

    /**
     * 校验结果
     */
    private boolean checkResult = true;

    /**
     * 按考勤档案分组的工作日信息
     */
    private Map<Long, List<RosterRepairAndAdvance>> rosterInfoGroupByAttFileMap;

    @Override
    public void init() {
        // A non-null list means init already ran, so repeated calls are no-ops and do not repeat
        // the queries.
        if (remainAdCheckVoList != null) {
            return;
        }
        this.getRemainAdCheckVoList();
        // After loading, a null or empty list ends init before any setting or period query, and
        // check() then passes at once.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            return;
        }

        // 本次校验流程中，会涉及到的业务点初始化
        if (this.checkCountSet) {
            // One query loads every count set referenced in the context; each record then picks
            // its own from this array by id.
            DynamicObject[] countSetArr = SupSignHelper.queryCountSet(ctx.getCountSetIdSet());
            // 规则没有设置次数业务点时，使用按考勤期间、不限次数的默认业务点
            DynamicObject defaultCountSet = HRBaseServiceHelper.create("wtp_countset").generateEmptyDynamicObject();
            // Limit type A together with period scope means the default window is the attendance
            // period of the punch date. The count of -1 with allowabove true places no cap on the
            // number of punches. Every rule without a count set shares this one instance.
            defaultCountSet.set("limittype", "A");
            defaultCountSet.set("countsco", TimeRangeEnum.PERIOD.getCode());
            defaultCountSet.set("allowabove", true);
            defaultCountSet.set("count", -1);
            for (AdCheckVo adCheckVo : remainAdCheckVoList) {
                long countSetId = SignCardCommonService.getObjectId(adCheckVo.getAdRuleDy(), "countset");
                // An id of 0 means the rule has no count set reference, and only these records are
                // flagged as having no count limit.
                if (countSetId == 0L) {
                    adCheckVo.setCountSetDy(defaultCountSet);
                    adCheckVo.setNotSetCountLimit(true);
                } else {
                    // A linear search by id. If the id is not among the queried rows, countSetDy
                    // is left unset, and checkAttPeriod then skips both count steps for this
                    // record.
                    Optional<DynamicObject> any = Arrays.stream(countSetArr).filter(countSetDy -> countSetId == countSetDy.getLong("id")).findAny();
                    if (any.isPresent()) {
                        DynamicObject countSetDy = any.get();
                        adCheckVo.setCountSetDy(countSetDy);
                    }
                }
            }
        }
        // Must run before initNeedQueryPeriodPersonList, which reads the time sets attached here
        // to decide which persons need period lookups.
        initTimeSet();

        // 根据次数业务点、时间业务点初始化需要查询考勤期间的人员信息
        Map<Long, List<LocalDate>> needQueryPeriodPersonMap = initNeedQueryPeriodPersonList(remainAdCheckVoList);
        // When nobody needs a period lookup, periodBillCheckResult stays null. Any period-scoped
        // step then finds no period and records an error.
        if (!CollectionUtils.isEmpty(needQueryPeriodPersonMap)) {

            // 每个人，每个补卡日期 对应是哪一期
            periodBillCheckResult = LimitationRangeService.getPerAttPeriods(needQueryPeriodPersonMap);
        }
    }

    @Override
    public boolean check() {
        // A null or empty list counts as passed, so callers can run this service with nothing left
        // to check.
        if (CollectionUtils.isEmpty(remainAdCheckVoList)) {
            LOG.info("AbstractSupSignCheckService AttPeriodCheckService remainAdCheckVoList isEmpty");
            return true;
        }

        // 逆序遍历
        for (int index = remainAdCheckVoList.size() - 1; index >= 0; index--) {
            checkAttPeriod(remainAdCheckVoList.get(index));
        }
        LOG.info("AbstractSupSignCheckService AttPeriodCheckService check result:{}", this.checkResult);
        return checkResult;
    }

    /**
     * 按照业务点，计算时间业务点范围、次数业务点范围
     *
     * @param adCheckVo 补卡校验参数
     */
    private void checkAttPeriod(AdCheckVo adCheckVo) {
        // The time window is computed only while the record still passes, the time point exists
        // and time checking is enabled.
        DynamicObject timeSetDy = adCheckVo.getTimeSetDy();
        // 只有校验通过才继续
        if (adCheckVo.isCheckPass() && timeSetDy != null && this.checkTimeSet) {
            setDateRangeByTime(adCheckVo, this.periodBillCheckResult);
        }

        DynamicObject countSetDy = adCheckVo.getCountSetDy();
        // A null count set means count checking is off or the rule's count set was not found, so
        // no count window is set.
        if (countSetDy != null && this.checkCountSet) {
            // 根据业务点得到 时间范围 设置到 adCheckVo里面
            if (adCheckVo.isCheckPass()) {
                setDateRangeByCount(adCheckVo, this.periodBillCheckResult);
            }
            // 按补卡原因设置的次数范围
            if (adCheckVo.isCheckPass()) {
                setDateRangeByCountReason(adCheckVo, this.periodBillCheckResult);
            }
        }
    }

    private void setDateRangeByTime(AdCheckVo adCheckVo, PeriodBillCheckResult billCheckResult) {
        DynamicObject timeSetDy = adCheckVo.getTimeSetDy();
        boolean hasAttPeriod = true;
        String timeScope = timeSetDy.getString("timescope");
        Date nowDate = ctx.getNowDate();
        // A custom scope never depends on attendance periods, so hasAttPeriod stays true on this
        // branch.
        if (TimeRangeEnum.CUSTOM.getCode().equals(timeScope)) {
            // 日类型B按工作日计算起始时间，否则按当前日期前推的自然天计算
            String dayType = timeSetDy.getString("daytype");
            int advDaySco = timeSetDy.getInt("advdaysco");
            Date signDate = adCheckVo.getShiftBelongDate();
            Date timeRangeStart = null;
            // Day type B uses the workday lookup built in initTimeSet for this attendance file.
            // The start is set only when the matching entry shows more workdays than the advdaysco
            // setting requires. Otherwise the begin date stays null.
            if ("B".equals(dayType)) {
                List<RosterRepairAndAdvance> rosterRepairAndAdvances = rosterInfoGroupByAttFileMap.get(adCheckVo.getAttFileId());
                Optional<RosterRepairAndAdvance> first = rosterRepairAndAdvances.stream().filter(item -> item.getCompareDate().equals(signDate)).findFirst();
                if (first.isPresent()) {
                    RosterRepairAndAdvance rosterRepairAndAdvance = first.get();
                    if (rosterRepairAndAdvance.getWorkDays().intValue() > rosterRepairAndAdvance.getNeedRepairDays().intValue()) {
                        timeRangeStart = rosterRepairAndAdvance.getLatestDate();
                    }
                }
            } else {
                // For other day types the start is midnight advdaysco days before nowDate. For
                // example, advdaysco 3 gives a window from midnight three days before nowDate up
                // to nowDate itself.
                timeRangeStart = WTCDateUtils.getZeroDate(WTCDateUtils.getCustomDate(nowDate, advDaySco * -1));
            }
            adCheckVo.setTimeBeginDate(timeRangeStart);
            adCheckVo.setTimeEndDate(nowDate);
        } else {
            // 根据补卡日期，考勤期间获取考勤期间起止日期
            hasAttPeriod = setTimeLimitPerAttPeriodDate(timeScope, billCheckResult, adCheckVo);
        }
        this.checkResult &= hasAttPeriod;
        if (!hasAttPeriod) {
            // The error text carries the current date, while the count steps use the record's sign
            // date instead.
            this.setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttPeriodCheck, date2Str(nowDate));
        }
    }

    private void setDateRangeByCount(AdCheckVo adCheckVo, PeriodBillCheckResult billCheckResult) {
        DynamicObject countSetDy = adCheckVo.getCountSetDy();
        String limitType = countSetDy.getString("limittype");
        // Only limit type A is a whole-rule count window. Type B is handled per reason in
        // setDateRangeByCountReason.
        if ("A".equals(limitType)) {
            boolean hasAttPeriod = true;
            String countSco = countSetDy.getString("countsco");
            Date signDate = adCheckVo.getShiftBelongDate();
            if (TimeRangeEnum.PERIOD.getCode().equals(countSco)) {
                // 补卡日期所在的考勤期间
                Optional<Tuples.Tuple2<Date, Date>> any = Optional.empty();
                if (billCheckResult != null) {
                    Long personId = adCheckVo.getPersonId();
                    // A null person id is looked up as 0, so the record gets no period instead of
                    // failing on unboxing.
                    personId = personId == null ? 0L : personId;
                    BillAttFileService attFileService = new BillAttFileService();
                    LocalDate localDate = WTCDateUtils.toLocalDate(signDate, ctx.getZoneId());
                    // Passing the punch date as both start and end asks for the single period that
                    // contains that day.
                    Optional<Tuples.Tuple2<LocalDate, LocalDate>> periodStartAndEnd = attFileService.getPeriodStartAndEnd(periodBillCheckResult,
                            personId,
                            localDate, localDate);
                    if (periodStartAndEnd.isPresent()) {
                        any = Optional.of(new Tuples.Tuple2<>(
                                WTCDateUtils.toDate(periodStartAndEnd.get().item1, ctx.getZoneId()),
                                WTCDateUtils.toDate(periodStartAndEnd.get().item2, ctx.getZoneId())
                        ));
                    }
                }
                if (any.isPresent()) {
                    adCheckVo.setCountBeginDate(any.get().item1);
                    adCheckVo.setCountEndDate(any.get().item2);
                } else {
                    // Either the batch result is null or it holds no period for this person and
                    // date, so the record fails the attendance-period check.
                    hasAttPeriod = false;
                }
            } else {
                // A fixed scope is resolved around the punch date, not around the current date as
                // the time window is.
                Tuple<Date, Date> tuple = LimitationRangeService.getTimeScope(countSco, signDate);
                adCheckVo.setCountBeginDate(tuple.item1);
                adCheckVo.setCountEndDate(tuple.item2);
            }
            this.checkResult &= hasAttPeriod;
            setAttPeriodCheckErrorMsg(adCheckVo, hasAttPeriod);
        }
    }

    private void setDateRangeByCountReason(AdCheckVo adCheckVo, PeriodBillCheckResult billCheckResult) {
        DynamicObject countSetDy = adCheckVo.getCountSetDy();
        String limitType = countSetDy.getString("limittype");
        // Only limit type B carries per-reason count windows.
        if (!"B".equals(limitType)) {
            return;
        }
        boolean hasAttPeriod = true;
        DynamicObjectCollection reasonCountSetColl = countSetDy.getDynamicObjectCollection("entryentity");
        DynamicObject reason = adCheckVo.getReason();
        // A record without a reason leaves its dates and checkResult untouched.
        if (reason == null) {
            return;
        }
        long applyReasonId = reason.getLong("id");
        // Every entry whose reason matches the record writes the count window, so with duplicate
        // entries the last one wins. A single missing period makes hasAttPeriod false, and a later
        // entry does not reset it.
        for (DynamicObject reasonCountSet : reasonCountSetColl) {
            long reasonId = reasonCountSet.getLong("reason.id");
            if (reasonId != applyReasonId) {
                continue;
            }
            String entryCountSco = reasonCountSet.getString("enticountsco");
            Date signDate = adCheckVo.getShiftBelongDate();
            if (TimeRangeEnum.PERIOD.getCode().equals(entryCountSco)) {
                // 补卡日期所在的考勤期间
                Optional<Tuples.Tuple2<Date, Date>> any = Optional.empty();
                if (billCheckResult != null) {
                    Long personId = adCheckVo.getPersonId();
                    personId = personId == null ? 0L : personId;
                    BillAttFileService attFileService = new BillAttFileService();
                    LocalDate localDate = WTCDateUtils.toLocalDate(signDate, ctx.getZoneId());
                    Optional<Tuples.Tuple2<LocalDate, LocalDate>> periodStartAndEnd = attFileService.getPeriodStartAndEnd(periodBillCheckResult,
                            personId,
                            localDate, localDate);
                    if (periodStartAndEnd.isPresent()) {
                        any = Optional.of(new Tuples.Tuple2<>(
                                WTCDateUtils.toDate(periodStartAndEnd.get().item1, ctx.getZoneId()),
                                WTCDateUtils.toDate(periodStartAndEnd.get().item2, ctx.getZoneId())
                        ));
                    }
                }
                if (any.isPresent()) {
                    adCheckVo.setCountBeginDate(any.get().item1);
                    adCheckVo.setCountEndDate(any.get().item2);
                } else {
                    hasAttPeriod = false;
                }
            } else {
                Tuple<Date, Date> tuple = LimitationRangeService.getTimeScope(entryCountSco, signDate);
                adCheckVo.setCountBeginDate(tuple.item1);
                adCheckVo.setCountEndDate(tuple.item2);
            }
        }
        // When no entry matches the reason, no window is set and checkResult is left as it was.
        this.checkResult &= hasAttPeriod;
        setAttPeriodCheckErrorMsg(adCheckVo, hasAttPeriod);
    }

    /**
     * Called with the time set's timescope.
     */
    private boolean setTimeLimitPerAttPeriodDate(String timeScope, PeriodBillCheckResult billCheckResult, AdCheckVo adCheckVo) {
        Date now = ctx.getNowDate();
        boolean hasAttPeriod = true;
        if (TimeRangeEnum.PERIOD.getCode().equals(timeScope)) {
            // 补卡日期到当前日期所在的考勤期间
            Optional<Tuples.Tuple2<Date, Date>> any = Optional.empty();
            if (billCheckResult != null) {
                Long personId = adCheckVo.getPersonId();
                Date shiftBelongDate = adCheckVo.getShiftBelongDate();
                personId = personId == null ? 0L : personId;
                // Without a shift date no lookup is made, so the record is treated as having no
                // attendance period.
                if (shiftBelongDate != null) {
                    BillAttFileService billAttFileService = new BillAttFileService();
                    // The range runs from the punch date to today's system-zone date, so the
                    // result spans the periods from the punch up to now, not only the period of
                    // the punch.
                    Optional<Tuples.Tuple2<LocalDate, LocalDate>> periodStartAndEnd = billAttFileService.getPeriodStartAndEnd(billCheckResult, personId,
                            WTCDateUtils.toLocalDate(shiftBelongDate, ctx.getZoneId()), LocalDate.now());
                    if (periodStartAndEnd.isPresent()) {
                        Tuples.Tuple2<LocalDate, LocalDate> localDateLocalDateTuple = periodStartAndEnd.get();
                        any = Optional.of(new Tuples.Tuple2<>(
                                WTCDateUtils.toDate(localDateLocalDateTuple.item1, ctx.getZoneId()),
                                WTCDateUtils.toDate(localDateLocalDateTuple.item2, ctx.getZoneId())
                        ));
                    }
                }
            }
            if (any.isPresent()) {
                adCheckVo.setTimeBeginDate(any.get().item1);
                adCheckVo.setTimeEndDate(any.get().item2);
            } else {
                hasAttPeriod = false;
            }
        } else {
            // Non-period scopes are resolved around the context's current date.
            Tuple<Date, Date> tuple = LimitationRangeService.getTimeScope(timeScope, now);
            adCheckVo.setTimeBeginDate(tuple.item1);
            adCheckVo.setTimeEndDate(tuple.item2);
        }
        return hasAttPeriod;
    }

    private void setAttPeriodCheckErrorMsg(AdCheckVo adCheckVo, boolean hasAttPeriod) {
        if (!hasAttPeriod) {
            // The message shows getSignDate, while the period lookups above used
            // getShiftBelongDate.
            setErrorMsg(adCheckVo, SupSignCheckErrorMsgEnum.AttPeriodCheck, date2Str(adCheckVo.getSignDate()));
        }
    }

    private void initTimeSet() {
        if (this.checkTimeSet) {
            // One query loads every time set in the context; records are then matched to them by
            // id.
            List<DynamicObject> timeSetList = SupSignHelper.queryTimeSet(ctx.getTimeSetIdSet());
            Set<RosterRepairAndAdvance> rosterRepairAndAdvances = Sets.newHashSetWithExpectedSize(remainAdCheckVoList.size());
            // The workday requests use the system clock here, not ctx.getNowDate() as
            // setDateRangeByTime does.
            Date nowDate = new Date();
            for (AdCheckVo adCheckVo : remainAdCheckVoList) {
                long timeSetId = SignCardCommonService.getObjectId(adCheckVo.getAdRuleDy(), "timeset");
                // Rules without a time set are skipped, so the record keeps no time set and
                // setDateRangeByTime never runs for it.
                if (timeSetId == 0L) {
                    continue;
                }
                Optional<DynamicObject> any = timeSetList.stream().filter(timeSetDy -> timeSetId == timeSetDy.getLong("id")).findAny();
                if (any.isPresent()) {
                    DynamicObject timeSetDy = any.get();
                    adCheckVo.setTimeSetDy(timeSetDy);
                    String timeScope = timeSetDy.getString("timescope");
                    if (TimeRangeEnum.CUSTOM.getCode().equals(timeScope)) {
                        // 日类型B需要查询工作日信息
                        String dayType = timeSetDy.getString("daytype");
                        if ("B".equals(dayType)) {
                            // Each request carries the attendance file, the current time and the
                            // punch date, and advdaysco becomes the number of workdays needed.
                            // setDateRangeByTime compares that number with the workdays returned.
                            RosterRepairAndAdvance rosterRepairAndAdvance = new RosterRepairAndAdvance(
                                    adCheckVo.getAttFileId(),
                                    nowDate, adCheckVo.getShiftBelongDate());
                            rosterRepairAndAdvance.setNeedRepairDays(timeSetDy.getInt("advdaysco"));
                            rosterRepairAndAdvances.add(rosterRepairAndAdvance);
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(rosterRepairAndAdvances)) {
                // One batch call answers all requests. The results are grouped by attendance file,
                // and setDateRangeByTime looks them up by the record's getAttFileId.
                Set<RosterRepairAndAdvance> workDays = EvaluationServiceHelper.getWorkDays(rosterRepairAndAdvances);
                LOG.info("AttPeriodCheckService.EvaluationServiceHelper.getWorkDays.end，rosterRepairAndAdvances size ={},workDays size={}",
                        rosterRepairAndAdvances.size(), workDays.size());
                // The map is built only when at least one custom, day-type-B time set exists, and
                // that is the only case that reads it.
                this.rosterInfoGroupByAttFileMap = workDays.stream().collect(Collectors.groupingBy(RosterRepairAndAdvance::getAttFileBoId));
            }
        }
    }

    /**
     * 从次数业务点、时间业务点获取需要查询考勤期间的人员与日期（方便批量查询）
     *
     * @param remainAdCheckVoList 待校验的补卡记录
     * @return 人员id与需要查询考勤期间的日期
     */
    private Map<Long, List<LocalDate>> initNeedQueryPeriodPersonList(List<AdCheckVo> remainAdCheckVoList) {
        // Dates are kept per person in a list with no deduplication. A record needing both a count
        // and a time period adds its date and today twice.
        Map<Long, List<LocalDate>> needQueryPeriodPersonMap = new HashMap<>(16);
        for (AdCheckVo adCheckVo : remainAdCheckVoList) {
            // The count setting is checked first; the time setting below can add the same dates
            // again.
            initNeedQueryPeriodPersonListByCountSet(adCheckVo, needQueryPeriodPersonMap);
            DynamicObject timeSetDy = adCheckVo.getTimeSetDy();
            if (timeSetDy != null) {
                String timeScope = timeSetDy.getString("timescope");
                // Only the period time scope needs a lookup; custom and fixed scopes are computed
                // without attendance periods.
                if (TimeRangeEnum.PERIOD.getCode().equals(timeScope)) {
                    Long personId = adCheckVo.getPersonId();
                    List<LocalDate> localDates = needQueryPeriodPersonMap.computeIfAbsent(personId, k -> new ArrayList<>(10));
                    Date shiftBelongDate = adCheckVo.getShiftBelongDate();
                    if (shiftBelongDate != null) {
                        localDates.add(WTCDateUtils.toLocalDate(shiftBelongDate, ctx.getZoneId()));
                    }
                    // Today's date is always added so that the batch also covers the upper end
                    // used by setTimeLimitPerAttPeriodDate.
                    localDates.add(LocalDate.now());
                }
            }
        }
        return needQueryPeriodPersonMap;
    }

    private void initNeedQueryPeriodPersonListByCountSet(AdCheckVo adCheckVo,
                                                         Map<Long, List<LocalDate>> needQueryPeriodPerson) {
        DynamicObject countSetDy = adCheckVo.getCountSetDy();
        Long personId = adCheckVo.getPersonId();
        // Records with no attached count set add nothing for the count part.
        if (countSetDy != null) {
            String countSco = countSetDy.getString("countsco");
            // A non-period rule scope can still have per-reason entries with a period scope. Any
            // one of them triggers the lookup, whatever the record's own reason is.
            if (!TimeRangeEnum.PERIOD.getCode().equals(countSco)) {
                DynamicObjectCollection byReasonColl = countSetDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject byReasonDy : byReasonColl) {
                    String byReasonCountSco = byReasonDy.getString("enticountsco");
                    if (TimeRangeEnum.PERIOD.getCode().equals(byReasonCountSco)) {
                        List<LocalDate> localDates = needQueryPeriodPerson.computeIfAbsent(personId, k -> new ArrayList<>(10));
                        Date shiftBelongDate = adCheckVo.getShiftBelongDate();
                        if (shiftBelongDate != null) {
                            localDates.add(WTCDateUtils.toLocalDate(shiftBelongDate, ctx.getZoneId()));
                        }
                        localDates.add(LocalDate.now());
                        // One matching entry is enough, since further entries would only add the
                        // same two dates again.
                        break;
                    }
                }
                // Returning here keeps the period-scope block below from running when the rule
                // scope is not the attendance period.
                return;
            }
            // The rule scope is the attendance period, which also covers the default count set
            // from init.
            List<LocalDate> localDates = needQueryPeriodPerson.computeIfAbsent(personId, k -> new ArrayList<>(10));
            Date shiftBelongDate = adCheckVo.getShiftBelongDate();
            if (shiftBelongDate != null) {
                localDates.add(WTCDateUtils.toLocalDate(shiftBelongDate, ctx.getZoneId()));
            }
            localDates.add(LocalDate.now());
        }
    }
}
