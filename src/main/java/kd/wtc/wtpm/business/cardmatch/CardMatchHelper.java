/*
 * Static helpers of card matching. The loads fill what CardMatchServiceImpl and SignCardService
 * put on the MatchTaskVo (raw punches sorted by UTC point then source, saved effective points of the
 * padding days, take-card rules and configs, shifts, manual point tags, leave and outing bills).
 * The per-day setters fill the MatchVo (mode, card, time zone with the neighbouring days' offsets,
 * org and position fields). Must-sign points are built fresh on every call, in time order. The
 * result savers write wtpm_multicard / wtpm_oncecard / wtpm_checkcard, replacing the rows of the
 * same person and shift date, and may be called again on the same task (what was saved is
 * remembered in the task's ext map). Local time becomes UTC by subtracting the hour offset.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.sharding.std.WTCTaskCalShardingDetail;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * @Class CardMatchHelper
 * @Description 取卡匹配辅助类
 */
public class CardMatchHelper {

    private static final Log LOG = LogFactory.getLog(CardMatchHelper.class);

    /**
     * Entity of the raw punches: getAllSignCardsByAttPersons reads it and batchSaveSignCards
     * writes to it.
     */
    private static final String SIGN_CARD = "wtpd_signcard";
    /**
     * Multi-card results; read for the padding-day work points, rewritten by
     * batchSaveEffectiveCards, and updated in place by applyOffSignMap when the day's card is not
     * in the task's set.
     */
    private static final String MULTI_CARD = "wtpm_multicard";
    private static final String ONCE_CARD = "wtpm_oncecard";
    /**
     * Check-card results; saved only through batchSaveEffectiveCards, which first deletes the rows
     * of the same person and shift date.
     */
    private static final String CHECK_CARD = "wtpm_checkcard";
    /**
     * Exception detail rows, written by saveMatchExLogs and by processException.
     */
    private static final String MATCH_EX_DETAIL = "wtpm_matchexdetail";
    /** Base data read directly (history rows with boid, bsed, bsled). */
    private static final String TAKE_CARD_RULE = "wtbd_takecardrule";
    /**
     * Loaded through loadHistory like the rule and shift entities, so the versions are filtered in
     * memory, not in the query.
     */
    private static final String TAKE_CARD_CONFIG = "wtbd_takecardconfig";
    /**
     * Also the reference entity of the shift field on saved multi, once and check rows.
     */
    private static final String SHIFT = "wtbd_shift";
    /** Manual point tags: attperson, matchdate, pointtype ("start"/"end"), multipoint, multipointutc, ... */
    private static final String POINT_TAG_LOG = "wtpm_pointtaglog";
    /** Leave and outing bills: attfilebo, billstatus, entryentity (startdate, enddate, offnonplan). */
    private static final String VA_BILL = "wtabm_vaapply";
    private static final String TP_BILL = "wtabm_tpapply";
    /**
     * Category used when reporting task details; processException uses it only when the task
     * params carry no category of their own.
     */
    private static final String TASK_CATEGORY = "wtpm_match";

    /**
     * Ext-map key of the list of once-card rows that saveOnceCard builds and
     * batchSaveEffectiveCards writes.
     */
    private static final String EXT_ONCE_CARDS = "onceCardList";
    /**
     * Ext-map key of an identity map of the objects already written; batchSaveEffectiveCards and
     * saveMatchExLogs share it, so a repeated call writes only objects it has not seen.
     */
    private static final String EXT_SAVED = "savedEffectiveCards";
    /**
     * Ext-map key of the frozen days filled by retainFrozenDate.
     */
    private static final String EXT_FROZEN = "frozenDateMap";
    /**
     * Ext-map key of the plugin's extension values, read by applyMultiCardExtMap.
     */
    private static final String EXT_MULTI_CARD = "multiCardExtMap";

    // ---------------------------------------------------------------- loads

    /**
     * Valid raw punches (status not "0") of the persons, two days around the range, as SignCards
     * sorted by UTC point then source. A punch without signpointutc, timediff or zone takes the
     * time zone of its file's TZ schedule on that day.
     */
    public static List<SignCard> getAllSignCardsByAttPersons(Set<Long> attPersonIds, LocalDate start, LocalDate end) {
        // The capacity is only a hint; an empty result is returned, not null, when nothing
        // matches.
        List<SignCard> result = new ArrayList<>(16);
        // With no persons the method returns before querying, so the query never runs with an
        // empty "in" list.
        if (WTCCollections.isEmpty(attPersonIds)) {
            return result;
        }
        // The window runs from midnight two days before start to 23:59:59 two days after end. For
        // days D to E it loads D−2 00:00 through E+2 23:59:59 local time, so punches near the
        // edges that belong to neighbouring shift dates are present.
        QFilter filter = new QFilter("attperson", "in", attPersonIds)
                .and("signpoint", ">=", toDate(start.minusDays(2)))
                .and("signpoint", "<=", toDate(end.plusDays(2).atTime(23, 59, 59)));
        DynamicObject[] rows = new HRBaseServiceHelper(SIGN_CARD).loadDynamicObjectArray(filter.toArray());
        // Stays null until a punch needs the schedule fallback, so the TZ schedules are queried at
        // most once per call and only when needed.
        Map<Long, List<DynamicObject>> tzMap = null;
        for (DynamicObject row : rows) {
            // Status "0" rows and rows without a local point are dropped here and never reach the
            // result.
            if ("0".equals(row.getString("status")) || null == row.get("signpoint")) {
                continue;
            }
            SignCard card = new SignCard();
            card.setId(row.getLong("id"));
            card.setAttPersonId(row.getLong("attperson"));
            card.setAttFileId(row.getLong("attfile"));
            card.setAttFileBoId(row.getLong("attfilebo"));
            card.setOrgId(row.getLong("org"));
            card.setAttCard(row.getString("attcard"));
            card.setSignPoint(toLocal(row.get("signpoint")));
            card.setSource(row.getLong("source"));
            card.setAccessTag(row.getString("accesstag"));
            // idOrNull turns a zero reference id into null, so an empty reference reads the same
            // as no value.
            card.setDeviceId(idOrNull(row.getLong("device")));
            card.setPresetBiz1(row.getString("presetbiz1"));
            card.setPresetBiz2(row.getString("presetbiz2"));
            card.setApplyReasonId(idOrNull(row.getLong("applyreason")));
            card.setTimeZoneId(idOrNull(row.getLong("timezone")));
            // Offset in whole hours, local minus UTC. The sources are tried in order: the stored
            // UTC point, then the row's timediff, then its zone's timedif, then the file's TZ
            // schedule.
            Integer timeDiff = null;
            if (null != row.get("signpointutc")) {
                card.setSignPointUtc(toLocal(row.get("signpointutc")));
                // Derived from the two stored points and truncated to whole hours by toHours:
                // local 09:00 and UTC 01:00 give 8.
                timeDiff = (int) Duration.between(card.getSignPointUtc(), card.getSignPoint()).toHours();
            } else if (null != row.get("timediff") || null != row.get("timezone.timedif")) {
                // The row's own timediff wins over the referenced zone's timedif when both are
                // present.
                timeDiff = row.getInt(null != row.get("timediff") ? "timediff" : "timezone.timedif");
            } else {
                if (null == tzMap) {
                    tzMap = loadTimeZones(rows);
                }
                // Looks up the schedule row of the punch's file boid that is valid on the punch's
                // day; getZeroDate drops the time before rowOn compares days.
                DynamicObject tz = rowOn(tzMap.get(row.getLong("attfilebo")), WTCDateUtils.getZeroDate(row.getDate("signpoint")));
                // With no schedule row the offset is 0, so the UTC point equals the local point.
                timeDiff = null == tz ? 0 : tz.getInt("tz.timedif");
                // A zone id already on the row is kept; the schedule zone only fills an empty one.
                if (null != tz && null == card.getTimeZoneId()) {
                    card.setTimeZoneId(idOrNull(tz.getLong("tz.id")));
                }
            }
            card.setTimeDiff(timeDiff);
            // Only when no UTC point was stored; subtracting the offset gives local 09:00 with +8
            // → UTC 01:00.
            if (null == card.getSignPointUtc()) {
                card.setSignPointUtc(card.getSignPoint().minusHours(timeDiff));
            }
            result.add(card);
        }
        // List.sort is stable. Cards with equal UTC point and equal source keep their load order,
        // and a null source sorts as 0.
        result.sort(Comparator.comparing(SignCard::getSignPointUtc).thenComparing(c -> null == c.getSource() ? 0L : c.getSource()));
        return result;
    }

