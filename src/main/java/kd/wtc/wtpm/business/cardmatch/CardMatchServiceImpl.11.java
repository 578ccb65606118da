/*
 * Derives per-day card-matching values for one attendance person: the UTC window in which punches
 * are searched, the neighbouring shifts' boundary punch and must-sign times, check-card entries
 * for rest periods, and the choice among punches at equal distance from a must-sign time. Local
 * shift times become UTC by subtracting the hour offset that MatchVo holds for the current,
 * previous or next shift. Results are written into a shared ShiftVo, and check cards go into a set
 * on MatchTaskVo. MatchTaskVo also supplies per-person maps of work start times, work end times
 * and point-tag logs keyed by date, plus rule and config records keyed by id. processNextShift
 * fills the next-shift fields before it calls processNextOffShift, which only fills what is still
 * empty.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.CheckCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Every member shown is private static, so each result depends only on the arguments passed in and
 * on the objects it writes to.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 处理上个班次的缺勤任务打卡点
     */
    private static void processPreOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // The fallback runs only when neither a must-sign nor an actual punch is known for the
        // previous shift, so a value already set is never overwritten.
        if (null == shiftVo.getPreMustSignLast() && null == shiftVo.getPreActualSignLast()) {
            //取前天打卡
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
            // Two days before the match date, the day before the previous shift: a match date of
            // the 10th looks at the 8th.
            LocalDate beforePreDate = matchVo.getLocalDate().minusDays(2);
            LocalDateTime beforePreActualSignLast = null;
            // That day's work-end time is preferred, and its work-start time is used only when no
            // end time is recorded for the person on that date.
            if (null != workEndMap && null != workEndMap.get(beforePreDate)) {
                beforePreActualSignLast = workEndMap.get(beforePreDate);
            } else {
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
                if (null != workStartMap && null != workStartMap.get(beforePreDate)) {
                    beforePreActualSignLast = workStartMap.get(beforePreDate);
                }
            }
            if (null != beforePreActualSignLast) {
                // One second is added so the stored bound lies just after that punch rather than
                // on it.
                shiftVo.setPreActualSignLast(beforePreActualSignLast.plusSeconds(1L));
            }
        }
    }

    /**
     * 处理下个班次的缺勤任务打卡点
     */
    private static void processNextOffShift(ShiftVo shiftVo, MatchTaskVo taskVo, MatchVo matchVo) {
        // Mirrors processPreOffShift: it runs only when the next shift has neither a must-sign nor
        // an actual first punch after processNextShift has set them.
        if (null == shiftVo.getNextMustSignFirst() && null == shiftVo.getNextActualSignFirst()) {
            //取后天打卡
            LocalDate afterNextDate = matchVo.getLocalDate().plusDays(2);
            LocalDateTime afterNextActualSignFirst = null;
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            if (null != workStartMap && null != workStartMap.get(afterNextDate)) {
                afterNextActualSignFirst = workStartMap.get(afterNextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
                if (null != workEndMap && null != workEndMap.get(afterNextDate)) {
                    afterNextActualSignFirst = workEndMap.get(afterNextDate);
                }
            }
            if (null != afterNextActualSignFirst) {
                // One second is subtracted so the bound sits just before that punch.
                shiftVo.setNextActualSignFirst(afterNextActualSignFirst.minusSeconds(1L));
            }
        }
    }

    /**
     * 处理下一个班次
     *
     * @param nextDate 下一班次日期
     * @param taskVo   配置项
     */
    private static void processNextShift(LocalDate nextDate, MatchTaskVo taskVo,
                                         LocalDateTime shiftFirstDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // When a time is found, getAbsoluteMustSignPoint already stores it on shiftVo. Setting it
        // again here also writes null when the next shift has no rule or no must-sign points.
        LocalDateTime nextMustSignFirst = getAbsoluteMustSignPoint(nextDate, matchVo, shiftVo, false);
        shiftVo.setNextMustSignFirst(nextMustSignFirst);
        LocalDateTime nextActualSignFirst = null;
        // A manually tagged "start" point for nextDate takes precedence over every recorded punch
        // when manual tagging is enabled.
        nextActualSignFirst = getNextActualSignFirstFromPointTag(nextActualSignFirst, taskVo, matchVo, shiftVo, nextDate);
        // Fallback order: work start on nextDate, then work end on nextDate, then the "start"
        // point tag.
        if (null == nextActualSignFirst) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            if (null != workStartMap && null != workStartMap.get(nextDate)) {
                nextActualSignFirst = workStartMap.get(nextDate);
            } else {
                Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
                if (null != workEndMap && null != workEndMap.get(nextDate)) {
                    nextActualSignFirst = workEndMap.get(nextDate);
                    // Marks that the first known time of the next day came from a work-end record,
                    // not a work-start record.
                    shiftVo.setNextActualSignFirstOn(false);
                }
            }
            // Unlike getNextActualSignFirstFromPointTag, this lookup does not depend on
            // isManualPointTag.
            if (null == nextActualSignFirst) {//无打卡时取下一班次的打点标记首卡
                Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
                if (null != tagMap) {
                    Map<String, PointTagLog> map = tagMap.get(nextDate);
                    if (null != map) {
                        PointTagLog start = map.get("start");
                        if (null != start) {
                            nextActualSignFirst = start.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // The actual first punch is kept only when there is no must-sign or the punch is strictly
        // earlier. With a must-sign of 09:00 UTC, 08:50 is stored and 09:05 is not, which leaves
        // the earlier field value. With no must-sign, a null punch is stored as null.
        if (null == nextMustSignFirst || (null != nextActualSignFirst && nextActualSignFirst.isBefore(nextMustSignFirst))) {
            shiftVo.setNextActualSignFirst(nextActualSignFirst);
        }
        // Runs after the fields above are settled, so the two-days-ahead fallback applies only
        // when both are still null.
        processNextOffShift(shiftVo, taskVo, matchVo);
        // The continuation flag is set only when the rule allows continuous cards and both times
        // exist. It is true only on exact equality: a next must-sign of 18:00 UTC matches a
        // shiftFirstDateTime of 18:00 UTC, and 18:01 does not.
        if (nextMustSignFirst != null && shiftFirstDateTime != null && matchVo.getTakeCardRule().isContinueCard()) {
            // 下一班次应签到时间与传入时间相同时标记为连班
            shiftVo.setContinueNext(nextMustSignFirst.compareTo(shiftFirstDateTime) == 0);
        }
    }

    /**
     * Returns the incoming value unchanged unless manual tagging is on and the person has a
     * "start" tag log for nextDate.
     */
    private static LocalDateTime getNextActualSignFirstFromPointTag(LocalDateTime nextActualSignFirst, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate nextDate) {
        if (taskVo.isManualPointTag()) {//启用手动打标时
            // 取已打标的下一班次首卡时间
            Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
            if (null != tagMap) {
                Map<String, PointTagLog> map = tagMap.get(nextDate);
                if (null != map) {
                    PointTagLog start = map.get("start");
                    if (null != start) {
                        nextActualSignFirst = start.getMultiPointUtc();
                    }
                }
            }
        }
        return nextActualSignFirst;
    }

    /**
     * 计算前一班次最后或后一班次第一个应签时点(UTC)
     *
     * @param calculateDate 日期
     * @param matchVo       配置项
     * @param isUpShift     是否是上一个班次
     * @return 绝对时间
     */
    private static LocalDateTime getAbsoluteMustSignPoint(LocalDate calculateDate, MatchVo matchVo, ShiftVo shiftVo,
                                                          boolean isUpShift) {
        // Builds the must-sign list of the previous or next shift for calculateDate, converts each
        // entry to UTC with that shift's own offset, and returns the last (previous shift) or
        // first (next shift) entry's UTC time.
        List<MustSignInfoVo> mustSignInfoList;
        if (isUpShift) {
            Shift preShift = matchVo.getPreShift();
            // Without a previous shift or its take-card rule, null is returned and shiftVo is left
            // untouched.
            if (HRObjectUtils.isEmpty(preShift) || HRObjectUtils.isEmpty(preShift.getTakeCardRule())) {
                return null;
            }
            List<ShiftDetail> details = preShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(details,
                    preShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            for (MustSignInfoVo info : mustSignInfoList) {
                // The neighbouring shift's offset is used, which may differ from the current
                // day's. A local 09:00 with an offset of 8 becomes 01:00 UTC.
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
                info.setTimeDiff(matchVo.getPreTimeDiff());
            }
        } else {
            Shift nextShift = matchVo.getNextShift();
            if (HRObjectUtils.isEmpty(nextShift) || HRObjectUtils.isEmpty(nextShift.getTakeCardRule())) {
                return null;
            }
            List<ShiftDetail> details = nextShift.getShiftDetailList();
            mustSignInfoList = CardMatchHelper.getShiftMustSignList(details,
                    nextShift.getTakeCardRule().getTimeSeqList(), calculateDate);
            for (MustSignInfoVo info : mustSignInfoList) {
                info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
                info.setTimeDiff(matchVo.getNextTimeDiff());
            }
        }
        // An empty list yields null, and shiftVo is not written.
        if (!CollectionUtils.isEmpty(mustSignInfoList)) {

            // Index size-1 selects the last must-sign point for the previous shift, and index 0
            // selects the first one for the next shift.
            MustSignInfoVo mustSignInfoVo = mustSignInfoList.get(isUpShift ? mustSignInfoList.size() - 1 : 0);
            LocalDateTime absoluteMustSignPoint = mustSignInfoVo.getAbsoluteSignUtc();
            if (isUpShift) {
                shiftVo.setPreMustSignLast(absoluteMustSignPoint);
            } else {
                shiftVo.setNextMustSignFirst(absoluteMustSignPoint);
            }
            return absoluteMustSignPoint;
        }
        return null;
    }

    /**
     * 处理校验卡
     *
     * @param multiCard  实际打卡点集合
     * @param taskVo     取卡匹配器
     * @param matchVo    取卡匹配器
     * @param signCardList 全部signCard数据
     */
    private static void processCheckCard(MultiCard multiCard, MatchTaskVo taskVo, MatchVo matchVo,
                                         List<SignCard> signCardList) {
        // Rest periods are the shift details whose outWorkType is "B". A shift without them
        // produces no check card.
        List<ShiftDetail> details = matchVo.getShift().getShiftDetailList();
        List<ShiftDetail> restShiftDetail = details.stream()
                .filter(element -> StringUtils.equals(element.getOutWorkType(), "B"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(restShiftDetail)) {
            return;
        }

        // 班次引用的取卡规则id
        Long takeCardRuleBoId = matchVo.getShift().getTakeCardRule().getId();
        // 根据id查询取卡规则列表
        List<DynamicObject> takeCardRules = taskVo.getRuleMap().get(takeCardRuleBoId);
        // 根据匹配日期取一条取卡规则
        DynamicObject takeCardRule = SignCardCommonService.getDyDate(takeCardRules, matchVo.getMatchDate(), true);
        // With no rule record returned for the match date, the task only logs a warning and
        // produces no check card.
        if (null == takeCardRule) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡规则");
            return;
        }
        // 取卡规则引用的取卡配置id，查询取卡配置
        long configBoId = takeCardRule.getLong("takecardconfig.id");
        // An id of 0 means the rule has no config reference.
        if (configBoId == 0) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡配置");
            return;
        }
        List<DynamicObject> ruleConfigs = taskVo.getRuleConfigMap().get(configBoId);
        DynamicObject takeCardConfig = SignCardCommonService.getDyDate(ruleConfigs, matchVo.getMatchDate(), true);
        if (null == takeCardConfig) {
            LOG.warn("取卡匹配任务,处理校验卡未找到取卡配置");
            return;
        }
        // 取卡配置中休息类型的明细
        List<DynamicObject> takeCardConfigRest = takeCardConfig.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(e -> HRStringUtils.equalsIgnoreCase(e.getString("classtimetype"), "2"))
                .collect(Collectors.toList());
        // 如果没有休息类型的配置明细或者休息班次明细与休息类型的配置明细数量不相等则不生成校验卡
        if (CollectionUtils.isEmpty(takeCardConfigRest)
                || restShiftDetail.size() != takeCardConfigRest.size()) {
            // Rest details and rest config rows are later paired by position, so their counts must
            // match.
            return;
        }
        // 取配置明细中只生成启用校验卡的
        List<DynamicObject> needCheckList = takeCardConfigRest.stream()
                .filter(element -> element.getBoolean("isopenvalid")).collect(Collectors.toList());
        // A check card is built only when at least one rest row enables validation.
        if (CollectionUtils.isEmpty(needCheckList)) {
            return;
        }

        // Header fields are copied from matchVo. The date and shift identify which scheduled day
        // this check card belongs to.
        CheckCard checkCard = new CheckCard();
        checkCard.setAttPersonId(matchVo.getAttPersonId());
        checkCard.setAttFileId(matchVo.getAttFileId());
        checkCard.setAttFileBoId(matchVo.getAttFileBoId());
        checkCard.setWeek(matchVo.getWeek());
        checkCard.setDateTypeId(matchVo.getDateTypeId());
        checkCard.setOrgId(matchVo.getOrgId());
        checkCard.setAttCard(matchVo.getAttCardNo());
        checkCard.setShiftDate(matchVo.getLocalDate());
        checkCard.setShiftId(matchVo.getShift().getId());
        List<CheckCardEntry> entryList = new ArrayList<>(needCheckList.size());
        // The i-th rest detail pairs with the i-th rest config row, and only rows with isopenvalid
        // produce an entry. The list capacity equals the number of enabled rows, which is exactly
        // how many entries are added.
        for (int i = 0; i < restShiftDetail.size(); i++) {
            ShiftDetail detail = restShiftDetail.get(i);
            DynamicObject rest = takeCardConfigRest.get(i);
            if (rest.getBoolean("isopenvalid")) {
                CheckCardEntry entry = new CheckCardEntry();
                // The entry is labelled with the rest detail's shift period id.
                entry.setPointDesc(detail.getShiftPeriodId());
                LocalDateTime restStartDateTime =
                        CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefStartDay(), detail.getShiftStartDate());
                // Rest bounds are turned into UTC with the current day's offset. A local rest of
                // 12:00–13:00 with an offset of 8 becomes 04:00–05:00 UTC.
                LocalDateTime restStartUtc = restStartDateTime.minusHours(matchVo.getTimeDiff());
                LocalDateTime restEndDateTime =
                        CardMatchHelper.getAbsoluteDateTime(matchVo.getLocalDate(), detail.getRefEndDay(), detail.getShiftEndDate());
                LocalDateTime restEndUtc = restEndDateTime.minusHours(matchVo.getTimeDiff());
                // With no punches at all, the entry keeps only its point description and is still
                // added.
                if (!CollectionUtils.isEmpty(signCardList)) {
                    entry = fillCheckCard(entry, signCardList, multiCard, restStartUtc, restEndUtc, matchVo);
                }
                entryList.add(entry);
            }

        }
        checkCard.setEntryList(entryList);
        // One check card per call is added to the task-wide set.
        taskVo.getCheckCardSet().add(checkCard);
    }

    private static CheckCardEntry fillCheckCard(CheckCardEntry entry, List<SignCard> signCardList, MultiCard multiCard,
                                                LocalDateTime restStartUtc, LocalDateTime restEndUtc, MatchVo matchVo) {
        LocalDate localDate = matchVo.getLocalDate();
        for (SignCard signCard : signCardList) {
            LocalDateTime signPointUtc = signCard.getSignPointUtc();
            long sourceId = signCard.getSource();
            // Both rest bounds are inclusive: a punch at exactly restStartUtc or restEndUtc
            // qualifies.
            if (restStartUtc.compareTo(signPointUtc) <= 0 && signPointUtc.compareTo(restEndUtc) <= 0) {
                List<MultiCardEntry> entries = multiCard.getEntryList();
                boolean legal = true;
                // A punch is skipped when a multi-card entry already has the same UTC time and the
                // same source id, so one punch is not used as both a working card and a check
                // card.
                for (MultiCardEntry multiCardEntry : entries) {
                    if (null != multiCardEntry.getMultiPointUtc() && multiCardEntry.getMultiPointUtc().isEqual(signPointUtc)
                            && null != multiCardEntry.getSourceId() && sourceId == multiCardEntry.getSourceId()) {
                        legal = false;
                        break;
                    }
                }
                if (legal) {
                    entry.setTimeZoneId(signCard.getTimeZoneId());
                    entry.setCheckPoint(signCard.getSignPoint());
                    entry.setCheckPointUtc(signPointUtc);
                    entry.setSource(signCard.getSource());
                    entry.setAccessTag(signCard.getAccessTag());
                    entry.setDeviceId(signCard.getDeviceId());
                    entry.setSignCardId(signCard.getId());
                    // The point tag is derived from the punch's UTC time, the shift date and the
                    // current offset.
                    String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(), localDate, matchVo.getTimeDiff());
                    entry.setPointTag(pointTag);
                    entry.setPresetBiz1(signCard.getPresetBiz1());
                    entry.setPresetBiz2(signCard.getPresetBiz2());
                    return entry;
                }
            }
        }
        return entry;
    }


    /**
     * 计算今日取卡结束时间的逻辑方法
     *
     * @return 取卡结束时间
     */
    private static LocalDateTime getSearchCardEndPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo, Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        //取卡结束时间为班次最后结束时间+允许签退后时间段
        String lastRefEndDay = shift.getLastRefEndDay();
        // The end of the shift's last period is the base for the search end.
        int lastShiftEndDate = shift.getLastShiftEndDate();
        // The after-scope of the last must-sign entry is added, or the last time sequence's
        // end-after scope when the must-sign list is empty.
        LocalDateTime endTime = getSpecificDateTime(matchVo.getLocalDate(), lastRefEndDay, lastShiftEndDate, timeSeqList, false, mustSignInfoVos);
        //将当日排班本地时间转UTC
        endTime = endTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otEndLast = shiftVo.getOtEndLast();
        LocalDateTime mustSignLast = shiftVo.getMustSignLast();
        // 加班尾时间晚于班次尾时间时，按加班延后取卡
        if (otEndLast != null && mustSignLast.compareTo(otEndLast) < 0) {
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            LocalDateTime otDelayEndTime;
            if (matchVo.getTakeCardRule() != null
                    && takeCardRule.isOvertimeTakeCardMode()
                    && takeCardRule.getOtDelayRange() != null
                    && takeCardRule.getOtDelayRange() > 0) {
                // 加班取卡模式，取加班延迟时长配置时间
                otDelayEndTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange());
            } else {
                // 否则取最后一个时段的允许签退后时间段
                otDelayEndTime = otEndLast.plusMinutes(timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope());
            }
            // The later bound is kept. A shift end of 10:00 UTC plus 30 minutes gives 10:30,
            // overtime ending at 12:00 plus 60 gives 13:00, and 13:00 becomes the search end.
            endTime = endTime.compareTo(otDelayEndTime) > 0 ? endTime : otDelayEndTime;
        } else {
            // 否则清空加班尾时间
            shiftVo.setOtEndLast(null);
        }
        return endTime;
    }

    private static LocalDateTime getSpecificDateTime(LocalDate matchDate, String refDay, int startDate, List<TimeSeq> timeSeqList, boolean forward, List<MustSignInfoVo> mustSignInfoVos) {
        // The base local date-time comes from the match date, the reference-day code and the int
        // value, as resolved by CardMatchHelper.
        LocalDateTime absoluteDateTime = CardMatchHelper.getAbsoluteDateTime(matchDate, refDay, startDate);
        // With no time sequences, the base time is returned with no scope applied.
        if (!timeSeqList.isEmpty()) {
            if (forward) {
                int minute;
                // The must-sign entry's before-scope takes precedence, and the first time
                // sequence's start-before scope is used only when that entry is absent.
                Optional<MustSignInfoVo> eleFromList = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, 0);
                minute = eleFromList.isPresent() ? eleFromList.get().getsBeforeScope() :
                        timeSeqList.get(0).getStartBeforeScope();
                absoluteDateTime = absoluteDateTime.minusMinutes(minute);
            } else {
                int minute;
                // The end case uses the last must-sign entry's after-scope, again falling back to
                // the last time sequence.
                Optional<MustSignInfoVo> eleFromList = WTCCollectionIndexUtil.getEleFromList(mustSignInfoVos, mustSignInfoVos.size() - 1);
                minute = eleFromList.isPresent() ? eleFromList.get().geteAfterScope() :
                        timeSeqList.get(timeSeqList.size() - 1).getEndAfterScope();
                absoluteDateTime = absoluteDateTime.plusMinutes(minute);
            }
        }
        return absoluteDateTime;
    }

    /**
     * 计算今日取卡开始时间的逻辑方法
     *
     * @return 取卡开始时间
     */
    private static LocalDateTime getSearchCardBeginPoint(MatchVo matchVo, List<TimeSeq> timeSeqList, ShiftVo shiftVo, Shift shift, List<MustSignInfoVo> mustSignInfoVos) {
        //取卡开始时间为当天排班班次开始时间-允许签到前时间段
        String lastRefStartDay = shift.getLastRefStartDay();
        // The start of the shift's last-start period is the base for the search begin.
        int lastShiftStartDate = shift.getLastShiftStartDate();
        // The before-scope is subtracted from the base, and then the offset converts the result to
        // UTC.
        LocalDateTime beginTime = getSpecificDateTime(matchVo.getLocalDate(), lastRefStartDay, lastShiftStartDate, timeSeqList, true, mustSignInfoVos);
        //将当日排班本地时间转UTC
        beginTime = beginTime.minusHours(matchVo.getTimeDiff());
        LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
        LocalDateTime mustSignFirst = shiftVo.getMustSignFirst();
        // 加班首时间早于班次首时间时，按加班提前取卡
        if (otStartFirst != null && mustSignFirst.compareTo(otStartFirst) > 0) {
            TakeCardRule takeCardRule = matchVo.getTakeCardRule();
            LocalDateTime otDelayBeginTime;
            if (takeCardRule != null
                    && takeCardRule.isOvertimeTakeCardMode()
                    && takeCardRule.getOtDelayRange() != null
                    && takeCardRule.getOtDelayRange() > 0) {
                // 加班取卡模式，取加班延迟时长配置时间
                otDelayBeginTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange());
            } else {
                // 否则取第一个时段的允许签到前时间段
                otDelayBeginTime = otStartFirst.minusMinutes(timeSeqList.get(0).getStartBeforeScope());
            }
            // The earlier bound is kept. A shift start of 01:00 UTC minus 30 minutes gives 00:30,
            // overtime starting at 23:00 the previous day minus 60 gives 22:00, and 22:00 becomes
            // the search begin.
            beginTime = beginTime.compareTo(otDelayBeginTime) > 0 ? otDelayBeginTime : beginTime;
        } else {
            // 否则清空加班首时间
            shiftVo.setOtStartFirst(null);
        }
        return beginTime;
    }

    /**
     * 用签卡记录填充实际打卡点
     *
     * @param signCard  签卡记录
     * @param entry     实际打卡点
     * @param matchVo   matchVo
     */
    private static void fillMultiCard(SignCard signCard, MultiCardEntry entry, MatchVo matchVo) {
        LocalDateTime signPointUtc = signCard.getSignPointUtc();
        // The punch's local time becomes the effective point, and its UTC time is stored
        // separately below.
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setMultiPointUtc(signPointUtc);
        entry.setTimeZoneId(signCard.getTimeZoneId());
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        // The id is copied only when present, so a null id does not replace one already on the
        // entry.
        if (signCard.getId() != null) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        // The point tag needs a shift date and is left untouched when matchVo has none.
        if (matchVo.getLocalDate() != null) {
            // 计算打点标记
            String pointTag = CardMatchHelper.getPointTag(signPointUtc, matchVo.getLocalDate(), matchVo.getTimeDiff());
            entry.setPointTag(pointTag);
        }
    }


    /**
     * 从相同绝对时间的签卡记录中取最接近标准打卡时间的签卡记录
     *
     * @param signCardList  相同绝对时间的签卡记录
     * @param mustSignPoint 标准签到时间
     * @return 最接近标准签到时间的签卡记录
     */
    private static SignCard getRecentPoint(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint) {
        // The list is expected to hold at least one record. A single record is returned without
        // any comparison.
        if (signCardList.size() == 1) {
            return signCardList.get(0);
        }
        List<SignCard> result = new ArrayList<>(2);
        result.add(signCardList.get(0));
        // Distances are whole seconds, with both times read as UTC.
        long nearest = Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond()
                - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
        for (int index = 1; index < signCardList.size(); index++) {
            SignCard signCard = signCardList.get(index);
            long duration = Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond()
                    - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
            // Every record at the minimum distance is kept. For a must-sign of 09:00 and punches
            // at 08:58, 09:02 and 09:01, the distances are 120, 120 and 60 seconds, so only 09:01
            // remains.
            if (nearest >= duration) {
                if (nearest > duration) {
                    nearest = duration;
                    result.clear();
                    result.add(signCard);
                } else {
                    result.add(signCard);
                }
            }
        }
        if (result.size() == 1) {
            return result.get(0);
        }
        // 距离相同时:1-取第一条，其他取最后一条
        return HRStringUtils.equals("1", takeCardSameLen) ? result.get(0) : result.get(result.size() - 1);
    }

}
