/*
 * Computes the clock-in windows that cross a day boundary for one attendance person and date: the
 * stretch shared by the current day and the previous or next day, plus the leftover pieces that
 * belong to only one side. Each builder starts from the current day's range, which is either the
 * scope around the working shift's last must-sign point or the off-day range from genOffRangeVo.
 * It then takes the neighbouring day's range, which is either that day's off-day range or the
 * scope around its nearest must-sign point. Both ranges are clamped against nearby sign points,
 * overtime and leave, then intersected. Must-sign points are moved to UTC by subtracting the day's
 * hour offset before any comparison. A null result means no shared window, and then no leftover
 * pieces are produced either.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Declares no fields and only private static methods, so each result is built solely from the
 * MatchVo and MatchTaskVo passed in and the helpers inherited from MatchService, such as
 * genOffRangeVo, getTimeDiff, setTakeCardRuleProperties and checkVaCoverMustPoint.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    /**
     * Returns true when any leave time slot contains the must-sign point, inclusive at both ends.
     * The point used is the local absoluteSign, not the UTC value. Entries with no slot list, and
     * slots missing a start or an end, are skipped rather than treated as covering.
     */
    private static boolean checkVaEntryCoverMustPoint(List<VaBillEntryEntityValidVo> entryList, MustSignInfoVo mustInfo) {
        Date mustPoint = WTCDateUtils.toDate(mustInfo.getAbsoluteSign());
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()) {
                    continue;
                }
                // Cutting seconds and milliseconds off both ends lets a slot starting at 08:00:30
                // still cover a point at exactly 08:00.
                Date vaStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                if (!vaStart.after(mustPoint) && !vaEnd.before(mustPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the window shared by the current off day's range and the previous day. It returns
     * null when there is no previous shift or the two ranges do not overlap.
     */
    private static TakeCardRangeVo getOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
        if (null == matchVo.getPreShift()) {
            return null;
        }
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        // Both conditions must hold for the previous day to contribute its own off-day range; any
        // other previous shift is judged by its last must-sign point instead.
        if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
            OffRangeVo preOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);
            Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            // When the previous day has a recorded work start, the previous range is pushed to one
            // second after it if it began earlier. For example, a range starting at 05:00 with a
            // work start of 08:00 becomes 08:00:01.
            if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1))) {
                // 前一天区间开始不早于前一天的上班开始时间
                if (preOffRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
                    preOffRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
                }
            }
            // Intersection takes the later start and the earlier end. For example, a current range
            // of 06:00–20:00 and a previous range of 08:00:01–12:00 share 08:00:01–12:00.
            LocalDateTime start = curStart.isAfter(preOffRangeVo.getRangeStart()) ? curStart : preOffRangeVo.getRangeStart();
            LocalDateTime end = curEnd.isBefore(preOffRangeVo.getRangeEnd()) ? curEnd : preOffRangeVo.getRangeEnd();
            // The test is strict, so ranges that only touch at one instant give null.
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // The pre piece is the part of the previous range before the shared start, and the
                // out piece is the part of the current range after the shared end. Each piece
                // stops one second short so no instant lands in two pieces. In the example above
                // there is no pre piece, and the out piece is 12:00:01–20:00.
                if (preOffRangeVo.getRangeStart().isBefore(start)) {
                    rangeVo.setPreRangeStart(preOffRangeVo.getRangeStart());
                    rangeVo.setPreRangeEnd(start.minusSeconds(1));
                }
                if (end.isBefore(curEnd)) {
                    rangeVo.setRangeOutStart(end.plusSeconds(1));
                    rangeVo.setRangeOutEnd(curEnd);
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffPreOutRangeOffShift(matchVo, taskVo, offRangeVo);
        }
    }

    /**
     * Handles a previous day that is not an unplanned off day by pairing the scope around its last
     * must-sign point with the current off-day range. It returns null when that day has no
     * must-sign points, when its last point's end rule is not LATEST, or when there is no overlap.
     */
    private static TakeCardRangeVo genNotOffPreOutRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(), matchVo.getPreTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().minusDays(1));
        if (HRCollUtil.isEmpty(preMustList)) {
            return null;
        }
        MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
        if (TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
            // Subtracting preTimeDiff hours moves the local point to UTC, so 18:00 with an offset
            // of 8 becomes 10:00. Both values are set before the scope getters below are read.
            preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfo.setTimeDiff(matchVo.getPreTimeDiff());
        } else {
            return null;
        }
        LocalDateTime preStart = preInfo.getEndBeforeScope();
        LocalDateTime preEnd = preInfo.getEndAfterScope();
        // 当前区间开始不早于前一天最后一个卡点
        if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
            curStart = preInfo.getAbsoluteSignUtc();
        }
        // With an earlier point on the previous day, the previous range is moved to one second
        // after that point if it started earlier. For example, a second-to-last point at 12:00 UTC
        // moves a 11:00 start to 12:00:01, so a punch near the earlier point is not taken here.
        if (preMustList.size() > 1) {
            MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
            preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
            if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
                preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1);
            }
        }
        // Example: preStart 17:00, preEnd 23:00, curStart 18:00 and curEnd 23:59 give a shared
        // 18:00–23:00, a pre piece 17:00–17:59:59 and an out piece 23:00:01–23:59.
        LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
        LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (preStart.isBefore(start)) {
                rangeVo.setPreRangeStart(preStart);
                rangeVo.setPreRangeEnd(start.minusSeconds(1));
            }
            if (end.isBefore(curEnd)) {
                rangeVo.setRangeOutStart(end.plusSeconds(1));
                rangeVo.setRangeOutEnd(curEnd);
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }

    /**
     * Builds the window between a working current day and the next day. The current range is the
     * scope around the current shift's last must-sign point. It returns null with no next shift or
     * no current must-sign points.
     */
    private static TakeCardRangeVo getNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, ShiftVo shiftVo) {
        if (null == matchVo.getNextShift()) {
            return null;
        }
        List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(), matchVo.getTakeCardRule().getTimeSeqList(), matchVo.getLocalDate());
        if (HRCollUtil.isEmpty(mustList)) {
            return null;
        }
        MustSignInfoVo curInfo = mustList.get(mustList.size() - 1);
        // The last point is moved to UTC with the current day's offset before its scope is read.
        // Later clamps compare against this UTC value.
        curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
        curInfo.setTimeDiff(matchVo.getTimeDiff());
        LocalDateTime curStart = curInfo.getEndBeforeScope();
        LocalDateTime curEnd = curInfo.getEndAfterScope();
        // 加班和当前卡差几个小时，将结束时间，扩充几个小时
        if (null != shiftVo.getOtEndLast()) {
            // Example: last point 18:00 UTC, overtime ending 21:00 and a range end of 20:00 gives
            // a range end of 23:00.
            if (shiftVo.getOtEndLast().isAfter(curInfo.getAbsoluteSignUtc())) {
                Duration duration = Duration.between(curInfo.getAbsoluteSignUtc(), shiftVo.getOtEndLast());
                curEnd = curEnd.plusSeconds(duration.getSeconds());
            }
        }
        // An unplanned off next day contributes its off-day range, which may be trimmed by the day
        // after it.
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);
            // The day after next is matchDate plus two days. It counts only when a shift exists
            // for it and that shift is not an unplanned off day. Its take-card rule version valid
            // on that date is then looked up in ruleMap by rule id.
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
                Shift nextShift = nextShiftOptional.get();
                long ruleBoId = nextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                // 获取第后天的取卡规则
                DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextTakeCardRuleDy) {
                    TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(), nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        // That day's first point is moved to UTC with that day's own offset from
                        // getTimeDiff, then caps the next range end. For example, a range ending
                        // at 09:00 with a first point at 08:00 UTC is cut to 08:00.
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if ((null != infoVo) && (null != timeZoneVo)) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }
            // 次日区间开始不早于当日最后一个卡点
            if (nextOffRangeVo.getRangeStart().isBefore(curInfo.getAbsoluteSignUtc())) {
                nextOffRangeVo.setRangeStart(curInfo.getAbsoluteSignUtc());
            }
            // 获取规则时间的交集
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // The next piece is the part of the next range after the shared end, and the out
                // piece is the part of the current range before the shared start. For example,
                // current 17:00–23:00 and next 18:00–08:00 share 18:00–23:00, leave 23:00:01–08:00
                // as the next piece and 17:00–17:59:59 as the out piece.
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                if (start.isAfter(curStart)) {
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffNextOnRange(matchVo, taskVo, curInfo, curStart, curEnd);
        }
    }

    /**
     * Handles a working next day by pairing its first must-sign point's scope with the current
     * range. curInfo must already carry its UTC value. It returns null when the next day has no
     * points, when the first point's start rule is not EARLIEST, when leave covers that point, or
     * when there is no overlap.
     */
    private static TakeCardRangeVo genNotOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo, LocalDateTime curStart, LocalDateTime curEnd) {
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(), matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);
        if (TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            // 次日第一个卡点被休假覆盖时不取区间
            boolean isVaPreLast = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaPreLast) {
                return null;
            }
            // The leave check runs first, so a covered point is never converted. Conversion uses
            // the next day's offset, before the scopes are read.
            nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfo.setTimeDiff(matchVo.getNextTimeDiff());
        } else {
            return null;
        }
        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();
        // 次日加班开始早于第一个卡点时，区间开始按差值前移
        Map<Date, OtDutyDateStartEndTime> map = taskVo.getOtApplyMap().get(matchVo.getAttPersonId());
        if (!CollectionUtils.isEmpty(map)) {
            if (null != map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)))) {
                OtDutyDateStartEndTime otApply = map.get(WTCDateUtils.toDate(matchVo.getLocalDate().plusDays(1)));
                if (null != otApply && otApply.getStartTime() != null) {
                    // Overtime start is moved to UTC with the next day's offset. For example, a
                    // first point at 09:00 UTC and overtime starting at 07:00 UTC move nextStart
                    // two hours earlier.
                    LocalDateTime start = WTCDateUtils.toLocalDateTime(otApply.getStartTime());
                    start = start.minusHours(matchVo.getNextTimeDiff());
                    if (nextInfo.getAbsoluteSignUtc().isAfter(start)) {
                        Duration duration = Duration.between(start, nextInfo.getAbsoluteSignUtc());
                        nextStart = nextStart.minusSeconds(duration.getSeconds());
                    }
                }
            }
        }
        // 当日区间结束不晚于次日第一个卡点
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }
        // 次日区间开始不早于当日最后一个卡点
        if (nextStart.isBefore(curInfo.getAbsoluteSignUtc())) {
            nextStart = curInfo.getAbsoluteSignUtc();
        }
        // A second point on the next day caps the next range one second before it. For example, a
        // second point at 12:00 UTC turns a 13:00 end into 11:59:59.
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }

        // The intersection and its leftover pieces follow the same rules as the off-day branch
        // above: the next piece follows the shared end, and the out piece precedes the shared
        // start.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (nextEnd.isAfter(end)) {
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            if (start.isAfter(curStart)) {
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }

    /**
     * Same as getNextOnRange, except the current range is the current off-day range. There is no
     * current last sign point to clamp the next range against, so that step is absent here.
     */
    private static TakeCardRangeVo getOffNextOnRange(MatchVo matchVo, MatchTaskVo taskVo) {
        if (null == matchVo.getNextShift()) {
            return null;
        }
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        if (matchVo.getNextShift().isOff() && matchVo.getNextShift().getOffNonPlan()) {
            OffRangeVo nextOffRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, matchVo, taskVo);
            Date nextNextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 2);
            Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextNextDate);
            if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
                Shift nextShift = nextShiftOptional.get();
                long ruleBoId = nextShift.getTakeCardRule().getId();
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                // 获取第后天的取卡规则
                DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextNextDate, true);
                if (null != nextTakeCardRuleDy) {
                    TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                    List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(), nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextNextDate));
                    if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                        MustSignInfoVo infoVo = shiftMustSignList.get(0);
                        TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextNextDate), matchVo);
                        if ((null != infoVo) && (null != timeZoneVo)) {
                            infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                            if (infoVo.getAbsoluteSignUtc().isBefore(nextOffRangeVo.getRangeEnd())) {
                                nextOffRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                            }
                        }
                    }
                }
            }
            // 获取规则时间的交集
            LocalDateTime start = nextOffRangeVo.getRangeStart().isAfter(curStart) ? nextOffRangeVo.getRangeStart() : curStart;
            LocalDateTime end = curEnd.isBefore(nextOffRangeVo.getRangeEnd()) ? curEnd : nextOffRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                if (nextOffRangeVo.getRangeEnd().isAfter(end)) {
                    rangeVo.setNextRangeStart(end.plusSeconds(1));
                    rangeVo.setNextRangeEnd(nextOffRangeVo.getRangeEnd());
                }
                if (start.isAfter(curStart)) {
                    rangeVo.setRangeOutStart(curStart);
                    rangeVo.setRangeOutEnd(start.minusSeconds(1));
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            } else {
                return null;
            }
        } else {
            return genNotOffNextOnRangeOffShift(matchVo, taskVo, offRangeVo);
        }
    }

    /**
     * Mirrors genNotOffNextOnRange for a current off day. It uses the off-day range as the current
     * range, makes no overtime adjustment, and does not clamp the next start against a current
     * sign point.
     */
    private static TakeCardRangeVo genNotOffNextOnRangeOffShift(MatchVo matchVo, MatchTaskVo taskVo, OffRangeVo offRangeVo) {
        LocalDateTime curStart = offRangeVo.getRangeStart();
        LocalDateTime curEnd = offRangeVo.getRangeEnd();
        List<MustSignInfoVo> nextMustList = CardMatchHelper.getShiftMustSignList(matchVo.getNextShift().getShiftDetailList(), matchVo.getNextTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().plusDays(1));
        if (HRCollUtil.isEmpty(nextMustList)) {
            return null;
        }
        MustSignInfoVo nextInfo = nextMustList.get(0);
        if (TaskCardModeEnum.EARLIEST.getCode().equals(nextInfo.getsTakeCardRule())) {
            // 次日第一个卡点被休假覆盖时不取区间
            boolean isVaPreLast = checkVaCoverMustPoint(nextInfo, taskVo, matchVo);
            if (isVaPreLast) {
                return null;
            }
            nextInfo.setAbsoluteSignUtc(nextInfo.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfo.setTimeDiff(matchVo.getNextTimeDiff());
        } else {
            return null;
        }
        LocalDateTime nextStart = nextInfo.getStartBeforeScope();
        LocalDateTime nextEnd = nextInfo.getStartAfterScope();
        // 当日区间结束不晚于次日第一个卡点
        if (curEnd.isAfter(nextInfo.getAbsoluteSignUtc())) {
            curEnd = nextInfo.getAbsoluteSignUtc();
        }
        // A second point on the next day caps the next range one second before it, so a punch for
        // that point is not drawn into this window.
        if (nextMustList.size() > 1) {
            MustSignInfoVo nextInfoNext = nextMustList.get(1);
            nextInfoNext.setAbsoluteSignUtc(nextInfoNext.getAbsoluteSign().minusHours(matchVo.getNextTimeDiff()));
            nextInfoNext.setTimeDiff(matchVo.getNextTimeDiff());
            if (nextEnd.isAfter(nextInfoNext.getAbsoluteSignUtc())) {
                nextEnd = nextInfoNext.getAbsoluteSignUtc().minusSeconds(1);
            }
        }
        // Later start and earlier end form the shared window. For example, next 07:00–10:00 and
        // current 00:00–09:00 UTC share 07:00–09:00, with out piece 00:00–06:59:59 and next piece
        // 09:00:01–10:00.
        LocalDateTime start = nextStart.isAfter(curStart) ? nextStart : curStart;
        LocalDateTime end = curEnd.isBefore(nextEnd) ? curEnd : nextEnd;
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            if (nextEnd.isAfter(end)) {
                rangeVo.setNextRangeStart(end.plusSeconds(1));
                rangeVo.setNextRangeEnd(nextEnd);
            }
            if (start.isAfter(curStart)) {
                rangeVo.setRangeOutStart(curStart);
                rangeVo.setRangeOutEnd(start.minusSeconds(1));
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        } else {
            return null;
        }
    }
}