    /**
     * Collects the file boids of all loaded rows, not only the rows that need the fallback, so one
     * query covers the whole batch. A null answer becomes an empty map, and lookups then find no
     * row and give offset 0.
     */
    private static Map<Long, List<DynamicObject>> loadTimeZones(DynamicObject[] rows) {
        Set<Long> boIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            boIds.add(row.getLong("attfilebo"));
        }
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setFileBoIdSet(boIds);
        param.setLoad(Boolean.TRUE);
        Map<Long, List<DynamicObject>> map = AttFileScheduleServiceImpl.getInstance().queryAttFileSchedule(AttFileScheduleEnum.TZ, param);
        return null == map ? new HashMap<>(0) : map;
    }

    /**
     * Saved effective points of the padding days (false: date and date+1, true: date-1 and date),
     * first and last UTC point per person and day into the task's work start and end maps.
     */
    public static void getWorkEffectivePoints(boolean isEnd, LocalDate date, Set<Long> attPersonIds, MatchTaskVo taskVo) {
        // Empty person sets return with the task maps untouched.
        if (WTCCollections.isEmpty(attPersonIds)) {
            return;
        }
        // With isEnd false the window is the date and the next day; with isEnd true it is the
        // previous day and the date. Both bounds are inclusive shift dates.
        LocalDate from = isEnd ? date.minusDays(1) : date;
        LocalDate to = isEnd ? date : date.plusDays(1);
        QFilter filter = new QFilter("attperson", "in", attPersonIds)
                .and("shiftdate", ">=", toDate(from)).and("shiftdate", "<=", toDate(to));
        // Takes the first and last entries in stored collection order as the day's first and last
        // effective UTC points.
        for (DynamicObject row : new HRBaseServiceHelper(MULTI_CARD).loadDynamicObjectArray(filter.toArray())) {
            DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
            // A multi card with no entries adds nothing for its day.
            if (!entries.isEmpty()) {
                putWorkPoint(taskVo, row, toLocal(entries.get(0).get("multipointutc")), toLocal(entries.get(entries.size() - 1).get("multipointutc")));
            }
        }
        // Once cards are handled after multi cards, so for the same person and day a once card's
        // point overwrites what the multi card put.
        for (DynamicObject row : new HRBaseServiceHelper(ONCE_CARD).loadDynamicObjectArray(filter.toArray())) {
            // toLocal gives null when the stored point is empty; putWorkPoint then skips both
            // maps.
            LocalDateTime point = toLocal(row.get("oncepointutc"));
            putWorkPoint(taskVo, row, point, point);
        }
    }

    /**
     * Keys are person → shift date. A later put for the same day replaces the earlier one, and a
     * null point leaves that map's entry as it was.
     */
    private static void putWorkPoint(MatchTaskVo taskVo, DynamicObject row, LocalDateTime first, LocalDateTime last) {
        LocalDate shiftDate = WTCDateUtils.toLocalDate(row.getDate("shiftdate"));
        long personId = row.getLong("attperson");
        if (null != first) {
            taskVo.getWorkStartMap().computeIfAbsent(personId, k -> new HashMap<>(16)).put(shiftDate, first);
        }
        if (null != last) {
            taskVo.getWorkEndMap().computeIfAbsent(personId, k -> new HashMap<>(16)).put(shiftDate, last);
        }
    }

    /** Take-card rule versions overlapping the range, keyed by rule boid, with wtbd_tcardruleentry. */
    public static Map<Long, List<DynamicObject>> getAllTakeRules(Date start, Date end) {
        return loadHistory(TAKE_CARD_RULE, start, end);
    }

    /** Take-card config versions overlapping the range, keyed by boid, with entryentity. */
    public static Map<Long, List<DynamicObject>> getAllTakeRuleConfigs(Date start, Date end) {
        return loadHistory(TAKE_CARD_CONFIG, start, end);
    }

    /** Shift versions overlapping the range, keyed by boid. */
    public static Map<Long, List<DynamicObject>> getAllShifts(Date start, Date end) {
        return loadHistory(SHIFT, start, end);
    }

    /**
     * Loads every row of the entity with no query filter and drops the versions outside the range
     * in memory.
     */
    private static Map<Long, List<DynamicObject>> loadHistory(String entity, Date start, Date end) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0])) {
            Date bsed = (Date) row.get("bsed");
            Date bsled = (Date) row.get("bsled");
            // A version is skipped when it starts after end, or when it ends before midnight of
            // start's day; an empty bound or an empty range end disables that test. A version
            // whose bsled is midnight of start's day is kept.
            if ((null != bsed && null != end && bsed.after(end)) || (null != bsled && null != start && bsled.before(WTCDateUtils.getZeroDate(start)))) {
                continue;
            }
            // Groups versions by boid; a row whose boid is 0 forms its own group under its id.
            long key = row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id");
            // Versions keep load order and are not sorted by bsed, so rowOn-style lookups take the
            // first one that matches.
            map.computeIfAbsent(key, k -> new ArrayList<>(2)).add(row);
        }
        return map;
    }

    /** Manual point tags of the task persons: person → day → "start"/"end"; the latest log wins. */
    public static Map<Long, Map<LocalDate, Map<String, PointTagLog>>> getAllManualPointTag(MatchTaskVo taskVo, LocalDate start, LocalDate end) {
        // Empty persons give an empty map, not null.
        Map<Long, Map<LocalDate, Map<String, PointTagLog>>> result = new HashMap<>(16);
        if (WTCCollections.isEmpty(taskVo.getAttPersonIds())) {
            return result;
        }
        QFilter filter = new QFilter("attperson", "in", taskVo.getAttPersonIds())
                .and("matchdate", ">=", toDate(start)).and("matchdate", "<=", toDate(end));
        DynamicObject[] rows = new HRBaseServiceHelper(POINT_TAG_LOG).loadDynamicObjectArray(filter.toArray());
        List<DynamicObject> list = new ArrayList<>(16);
        Collections.addAll(list, rows);
        // Sorting by id ascending makes the row with the highest id the last put into each
        // person/day/type slot.
        list.sort(Comparator.comparingLong(r -> r.getLong("id")));
        for (DynamicObject row : list) {
            PointTagLog log = new PointTagLog();
            log.setMultiPoint(toLocal(row.get("multipoint")));
            log.setMultiPointUtc(toLocal(row.get("multipointutc")));
            // When only the local point is stored, the UTC point is derived by subtracting the
            // row's timediff hours.
            if (null == log.getMultiPointUtc() && null != log.getMultiPoint()) {
                log.setMultiPointUtc(log.getMultiPoint().minusHours(row.getInt("timediff")));
            }
            log.setPointTag(row.getString("pointtag"));
            log.setTimeZoneId(idOrNull(row.getLong("timezone")));
            log.setSource(idOrNull(row.getLong("source")));
            log.setDeviceId(idOrNull(row.getLong("device")));
            log.setAccessTag(row.getString("accesstag"));
            log.setApplyReasonId(idOrNull(row.getLong("applyreason")));
            // Any pointtype other than "end" (any case), including an empty one, is filed under
            // "start".
            String type = "end".equalsIgnoreCase(row.getString("pointtype")) ? "end" : "start";
            result.computeIfAbsent(row.getLong("attperson"), k -> new HashMap<>(16))
                    .computeIfAbsent(WTCDateUtils.toLocalDate(row.getDate("matchdate")), k -> new HashMap<>(2))
                    .put(type, log);
        }
        return result;
    }

    /** Audited leave bills of the task files overlapping the padded range, keyed by file boid. */
    public static void getAllVaApplyBills(MatchTaskVo taskVo) {
        // Replaces the task's leave map on each call. Each bill entry becomes one entry vo holding
        // a one-element list of its validity time.
        Map<Long, List<VaBillWithTimeVo>> map = new HashMap<>(16);
        for (DynamicObject bill : loadBills(VA_BILL, taskVo)) {
            List<VaBillEntryEntityValidVo> entries = new ArrayList<>(2);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                VaEntryValidTimeVo time = new VaEntryValidTimeVo();
                time.setStartDateTime(entry.getDate("startdate"));
                time.setEndDateTime(entry.getDate("enddate"));
                time.setOffNonPlan(entry.getBoolean("offnonplan"));
                VaBillEntryEntityValidVo entryVo = new VaBillEntryEntityValidVo();
                entryVo.setVaEntryValidTimeVoList(new ArrayList<>(Collections.singletonList(time)));
                entries.add(entryVo);
            }
            VaBillWithTimeVo vo = new VaBillWithTimeVo();
            vo.setEntryEntities(entries);
            // Grouped by the bill's file boid; several bills of one file collect in one list.
            map.computeIfAbsent(bill.getLong("attfilebo"), k -> new ArrayList<>(2)).add(vo);
        }
        taskVo.setVaBillMap(map);
    }

    /** Audited outing (行政外出) bills of the task files, keyed by file boid. */
    public static void getAllTpApplyBills(MatchTaskVo taskVo) {
        // Same shape as the leave map, built from the outing entity, and it replaces the task's
        // outing map.
        Map<Long, List<TpBillWithTimeVo>> map = new HashMap<>(16);
        for (DynamicObject bill : loadBills(TP_BILL, taskVo)) {
            List<TpBillEntryEntityValidVo> entries = new ArrayList<>(2);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                TpEntryValidTimeVo time = new TpEntryValidTimeVo();
                time.setStartDateTime(entry.getDate("startdate"));
                time.setEndDateTime(entry.getDate("enddate"));
                time.setOffNonPlan(entry.getBoolean("offnonplan"));
                TpBillEntryEntityValidVo entryVo = new TpBillEntryEntityValidVo();
                entryVo.setVaEntryValidTimeVoList(new ArrayList<>(Collections.singletonList(time)));
                entries.add(entryVo);
            }
            TpBillWithTimeVo vo = new TpBillWithTimeVo();
            vo.setEntryEntities(entries);
            map.computeIfAbsent(bill.getLong("attfilebo"), k -> new ArrayList<>(2)).add(vo);
        }
        taskVo.setTpBillMap(map);
    }

    /**
     * Shared query for both bill entities. Files without boids return an empty list without
     * querying.
     */
    private static List<DynamicObject> loadBills(String entity, MatchTaskVo taskVo) {
        if (WTCCollections.isEmpty(taskVo.getAttFileBoIds())) {
            return Collections.emptyList();
        }
        // The window starts at the start date's midnight shifted by −2 through getCustomDate, and
        // ends at the end date's last moment shifted by +2.
        Date start = WTCDateUtils.getCustomDate(WTCDateUtils.getZeroDate(taskVo.getStartDate()), -2);
        Date end = WTCDateUtils.getCustomDate(WTCDateUtils.getDayLastDate(taskVo.getEndDate()), 2);
        // Only bill status "C" is loaded. An entry overlaps when it starts at or before the window
        // end and ends at or after the window start.
        QFilter filter = new QFilter("attfilebo", "in", taskVo.getAttFileBoIds()).and("billstatus", "=", "C")
                .and("entryentity.startdate", "<=", end).and("entryentity.enddate", ">=", start);
        List<DynamicObject> bills = new ArrayList<>(16);
        Collections.addAll(bills, new HRBaseServiceHelper(entity).loadDynamicObjectArray(filter.toArray()));
        return bills;
    }

    // ---------------------------------------------------------------- per-day setters

    /** The days from start to end, both included; empty when start is after end. */
    public static List<LocalDate> getLocalDates(MatchTaskVo taskVo, Date start, Date end, long attFileId) {
        // Times are dropped by toLocalDate and both ends are included: start D and end D+2 give D,
        // D+1 and D+2.
        List<LocalDate> dates = new ArrayList<>(31);
        LocalDate last = WTCDateUtils.toLocalDate(end);
        for (LocalDate day = WTCDateUtils.toLocalDate(start); !day.isAfter(last); day = day.plusDays(1)) {
            dates.add(day);
        }
        // The file id is used only in this debug message.
        if (dates.isEmpty() && LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,file version[{}] has no day between {} and {}", attFileId, start, end);
        }
        return dates;
    }

    /** Attendance mode of the day, plus the org and position fields copied onto the results. */
    public static void setAttMode(MatchTaskVo taskVo, Date date, MatchVo matchVo) {
        // A missing mode map, a missing file list or no valid row leaves the mode as it was. The
        // org fields are set in any case.
        DynamicObject row = rowOn(null == taskVo.getAttModeMap() ? null : taskVo.getAttModeMap().get(matchVo.getAttFileBoId()), date);
        if (null != row) {
            matchVo.setAttMode(row.getString(AttFileScheduleEnum.MODE.getKey()));
        }
        setOrgFields(taskVo, matchVo);
    }

    public static void setAttCard(MatchTaskVo taskVo, Date date, MatchVo matchVo) {
        // Same lookup as the mode: the card number is left unchanged when no schedule row covers
        // the date.
        DynamicObject row = rowOn(null == taskVo.getAttCardMap() ? null : taskVo.getAttCardMap().get(matchVo.getAttFileBoId()), date);
        if (null != row) {
            matchVo.setAttCardNo(row.getString(AttFileScheduleEnum.CARD.getKey()));
        }
    }

    /** Zone and offset of the day; the neighbouring days' offsets default to the day's own. */
    public static void setTimeZone(MatchTaskVo taskVo, LocalDate date, MatchVo matchVo) {
        // Schedule rows of the file boid; the same list serves the day and both neighbours.
        List<DynamicObject> rows = null == taskVo.getTimeZoneMap() ? null : taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
        DynamicObject row = rowOn(rows, toDate(date));
        // Without a row for the day nothing is set, neither the day's zone nor the neighbours'
        // offsets.
        if (null == row) {
            return;
        }
        int timeDiff = row.getInt("tz.timedif");
        matchVo.setTimeZoneId(row.getLong("tz.id"));
        matchVo.setTimeDiff(timeDiff);
        DynamicObject pre = rowOn(rows, toDate(date.minusDays(1)));
        DynamicObject next = rowOn(rows, toDate(date.plusDays(1)));
        // A neighbour day without a row takes the day's offset: day +8 and no row for the day
        // before gives preTimeDiff 8.
        matchVo.setPreTimeDiff(null == pre ? timeDiff : pre.getInt("tz.timedif"));
        matchVo.setNextTimeDiff(null == next ? timeDiff : next.getInt("tz.timedif"));
    }

    /**
     * The affiliate org is first taken from the person's attfile row whose id matches the file;
     * the position relation below overwrites it only when the relation has one.
     */
    private static void setOrgFields(MatchTaskVo taskVo, MatchVo matchVo) {
        List<DynamicObject> files = null == taskVo.getPersonAttFileMap() ? null : taskVo.getPersonAttFileMap().get(matchVo.getAttPersonId());
        if (null != files) {
            files.stream().filter(f -> f.getLong("id") == matchVo.getAttFileId()).findFirst()
                    .ifPresent(f -> matchVo.setAffiliateAdminOrgId(idOrNull(f.getLong("affiliateadminorg.id"))));
        }
        FileEmpPosOrgRelDto rel = null == taskVo.getFileEmpPosOrgRelMap() ? null : taskVo.getFileEmpPosOrgRelMap().get(matchVo.getAttFileId());
        // Without a position relation for the file, only the affiliate org from the file rows is
        // set.
        if (null == rel) {
            return;
        }
        matchVo.setAdminOrgId(rel.getAdminOrgId());
        matchVo.setPositionId(rel.getPositionId());
        matchVo.setJobId(rel.getJobId());
        matchVo.setManagingScopeId(rel.getManagingScopeId());
        matchVo.setCompanyId(rel.getCompanyId());
        matchVo.setEmpGroupId(rel.getEmpGroupId());
        matchVo.setDependencyId(rel.getDependencyId());
        matchVo.setDependencyTypeId(rel.getDependencyTypeId());
        matchVo.setWorkplaceId(rel.getWorkplaceId());
        matchVo.setAgreedLocationId(rel.getAgreedLocationId());
        if (null != rel.getAffiliateAdminOrgId()) {
            matchVo.setAffiliateAdminOrgId(rel.getAffiliateAdminOrgId());
        }
    }

    /** Records a frozen day on the task (ext map "frozenDateMap": file boid → days). */
    @SuppressWarnings("unchecked")
    public static void retainFrozenDate(MatchVo matchVo, MatchTaskVo taskVo) {
        // Created on first use and kept in the ext map, so frozen days collect across calls; the
        // same day added twice stays once in the set.
        Map<Long, Set<LocalDate>> frozen = (Map<Long, Set<LocalDate>>) taskVo.getExtMap()
                .computeIfAbsent(EXT_FROZEN, k -> new HashMap<Long, Set<LocalDate>>(16));
        frozen.computeIfAbsent(matchVo.getAttFileBoId(), k -> new HashSet<>(4)).add(matchVo.getLocalDate());
    }

    // ---------------------------------------------------------------- must-sign points and time helpers

    /**
     * One point per work start (on) and work end (off) of the details, local time, in time order.
     * The n-th segment takes the scopes of time sequence n; without sequences the scopes are 0, and
     * a segment without its sequence gives an empty list (shift and rule do not agree).
     */
    public static List<MustSignInfoVo> getShiftMustSignList(List<ShiftDetail> details, List<TimeSeq> timeSeqList, LocalDate date) {
        // Returns a new list on every call. Callers get an empty list both for no details and for
        // a shift/rule mismatch.
        List<MustSignInfoVo> list = new ArrayList<>(4);
        if (WTCCollections.isEmpty(details)) {
            return list;
        }
        boolean noSeq = WTCCollections.isEmpty(timeSeqList);
        // Counts the work starts seen so far, giving 1-based segment numbers.
        int segment = 0;
        for (ShiftDetail detail : details) {
            if (detail.isWorkTimeStart()) {
                // Counted before the lookup, so a start detail uses its own segment: starts at
                // 09:00 and 13:00 use sequences 1 and 2.
                segment++;
            }
            // Details that are neither a start nor an end are skipped only after the counter has
            // been updated.
            if (!detail.isWorkTimeStart() && !detail.isWorkTimeEnd()) {
                continue;
            }
            // Math.max maps an end detail that comes before any start to sequence 1 instead of 0.
            TimeSeq seq = noSeq ? null : findTimeSeq(timeSeqList, Math.max(segment, 1));
            // A missing sequence discards the points already built and returns an empty list.
            if (!noSeq && null == seq) {
                return new ArrayList<>(0);
            }
            if (detail.isWorkTimeStart()) {
                // Start points use the start reference day and start seconds; a detail that is
                // both a start and an end yields two points.
                list.add(newMustSign(seq, detail, true, getAbsoluteDateTime(date, detail.getRefStartDay(), detail.getShiftStartDate())));
            }
            if (detail.isWorkTimeEnd()) {
                list.add(newMustSign(seq, detail, false, getAbsoluteDateTime(date, detail.getRefEndDay(), detail.getShiftEndDate())));
            }
        }
        // Sorting by absolute local time orders points of details that cross midnight; for
        // 09:00–12:00 and 13:00–18:00 the order is on, off, on, off.
        list.sort(Comparator.comparing(MustSignInfoVo::getAbsoluteSign));
        return list;
    }

    /**
     * Matches on the sequence number first. If none matches it falls back to position: with
     * numbers 5 and 6, segment 1 takes 5, and segment 3 gives null.
     */
    private static TimeSeq findTimeSeq(List<TimeSeq> timeSeqList, int segment) {
        for (TimeSeq seq : timeSeqList) {
            if (seq.getTimeSeq() == segment) {
                return seq;
            }
        }
        return segment <= timeSeqList.size() ? timeSeqList.get(segment - 1) : null;
    }

    /**
     * Without a sequence all four scopes are 0 and the take-card rule and same-length fields stay
     * unset.
     */
    private static MustSignInfoVo newMustSign(TimeSeq seq, ShiftDetail detail, boolean signOn, LocalDateTime absoluteSign) {
        MustSignInfoVo info = new MustSignInfoVo();
        info.setSignOn(signOn);
        info.setAbsoluteSign(absoluteSign);
        info.setShiftParPointId(detail.getShiftPeriodId());
        info.setsBeforeScope(null == seq ? 0 : seq.getStartBeforeScope());
        info.setsAfterScope(null == seq ? 0 : seq.getStartAfterScope());
        info.seteBeforeScope(null == seq ? 0 : seq.getEndBeforeScope());
        info.seteAfterScope(null == seq ? 0 : seq.getEndAfterScope());
        if (null != seq) {
            info.setsTakeCardRule(seq.getStartTakeCardRule());
            info.seteTakeCardRule(seq.getEndTakeCardRule());
            info.setsTakeCardSameLen(seq.getStartTakeCardSameLen());
            info.seteTakeCardSameLen(seq.getEndTakeCardSameLen());
        }
        return info;
    }

    /** The day moved by the reference-day code (previous −1, next +1), plus time seconds. */
    public static LocalDateTime getAbsoluteDateTime(LocalDate date, String refDay, int time) {
        // Any other reference-day code, including null, keeps the date.
        int offset = 0;
        if (TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay.equals(refDay)) {
            offset = -1;
        } else if (TakeCardRuleRefDayEnum.NEXT_DAY.refDay.equals(refDay)) {
            offset = 1;
        }
        // The time is seconds from midnight, so values past 86400 roll into the next day: NEXT_DAY
        // with 3600 gives date+1 at 01:00.
        return date.plusDays(offset).atStartOfDay().plusSeconds(time);
    }

    /** NEXT when the local punch day is before the shift date, PREVIOUS when after, else CURRENT. */
    public static String getPointTag(LocalDateTime signPointUtc, LocalDate shiftDate, int timeDiff) {
        // Missing input gives CURRENT, not null.
        if (null == signPointUtc || null == shiftDate) {
            return PointTagEnum.CURRENT.getCode();
        }
        // Local punch day = UTC + offset: UTC 17:00 on D−1 with +8 is 01:00 on D, so shift date D
        // gives CURRENT.
        LocalDate day = signPointUtc.plusHours(timeDiff).toLocalDate();
        if (shiftDate.isAfter(day)) {
            return PointTagEnum.NEXT.getCode();
        }
        // A punch whose local day is after the shift date is tagged PREVIOUS: local D+1 for shift
        // date D.
        return shiftDate.isBefore(day) ? PointTagEnum.PREVIOUS.getCode() : PointTagEnum.CURRENT.getCode();
    }

    /** The next shift's first must-sign point in UTC, or null. */
    public static LocalDateTime getNextShiftMustFirst(MatchVo matchVo) {
        // Without both the next shift and its rule there is no point to build.
        if (null == matchVo.getNextShift() || null == matchVo.getNextTakeCardRule()) {
            return null;
        }
        // Points are built for the following day from the next shift's details and the next rule's
        // sequences.
        List<MustSignInfoVo> list = getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(),
                matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        // Converted with the next day's offset, not the day's own: 08:00 local at +8 is 00:00 UTC.
        // A mismatch or an empty shift gives null.
        return list.isEmpty() ? null : list.get(0).getAbsoluteSign().minusHours(matchVo.getNextTimeDiff());
    }

    /** The previous shift's last actual point, else its last must-sign point. */
    public static LocalDateTime getPreShiftLastSignPoint(ShiftVo shiftVo) {
        // The actual last point wins whenever it is set.
        return null != shiftVo.getPreActualSignLast() ? shiftVo.getPreActualSignLast() : shiftVo.getPreMustSignLast();
    }

    /** Overtime bounds of the duty date (local) into shiftVo in UTC. */
    public static void getOverTime(MatchVo matchVo, ShiftVo shiftVo, MatchTaskVo taskVo) {
        // Overtime is looked up by person, then by the Date that toDate makes from the local duty
        // date; a different key form finds nothing.
        Map<Date, OtDutyDateStartEndTime> map = null == taskVo.getOtApplyMap() ? null : taskVo.getOtApplyMap().get(matchVo.getAttPersonId());
        OtDutyDateStartEndTime ot = null == map ? null : map.get(toDate(matchVo.getLocalDate()));
        if (null == ot) {
            return;
        }
        // Each bound is set only when present and uses the day's own offset; a missing bound
        // leaves the shiftVo field as it was.
        if (null != ot.getStartTime()) {
            shiftVo.setOtStartFirst(WTCDateUtils.toLocalDateTime(ot.getStartTime()).minusHours(matchVo.getTimeDiff()));
        }
        if (null != ot.getEndTime()) {
            shiftVo.setOtEndLast(WTCDateUtils.toLocalDateTime(ot.getEndTime()).minusHours(matchVo.getTimeDiff()));
        }
    }

    // ---------------------------------------------------------------- card pickers

    /** The cards with start ≤ UTC point ≤ end, in their order. */
    public static List<SignCard> getSignCardsInRange(LocalDateTime start, LocalDateTime end, List<SignCard> cards) {
        // Both bounds are inclusive and cards without a UTC point are dropped. The input order is
        // kept, so sorted input gives sorted output.
        if (WTCCollections.isEmpty(cards) || null == start || null == end) {
            return new ArrayList<>(0);
        }
        return cards.stream().filter(c -> null != c.getSignPointUtc() && !c.getSignPointUtc().isBefore(start)
                && !c.getSignPointUtc().isAfter(end)).collect(Collectors.toList());
    }

    /** The earliest card inside any of the details' [start, end] (UTC). */
    public static SignCard getFirstSignCard(MatchVo matchVo, List<SignCard> legalCards, List<ShiftDetail> details, LocalDate date) {
        // The outer loop runs over cards, so the first card in list order inside any detail's
        // window wins; for sorted cards that is the earliest one.
        if (WTCCollections.isEmpty(legalCards) || WTCCollections.isEmpty(details)) {
            return null;
        }
        for (SignCard card : legalCards) {
            for (ShiftDetail detail : details) {
                // Each detail window is built in local time, then shifted to UTC with the day's
                // offset; +8 turns 09:00 local into 01:00 UTC.
                LocalDateTime start = getAbsoluteDateTime(date, detail.getRefStartDay(), detail.getShiftStartDate()).minusHours(matchVo.getTimeDiff());
                LocalDateTime end = getAbsoluteDateTime(date, detail.getRefEndDay(), detail.getShiftEndDate()).minusHours(matchVo.getTimeDiff());
                if (null != card.getSignPointUtc() && !card.getSignPointUtc().isBefore(start) && !card.getSignPointUtc().isAfter(end)) {
                    return card;
                }
            }
        }
        return null;
    }

    /** The first card of an unplanned off day in once-card mode that respects the neighbours. */
    public static SignCard getOffShiftOnceSignCard(MatchVo matchVo, LocalDateTime rangeStart, LocalDateTime rangeEnd,
                                                   ShiftVo shiftVo, List<SignCard> cards) {
        // Unlike the first/last pickers this one ignores the access tag; it only needs the card to
        // lie inside the neighbour bounds.
        for (SignCard card : getSignCardsInRange(rangeStart, rangeEnd, cards)) {
            if (afterPre(card, shiftVo) && beforeNext(card, shiftVo)) {
                return card;
            }
        }
        return null;
    }

    /** The first (on) card of an unplanned off day: in range, after the previous shift, not tagged off. */
    public static SignCard getOffShiftFirstSignCard(OffRangeVo offRangeVo, ShiftVo shiftVo, MatchVo matchVo, List<SignCard> cards) {
        for (SignCard card : getSignCardsInRange(offRangeVo.getRangeStart(), offRangeVo.getRangeEnd(), cards)) {
            // Cards tagged "off" in any case are skipped; an empty tag is accepted.
            if (!"off".equalsIgnoreCase(card.getAccessTag()) && afterPre(card, shiftVo) && beforeNext(card, shiftVo)) {
                return card;
            }
        }
        return null;
    }

    /** The last (off) card of an unplanned off day: after firstDateTime and before the next shift. */
    public static SignCard getOffShiftLastSignCard(OffRangeVo offRangeVo, ShiftVo shiftVo, MatchVo matchVo,
                                                   List<SignCard> cards, LocalDateTime firstDateTime) {
        // Scans from the end so the latest acceptable card is returned.
        List<SignCard> inRange = getSignCardsInRange(offRangeVo.getRangeStart(), offRangeVo.getRangeEnd(), cards);
        for (int i = inRange.size() - 1; i >= 0; i--) {
            SignCard card = inRange.get(i);
            // A card at or before firstDateTime ends the search with null; for cards in UTC order
            // every earlier index is no later, so none could follow the first card.
            if (null != firstDateTime && !card.getSignPointUtc().isAfter(firstDateTime)) {
                return null;
            }
            // Cards tagged "on" in any case are skipped as off cards.
            if (!"on".equalsIgnoreCase(card.getAccessTag()) && afterPre(card, shiftVo) && beforeNext(card, shiftVo)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Inclusive at the previous must-sign last point, strictly after the previous actual last
     * point; an unset bound always passes.
     */
    private static boolean afterPre(SignCard card, ShiftVo shiftVo) {
        LocalDateTime utc = card.getSignPointUtc();
        return (null == shiftVo.getPreMustSignLast() || !utc.isBefore(shiftVo.getPreMustSignLast()))
                && (null == shiftVo.getPreActualSignLast() || utc.isAfter(shiftVo.getPreActualSignLast()));
    }

    /**
     * Inclusive at the next must-sign first point, strictly before the next actual first point; an
     * unset bound always passes.
     */
    private static boolean beforeNext(SignCard card, ShiftVo shiftVo) {
        LocalDateTime utc = card.getSignPointUtc();
        return (null == shiftVo.getNextMustSignFirst() || !utc.isAfter(shiftVo.getNextMustSignFirst()))
                && (null == shiftVo.getNextActualSignFirst() || utc.isBefore(shiftVo.getNextActualSignFirst()));
    }

    // ---------------------------------------------------------------- results

    /** The multi-card header of the day without entries. */
    public static MultiCard initOffMultiCard(MatchVo matchVo) {
        // Copies the person, file, org and position fields set by the per-day setters; fields left
        // unset there stay null here.
        MultiCard multiCard = new MultiCard();
        multiCard.setAttPersonId(matchVo.getAttPersonId());
        multiCard.setAttFileId(matchVo.getAttFileId());
        multiCard.setAttFileBoId(matchVo.getAttFileBoId());
        multiCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        multiCard.setOrgId(matchVo.getOrgId());
        multiCard.setAdminOrgId(matchVo.getAdminOrgId());
        multiCard.setAttCard(matchVo.getAttCardNo());
        multiCard.setShiftDate(matchVo.getLocalDate());
        multiCard.setShiftId(null == matchVo.getShift() ? null : matchVo.getShift().getId());
        multiCard.setPositionId(matchVo.getPositionId());
        multiCard.setJobId(matchVo.getJobId());
        multiCard.setManagingScopeId(matchVo.getManagingScopeId());
        multiCard.setCompanyId(matchVo.getCompanyId());
        multiCard.setAffiliateAdminOrgId(matchVo.getAffiliateAdminOrgId());
        multiCard.setEmpGroupId(matchVo.getEmpGroupId());
        multiCard.setDependencyId(matchVo.getDependencyId());
        multiCard.setDependencyTypeId(matchVo.getDependencyTypeId());
        multiCard.setWorkplaceId(matchVo.getWorkplaceId());
        multiCard.setAgreedLocationId(matchVo.getAgreedLocationId());
        multiCard.setWeek(matchVo.getWeek());
        multiCard.setDateTypeId(matchVo.getDateTypeId());
        // Without a shift both flags are false.
        multiCard.setOffShift(null != matchVo.getShift() && matchVo.getShift().isOff());
        multiCard.setNotPlan(null != matchVo.getShift() && matchVo.getShift().getOffNonPlan());
        // A mutable empty list, so callers can add entries later.
        multiCard.setEntryList(new ArrayList<>(2));
        return multiCard;
    }

    /** Builds the day's wtpm_oncecard record (empty point when no card) for batchSaveEffectiveCards. */
    @SuppressWarnings("unchecked")
    public static void saveOnceCard(MatchTaskVo taskVo, boolean offShift, SignCard signCard, MatchVo matchVo) {
        // Builds an unsaved row only; batchSaveEffectiveCards persists it later from the ext-map
        // list.
        DynamicObject row = new HRBaseServiceHelper(ONCE_CARD).generateEmptyDynamicObject();
        // The header comes from the same fields as the multi card, so both result entities carry
        // the same person, org and shift columns.
        fillHeader(row, initOffMultiCard(matchVo));
        row.set("offshift", offShift);
        // Without a card the row keeps empty point fields and still records the day and the
        // offshift flag.
        if (null != signCard) {
            row.set("oncepoint", toDate(signCard.getSignPoint()));
            row.set("oncepointutc", toDate(signCard.getSignPointUtc()));
            row.set("source", signCard.getSource());
            row.set("device", ref("wtbd_device", signCard.getDeviceId()));
            row.set("accesstag", signCard.getAccessTag());
            row.set("presetbiz1", signCard.getPresetBiz1());
            row.set("presetbiz2", signCard.getPresetBiz2());
            row.set("applyreason", ref("wtbd_reason", signCard.getApplyReasonId()));
            row.set("signcard", signCard.getId());
            // The tag compares the card's local day, derived with the day's offset, with the shift
            // date.
            row.set("pointtag", getPointTag(signCard.getSignPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            // The once point becomes both the start and the end of the day in the maps that
            // getWorkEffectivePoints fills, so later days of the same task see it as a neighbour.
            taskVo.getWorkStartMap().computeIfAbsent(matchVo.getAttPersonId(), k -> new HashMap<>(16)).put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkEndMap().computeIfAbsent(matchVo.getAttPersonId(), k -> new HashMap<>(16)).put(matchVo.getLocalDate(), signCard.getSignPointUtc());
        }
        ((List<DynamicObject>) taskVo.getExtMap().computeIfAbsent(EXT_ONCE_CARDS, k -> new ArrayList<DynamicObject>(16))).add(row);
    }

    /**
     * Saves what the task matched and has not saved yet: multi cards, once cards and check cards,
     * replacing the rows of the same person and shift date in all three entities. The previous-day
     * off cards of the intersection rule and the plugin's multiCardExtMap are applied first.
     */
    @SuppressWarnings("unchecked")
    public static void batchSaveEffectiveCards(MatchTaskVo taskVo) {
        // Identity-based, so equal but distinct objects count apart, and an object already written
        // in an earlier call is skipped.
        Map<Object, Boolean> saved = (Map<Object, Boolean>) taskVo.getExtMap()
                .computeIfAbsent(EXT_SAVED, k -> new IdentityHashMap<Object, Boolean>(16));
        // Runs first: it removes edited multi cards from the saved map, so they are picked up
        // again below in the same call.
        applyOffSignMap(taskVo, saved);
        Set<String> keys = new HashSet<>(16);
        List<DynamicObject> multiRows = new ArrayList<>(16);
        Map<MultiCard, DynamicObject> multiRowMap = new IdentityHashMap<>(16);
        for (MultiCard multiCard : taskVo.getMultiCardSet()) {
            // put returns null only the first time, which both marks the card and selects it for
            // saving.
            if (null == saved.put(multiCard, Boolean.TRUE)) {
                DynamicObject row = toMultiCardRow(multiCard);
                multiRows.add(row);
                multiRowMap.put(multiCard, row);
                // Keys have the form personId_date; deleteOld parses the person back out of them.
                keys.add(key(multiCard.getAttPersonId(), multiCard.getShiftDate()));
            }
        }
        // Runs after all rows exist, so the extension values land on the rows about to be saved.
        applyMultiCardExtMap(taskVo, multiRowMap);
        List<DynamicObject> onceRows = new ArrayList<>(16);
        for (DynamicObject row : (List<DynamicObject>) taskVo.getExtMap().getOrDefault(EXT_ONCE_CARDS, new ArrayList<>(0))) {
            if (null == saved.put(row, Boolean.TRUE)) {
                onceRows.add(row);
                keys.add(key(row.getLong("attperson"), WTCDateUtils.toLocalDate(row.getDate("shiftdate"))));
            }
        }
        List<DynamicObject> checkRows = new ArrayList<>(16);
        for (CheckCard checkCard : taskVo.getCheckCardSet()) {
            if (null == saved.put(checkCard, Boolean.TRUE)) {
                checkRows.add(toCheckCardRow(checkCard));
                keys.add(key(checkCard.getAttPersonId(), checkCard.getShiftDate()));
            }
        }
        // Nothing new means no delete and no save.
        if (keys.isEmpty()) {
            return;
        }
        // Every key is cleared in all three entities before any save, so a day now saved as a once
        // card loses its old multi and check rows, and the new rows are not deleted.
        deleteOld(MULTI_CARD, keys);
        deleteOld(ONCE_CARD, keys);
        deleteOld(CHECK_CARD, keys);
        save(MULTI_CARD, multiRows);
        save(ONCE_CARD, onceRows);
        save(CHECK_CARD, checkRows);
        LOG.info("cardmatch,saved multi={},once={},check={}", multiRows.size(), onceRows.size(), checkRows.size());
    }

    /** Puts each previous-day off card of the intersection rule on that day's last entry. */
    private static void applyOffSignMap(MatchTaskVo taskVo, Map<Object, Boolean> saved) {
        // Each entry is a person, a shift date and the off card for that day.
        for (Map.Entry<Long, Map<LocalDate, SignCard>> person : taskVo.getOffSignMap().entrySet()) {
            for (Map.Entry<LocalDate, SignCard> day : person.getValue().entrySet()) {
                SignCard card = day.getValue();
                // The offset is taken from the card's own local and UTC points, truncated to whole
                // hours.
                int timeDiff = (int) Duration.between(card.getSignPointUtc(), card.getSignPoint()).toHours();
                // Picks the first multi card in the task set for the same person and date that has
                // entries.
                MultiCard multiCard = taskVo.getMultiCardSet().stream().filter(m -> person.getKey().equals(m.getAttPersonId())
                        && day.getKey().equals(m.getShiftDate()) && WTCCollections.isNotEmpty(m.getEntryList())).findFirst().orElse(null);
                if (null != multiCard) {
                    // The off card replaces the point of the last entry only.
                    MultiCardEntry entry = multiCard.getEntryList().get(multiCard.getEntryList().size() - 1);
                    entry.setEffectivePoint(card.getSignPoint());
                    entry.setMultiPointUtc(card.getSignPointUtc());
                    entry.setSourceId(card.getSource());
                    entry.setDeviceId(card.getDeviceId());
                    entry.setAccessTag(card.getAccessTag());
                    entry.setPresetBiz1(card.getPresetBiz1());
                    entry.setPresetBiz2(card.getPresetBiz2());
                    entry.setApplyReasonId(card.getApplyReasonId());
                    entry.setPointTag(getPointTag(card.getSignPointUtc(), day.getKey(), timeDiff));
                    // A card without an id keeps the entry's existing sign card id.
                    if (null != card.getId()) {
                        entry.setSignCardId(card.getId());
                    }
                    // Removing it from the saved map makes batchSaveEffectiveCards write it again,
                    // even if an earlier call saved it.
                    saved.remove(multiCard);
                    continue;
                }
                // Without an in-memory card the stored row of that person and day is updated and
                // saved at once; without a stored row or with no entries nothing happens.
                HRBaseServiceHelper helper = new HRBaseServiceHelper(MULTI_CARD);
                DynamicObject row = helper.loadDynamicObject(new QFilter("attperson", "=", person.getKey())
                        .and("shiftdate", "=", toDate(day.getKey())).toArray());
                if (null != row && !row.getDynamicObjectCollection("entryentity").isEmpty()) {
                    DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
                    fillPoint(entries.get(entries.size() - 1), card, getPointTag(card.getSignPointUtc(), day.getKey(), timeDiff));
                    helper.save(new DynamicObject[]{row});
                }
            }
        }
        // Cleared so a later call does not apply the same off cards again.
        taskVo.getOffSignMap().clear();
    }

    /**
     * Writes the same point fields the in-memory path sets on the entry, with zero ids turned into
     * empty references.
     */
    private static void fillPoint(DynamicObject entry, SignCard card, String pointTag) {
        entry.set("effectivepoint", toDate(card.getSignPoint()));
        entry.set("multipointutc", toDate(card.getSignPointUtc()));
        entry.set("source", card.getSource());
        entry.set("device", ref("wtbd_device", card.getDeviceId()));
        entry.set("accesstag", card.getAccessTag());
        entry.set("presetbiz1", card.getPresetBiz1());
        entry.set("presetbiz2", card.getPresetBiz2());
        entry.set("applyreason", ref("wtbd_reason", card.getApplyReasonId()));
        entry.set("signcard", card.getId());
        entry.set("pointtag", pointTag);
    }

    /**
     * The plugin's extension values: keyed by the MultiCard itself or by "personId_yyyy-MM-dd",
     * each a map of field → value put on the header row.
     */
    private static void applyMultiCardExtMap(MatchTaskVo taskVo, Map<MultiCard, DynamicObject> rows) {
        // A missing value or one that is not a Map means no extension.
        Object ext = taskVo.getExtMap().get(EXT_MULTI_CARD);
        if (!(ext instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> item : ((Map<?, ?>) ext).entrySet()) {
            // Items whose value is not a field map are ignored.
            if (!(item.getValue() instanceof Map)) {
                continue;
            }
            for (Map.Entry<MultiCard, DynamicObject> row : rows.entrySet()) {
                MultiCard card = row.getKey();
                // Matches by identity or by the string personId_yyyy-MM-dd. Each field is set on
                // every matching row, so a later item overwrites an earlier one for the same
                // field.
                if (item.getKey() == card || String.valueOf(item.getKey()).equals(card.getAttPersonId() + "_" + card.getShiftDate())) {
                    ((Map<?, ?>) item.getValue()).forEach((field, value) -> row.getValue().set(String.valueOf(field), value));
                }
            }
        }
    }

    /**
     * Entry seq starts at 1 and follows list order; a null entry list gives a header without
     * entries.
     */
    private static DynamicObject toMultiCardRow(MultiCard multiCard) {
        DynamicObject row = new HRBaseServiceHelper(MULTI_CARD).generateEmptyDynamicObject();
        fillHeader(row, multiCard);
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (MultiCardEntry entry : null == multiCard.getEntryList() ? new ArrayList<MultiCardEntry>(0) : multiCard.getEntryList()) {
            DynamicObject e = new DynamicObject(MULTI_CARD + ".entryentity");
            e.set("seq", ++seq);
            e.set("mustpoint", toDate(entry.getMustPoint()));
            e.set("mustpointutc", toDate(entry.getMustPointUtc()));
            e.set("effectivepoint", toDate(entry.getEffectivePoint()));
            e.set("multipointutc", toDate(entry.getMultiPointUtc()));
            e.set("pointdesc", ref("wtbd_shiftperiod", entry.getPointDescId()));
            e.set("timezone", ref("inte_timezone", entry.getTimeZoneId()));
            e.set("source", entry.getSourceId());
            e.set("device", ref("wtbd_device", entry.getDeviceId()));
            e.set("accesstag", entry.getAccessTag());
            e.set("pointtag", entry.getPointTag());
            e.set("presetbiz1", entry.getPresetBiz1());
            e.set("presetbiz2", entry.getPresetBiz2());
            e.set("signcard", idOrNull(entry.getSignCardId()));
            e.set("applyreason", ref("wtbd_reason", entry.getApplyReasonId()));
            entries.add(e);
        }
        return row;
    }

    /**
     * Sets a smaller header than fillHeader: no admin org, position or time zone fields.
     */
    private static DynamicObject toCheckCardRow(CheckCard checkCard) {
        DynamicObject row = new HRBaseServiceHelper(CHECK_CARD).generateEmptyDynamicObject();
        row.set("attperson", ref("wtp_attendperson", checkCard.getAttPersonId()));
        row.set("attfile", fileRef(checkCard.getAttFileId(), checkCard.getAttFileBoId()));
        row.set("attfilebo", ref("wtp_attfilebase", checkCard.getAttFileBoId()));
        row.set("org", ref("bos_org", checkCard.getOrgId()));
        row.set("shift", ref(SHIFT, checkCard.getShiftId()));
        row.set("datetype", ref("wtbd_datetype", checkCard.getDateTypeId()));
        row.set("week", checkCard.getWeek());
        row.set("attcard", checkCard.getAttCard());
        row.set("shiftdate", toDate(checkCard.getShiftDate()));
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        int seq = 0;
        for (CheckCardEntry entry : null == checkCard.getEntryList() ? new ArrayList<CheckCardEntry>(0) : checkCard.getEntryList()) {
            DynamicObject e = new DynamicObject(CHECK_CARD + ".entryentity");
            e.set("seq", ++seq);
            e.set("pointdesc", ref("wtbd_shiftperiod", entry.getPointDesc()));
            e.set("timezone", ref("inte_timezone", entry.getTimeZoneId()));
            e.set("checkpoint", toDate(entry.getCheckPoint()));
            e.set("checkpointutc", toDate(entry.getCheckPointUtc()));
            e.set("source", entry.getSource());
            e.set("accesstag", entry.getAccessTag());
            e.set("device", ref("wtbd_device", entry.getDeviceId()));
            // The sign card id is set as given, without the zero-to-null mapping used for
            // multi-card entries.
            e.set("signcard", entry.getSignCardId());
            e.set("pointtag", entry.getPointTag());
            e.set("presetbiz1", entry.getPresetBiz1());
            e.set("presetbiz2", entry.getPresetBiz2());
            entries.add(e);
        }
        return row;
    }

    /**
     * Each reference is empty when its id is null or 0, through ref.
     */
    private static void fillHeader(DynamicObject row, MultiCard card) {
        row.set("attperson", ref("wtp_attendperson", card.getAttPersonId()));
        row.set("attfile", fileRef(card.getAttFileId(), card.getAttFileBoId()));
        row.set("attfilebo", ref("wtp_attfilebase", card.getAttFileBoId()));
        row.set("timezone", ref("inte_timezone", card.getAttFileTimeZoneId()));
        row.set("org", ref("bos_org", card.getOrgId()));
        row.set("adminorg", ref("haos_adminorghr", card.getAdminOrgId()));
        row.set("affiliateadminorg", ref("haos_adminorghr", card.getAffiliateAdminOrgId()));
        row.set("position", ref("hbpm_positionhr", card.getPositionId()));
        row.set("job", ref("hbjm_jobhr", card.getJobId()));
        row.set("managingscope", ref("haos_adminorghr", card.getManagingScopeId()));
        row.set("company", ref("haos_adminorghr", card.getCompanyId()));
        row.set("empgroup", ref("hsas_empgroup", card.getEmpGroupId()));
        row.set("dependency", ref("hbss_dependency", card.getDependencyId()));
        row.set("dependencytype", ref("hbss_dependencytype", card.getDependencyTypeId()));
        row.set("workplace", ref("hbss_workplace", card.getWorkplaceId()));
        row.set("agreedlocation", ref("hbss_workplace", card.getAgreedLocationId()));
        row.set("attcard", card.getAttCard());
        row.set("shiftdate", toDate(card.getShiftDate()));
        row.set("shift", ref(SHIFT, card.getShiftId()));
        row.set("week", card.getWeek());
        row.set("datetype", ref("wtbd_datetype", card.getDateTypeId()));
        row.set("offshift", card.isOffShift());
        row.set("notplan", card.isNotPlan());
    }

    /**
     * Person ids are parsed from the part of each key before the first underscore.
     */
    private static void deleteOld(String entity, Set<String> keys) {
        Set<Long> persons = new HashSet<>(16);
        for (String key : keys) {
            persons.add(Long.valueOf(key.substring(0, key.indexOf('_'))));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        List<Long> ids = new ArrayList<>(16);
        // Loads only id, person and shift date of all rows of those persons, across all dates, and
        // keeps those whose person_date key is in the set.
        for (DynamicObject row : helper.query("id,attperson,shiftdate", new QFilter("attperson", "in", persons).toArray())) {
            Date shiftDate = row.getDate("shiftdate");
            // Rows without a shift date are never deleted.
            if (null != shiftDate && keys.contains(key(row.getLong("attperson"), WTCDateUtils.toLocalDate(shiftDate)))) {
                ids.add(row.getLong("id"));
            }
        }
        if (!ids.isEmpty()) {
            helper.deleteByFilter(new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * An empty list skips the save call.
     */
    private static void save(String entity, List<DynamicObject> rows) {
        if (!rows.isEmpty()) {
            new HRBaseServiceHelper(entity).save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Saves automatic hire/leave punches into wtpd_signcard (status valid). */
    public static void batchSaveSignCards(List<SignCard> cards) {
        // An empty or null list saves nothing.
        if (WTCCollections.isEmpty(cards)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SIGN_CARD);
        List<DynamicObject> rows = new ArrayList<>(cards.size());
        for (SignCard card : cards) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("attperson", ref("wtp_attendperson", card.getAttPersonId()));
            row.set("attfile", fileRef(card.getAttFileId(), card.getAttFileBoId()));
            row.set("attfilebo", ref("wtp_attfilebase", card.getAttFileBoId()));
            row.set("org", ref("bos_org", card.getOrgId()));
            row.set("attcard", card.getAttCard());
            row.set("timezone", ref("inte_timezone", card.getTimeZoneId()));
            row.set("timediff", card.getTimeDiff());
            row.set("signpoint", toDate(card.getSignPoint()));
            row.set("signpointutc", toDate(card.getSignPointUtc()));
            row.set("source", card.getSource());
            row.set("accesstag", card.getAccessTag());
            // Saved with status "1"; getAllSignCardsByAttPersons drops only status "0", so these
            // punches are loaded by later matches.
            row.set("status", "1");
            rows.add(row);
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Saves the match exception logs not saved yet into wtpm_matchexdetail. */
    @SuppressWarnings("unchecked")
    public static void saveMatchExLogs(MatchTaskVo taskVo, boolean stop, List<ExLogVo> exLogs) {
        // The same identity map as the effective-card save, so a log object is written only once
        // across calls.
        Map<Object, Boolean> saved = (Map<Object, Boolean>) taskVo.getExtMap()
                .computeIfAbsent(EXT_SAVED, k -> new IdentityHashMap<Object, Boolean>(16));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MATCH_EX_DETAIL);
        List<DynamicObject> rows = new ArrayList<>(16);
        for (ExLogVo exLog : null == exLogs ? new ArrayList<ExLogVo>(0) : exLogs) {
            // A non-null previous value means the log was saved before.
            if (null != saved.put(exLog, Boolean.TRUE)) {
                continue;
            }
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("taskid", exLog.getMatchTaskId());
            row.set("subtaskid", taskVo.getSubTaskId());
            row.set("attfileid", exLog.getAttFileId());
            row.set("evadate", exLog.getMatchDate());
            row.set("org", ref("bos_org", exLog.getOrgId()));
            row.set("exinfo", exLog.getDesc());
            row.set("extype", exLog.getType());
            rows.add(row);
        }
        save(MATCH_EX_DETAIL, rows);
        // stop changes only the log line; the rows are saved either way.
        if (stop) {
            LOG.info("cardmatch,subTask[{}] stopped, exLogs={}", taskVo.getSubTaskId(), rows.size());
        }
    }

    /** Reports the sub-task's file details and status to the task framework (distributed runs only). */
    public static void callBackDispatchTask(MatchTaskVo taskVo, TaskSummaryVo summary, boolean success, boolean stop) {
        // Non-distributed runs or runs without a task id only log the detail count.
        if (!taskVo.isDistributed() || null == taskVo.getTaskId()) {
            LOG.info("cardmatch,not distributed, details={}", taskVo.getDetailList().size());
            return;
        }
        List<WTCCalTaskDetailEntity> details = new ArrayList<>(taskVo.getDetailList().size());
        for (MatchDetailVo vo : taskVo.getDetailList()) {
            WTCCalTaskDetailEntity detail = new WTCCalTaskDetailEntity();
            detail.setTaskId(taskVo.getTaskId());
            detail.setSubTaskId(taskVo.getSubTaskId());
            detail.setAttPersonId(vo.getAttPersonId());
            detail.setAttFileId(vo.getAttFileId());
            detail.setAttFileBoId(vo.getAttFileBoId());
            detail.setRealCalStartDate(vo.getStartDate());
            detail.setRealCalEndDate(vo.getEndDate());
            MatchStatusEnum status = vo.getMatchStatusEnum();
            // SUCCESS and FAIL map across; any other status, including null, becomes NOTRUN.
            detail.setTaskDetailState(MatchStatusEnum.SUCCESS == status ? WTCTaskDetailStatus.SUCCESS
                    : MatchStatusEnum.FAIL == status ? WTCTaskDetailStatus.FAIL : WTCTaskDetailStatus.NOTRUN);
            details.add(detail);
        }
        WTCTaskServiceHelper.saveTaskDetails(TASK_CATEGORY, details);
        // stop takes precedence over success: a stopped run is TERMINATED even when it succeeded.
        WTCSubTaskStatus status = stop ? WTCSubTaskStatus.TERMINATED : success ? WTCSubTaskStatus.COMPLETED : WTCSubTaskStatus.FAILED;
        WTCTaskServiceHelper.updateSubTaskStatus(taskVo.getSubTaskId(), status, null == summary ? null : summary.getMessage());
    }

    /** Marks the shard failed with the message, one exception row per sharded file. */
    public static void processException(WTCTaskParam taskParams, String errorMsg) {
        // The framework updates below need both the main task id and the task id; the exception
        // rows are saved even without them.
        LOG.warn("cardmatch,subTask[{}] failed: {}", taskParams.getTaskId(), errorMsg);
        if (null != taskParams.getMainTaskId() && null != taskParams.getTaskId()) {
            String category = null == taskParams.getTaskCategory() ? TASK_CATEGORY : taskParams.getTaskCategory();
            WTCTaskServiceHelper.updateStateOnShardingTaskBeJudgedError(taskParams.getMainTaskId(), taskParams.getTaskId(), category);
            WTCTaskServiceHelper.updateSubTaskStatus(taskParams.getTaskId(), WTCSubTaskStatus.FAILED, errorMsg);
        }
        Object start = taskParams.getParam("startDate");
        // A missing start date leaves the evaluation date empty.
        Date evaDate = null == start ? null : WTCDateUtils.str2Date(String.valueOf(start), "yyyy-MM-dd HH:mm:ss");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MATCH_EX_DETAIL);
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Object item : null == taskParams.getTaskShardingDetails() ? new ArrayList<>(0) : taskParams.getTaskShardingDetails()) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("taskid", taskParams.getMainTaskId());
            row.set("subtaskid", taskParams.getTaskId());
            // Each sharding detail is cast; the file column takes the file boid.
            row.set("attfileid", ((WTCTaskCalShardingDetail) item).getAttFileBoId());
            row.set("evadate", evaDate);
            row.set("exinfo", errorMsg);
            rows.add(row);
        }
        save(MATCH_EX_DETAIL, rows);
    }

    // ---------------------------------------------------------------- small helpers

    /** The first schedule row with bsed ≤ date ≤ bsled (an empty bound is open). */
    private static DynamicObject rowOn(List<DynamicObject> rows, Date date) {
        // Compares days only, ignoring times; an empty list or a null date gives null.
        if (WTCCollections.isEmpty(rows) || null == date) {
            return null;
        }
        LocalDate day = WTCDateUtils.toLocalDate(date);
        for (DynamicObject row : rows) {
            Date bsed = (Date) row.get("bsed");
            Date bsled = (Date) row.get("bsled");
            // The first row in list order that covers the day wins: bsed D with empty bsled
            // matches D+3.
            if ((null == bsed || !WTCDateUtils.toLocalDate(bsed).isAfter(day)) && (null == bsled || !WTCDateUtils.toLocalDate(bsled).isBefore(day))) {
                return row;
            }
        }
        return null;
    }

    /**
     * LocalDate prints as yyyy-MM-dd, the same form applyMultiCardExtMap compares string keys
     * with.
     */
    private static String key(Long personId, LocalDate date) {
        return personId + "_" + date;
    }

    private static Date toDate(LocalDateTime value) {
        return null == value ? null : WTCDateUtils.toDate(value);
    }

    private static Date toDate(LocalDate value) {
        return null == value ? null : WTCDateUtils.toDate(value);
    }

    /**
     * Anything that is not a Date, including null, gives null.
     */
    private static LocalDateTime toLocal(Object value) {
        return value instanceof Date ? WTCDateUtils.toLocalDateTime((Date) value) : null;
    }

    private static Long idOrNull(long id) {
        return 0L == id ? null : id;
    }

    /**
     * Builds a reference holding only the id; a null or zero id gives no reference.
     */
    private static DynamicObject ref(String entity, Long id) {
        if (null == id || 0L == id) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /**
     * Points the file reference at the base entity with both id and boid; a null or zero id gives
     * null and the boid is not used.
     */
    private static DynamicObject fileRef(Long id, Long boId) {
        DynamicObject ref = ref("wtp_attfilebase", id);
        if (null != ref) {
            ref.set("boid", boId);
        }
        return ref;
    }
}
