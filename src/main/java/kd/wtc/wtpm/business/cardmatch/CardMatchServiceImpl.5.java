/*
 * Matches one attendance person's raw clock records for one day against that day's shift, using
 * the take-card rule's must-sign points. processNotOffShift is the entry path. It checks that a
 * rule and must-sign points exist and takes boundaries from the previous and next day's shifts. It
 * then converts the points to UTC, works out a search window, filters the person's cards into it
 * and hands them to multi-card or once-card processing. The other helpers build UTC ranges for
 * off-shift matching, pick a first or last card, and fill MultiCardEntry objects. All results are
 * written into the shared MatchTaskVo maps and lists, keyed by person and date.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.OffShiftTakeCardRangeEvent;
import kd.wtc.wtbs.common.constants.takecard.CardRuleConstants;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.enums.MatchStatusEnum;

/**
 * Apart from the logger, the class holds no state of its own; every method reads and writes
 * through the MatchTaskVo, MatchVo and ShiftVo it is given.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    /**
     * 日志器
     */
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * Only the first (on-duty) side is filled here, from the day's on-sign card held in the task;
     * a false first does nothing.
     */
    private static void fillMultiEntryForIntersectionOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                                              MultiCardEntry multiEntry, boolean first, ShiftVo shiftVo) {
        // An entry that already has an effective point is left as it is, so whichever fill ran
        // earlier wins.
        if (null != multiEntry.getEffectivePoint()) {
            return;
        }
        if (first) {
            Map<LocalDate, SignCard> onSignCard = taskVo.getOnSignMap()
                    .get(matchVo.getAttPersonId());
            // A missing per-person map or a missing card for the match date means there is nothing
            // to fill.
            if (null == onSignCard || null == onSignCard.get(matchVo.getLocalDate())) {
                return;
            }
            SignCard signCard = onSignCard.get(matchVo.getLocalDate());
            // A null preMustSignLast means there is no earlier bound. isBefore is strict: with
            // preMustSignLast at 08:00 UTC, a card at 07:50 is skipped and a card at exactly 08:00
            // is used.
            if (null == shiftVo.getPreMustSignLast()
                    || !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
                fillMultiCard(signCard, multiEntry, matchVo);
            }

        }
    }

    /**
     * Copies the card's point, UTC time, zone, source, device and business fields into the entry,
     * and derives the point tag from the UTC time, the match date and the time difference. It then
     * records the card's UTC time as the person's work start (first) or work end for that date in
     * the task's shared maps.
     */
    private static void fillMultiEntryForSignCard(SignCard signCard, MultiCardEntry entry,
                                                  MatchVo matchVo, MatchTaskVo taskVo, boolean first) {
        entry.setEffectivePoint(signCard.getSignPoint());
        entry.setMultiPointUtc(signCard.getSignPointUtc());
        entry.setTimeZoneId(signCard.getTimeZoneId());
        entry.setSourceId(signCard.getSource());
        entry.setDeviceId(signCard.getDeviceId());
        entry.setAccessTag(signCard.getAccessTag());
        entry.setPresetBiz1(signCard.getPresetBiz1());
        entry.setPresetBiz2(signCard.getPresetBiz2());
        String pointTag = CardMatchHelper.getPointTag(signCard.getSignPointUtc(),
                matchVo.getLocalDate(), matchVo.getTimeDiff());
        entry.setPointTag(pointTag);
        // When the card has no id, the entry keeps whatever sign-card id it already held.
        if (signCard.getId() != null) {
            entry.setSignCardId(signCard.getId());
        }
        entry.setApplyReasonId(signCard.getApplyReasonId());
        //保存员工每日首末打卡点
        if (first) {
            Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap()
                    .get(matchVo.getAttPersonId());
            // The inner map is created on first use and put back below, so later dates for the
            // same person land in the same map; a second call for the same person and date
            // overwrites the time.
            if (null == workStartMap) {
                workStartMap = new HashMap<>(16);
            }
            workStartMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkStartMap()
                    .put(matchVo.getAttPersonId(), workStartMap);
        } else {
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap()
                    .get(matchVo.getAttPersonId());
            if (null == workEndMap) {
                workEndMap = new HashMap<>(16);
            }
            workEndMap.put(matchVo.getLocalDate(), signCard.getSignPointUtc());
            taskVo.getWorkEndMap()
                    .put(matchVo.getAttPersonId(), workEndMap);
        }
    }

    /**
     * Applies manually tagged points stored per person and date under the keys "start" and "end".
     * The start tag is used only for the first side and the end tag only for the last side. With
     * no tags for the person or date the entry is untouched.
     */
    private static void fillMultiEntryForPointTag(MatchTaskVo taskVo, MatchVo matchVo,
                                                  MultiCardEntry multiEntry, boolean first, ShiftVo shiftVo) {
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null == tagMap) {
            return;
        }
        Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
        if (null == map) {
            return;
        }
        // Sharing is true only when a take-card rule exists and has card sharing enabled; a null
        // rule counts as not shared.
        boolean shiftShare = null != matchVo.getTakeCardRule() && matchVo.getTakeCardRule().isCardShare();
        PointTagLog start = map.get("start");
        if (null != start && first) {
            fillMultiCardManualStart(multiEntry, shiftVo, start, shiftShare);
        }

        PointTagLog end = map.get("end");
        if (null != end && !first) {
            fillMultiCardManualEnd(multiEntry, shiftVo, end, shiftShare);
        }

    }

    /**
     * 按上班或下班获取打卡记录，先按交叉规则获取，没有获取到，则按非排班取卡范围获取
     */
    private static SignCard getOffShiftSignCard(MatchVo matchVo, boolean first,
                                                List<SignCard> signCardList, LocalDateTime firstDateTime,
                                                ShiftVo shiftVo,
                                                OffRangeVo offRangeVo, MatchTaskVo taskVo) {
        // A null or empty list returns null before any rule lookup.
        if (CollectionUtils.isEmpty(signCardList)) {
            return null;
        }
        SignCard signCard;
        if (first) {
            // The index 0 asks the intersection lookup for the on-duty side and 1 (below) for the
            // off-duty side; only when that finds nothing does the off-shift range lookup run.
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 0,
                    firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftFirstSignCard(offRangeVo, shiftVo, matchVo,
                        signCardList);
            }

        } else {
            signCard = getOffSignCardByIntersection(signCardList, matchVo, taskVo, 1,
                    firstDateTime, shiftVo);
            if (null == signCard) {
                signCard = CardMatchHelper.getOffShiftLastSignCard(offRangeVo, shiftVo, matchVo,
                        signCardList, firstDateTime);
            }
        }

        return signCard;
    }

    /**
     * Chooses the rule, date, shift and time difference of the previous or next day when refDay
     * names that day, otherwise those of the match day itself. It turns the rule's off-shift
     * offsets into a UTC range and lets an optional plugin replace them first.
     */
    private static OffRangeVo genOffRangeVo(String refDay, MatchVo matchVo, MatchTaskVo taskVo) {
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        LocalDate localDate = matchVo.getLocalDate();
        Shift shift = matchVo.getShift();
        int timeDiff = matchVo.getTimeDiff();
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getPreTakeCardRule();
            localDate = matchVo.getLocalDate().minusDays(1);
            shift = matchVo.getPreShift();
            timeDiff = matchVo.getPreTimeDiff();
        } else if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, refDay)) {
            takeCardRule = matchVo.getNextTakeCardRule();
            localDate = matchVo.getLocalDate().plusDays(1);
            shift = matchVo.getNextShift();
            timeDiff = matchVo.getNextTimeDiff();
        }
        // 日期偏移值
        int start = takeCardRule.getOffShiftStart();
        int end = takeCardRule.getOffShiftEnd();
        // 已知时间段且开始参照日期是前一天，时间值为负数，且偏移到前一天
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, takeCardRule.getOffRefDayStart())) {
            // The result is negative, so plusSeconds below moves the start back before localDate's
            // midnight.
            start = -(CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT - start);
        }
        // 已知时间段且结束参照日期是后一天
        if (HRStringUtils.equals(TakeCardRuleRefDayEnum.NEXT_DAY.refDay, takeCardRule.getOffRefDayEnd())) {
            end = CardRuleConstants.TAKE_CARD_END_TIME_DEFAULT + end;
        }
        // The event carries person, date, file id, shift id and the two offsets; the range is read
        // back from the event afterwards whether or not a plugin ran.
        OffShiftTakeCardRangeEvent param =
                new OffShiftTakeCardRangeEvent(matchVo.getAttPersonId(), localDate,
                        matchVo.getAttFileBoId(), shift.getId(), start, end);
        // 存在非排班取卡范围插件时，由插件调整取卡范围
        if (null != taskVo.getOffShiftExtWTCPluginProxy()) {
            taskVo.getOffShiftExtWTCPluginProxy().invokeReplace(plugin ->
                    ((CardMatchOffShiftExtPlugin) plugin).setOffShiftTakeCardRange(param));
        }
        start = param.getRangeStartSecords();
        end = param.getRangeEndSecords();
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,off shift rangeStart：{},rangeEnd：{}", start, end);
        }
        //按时差换算为UTC时间
        LocalDateTime startDateTime = localDate.atStartOfDay()
                .plusSeconds(start);
        // The time difference is hours ahead of UTC, so subtracting it gives UTC; the end is
        // converted the same way.
        LocalDateTime startUtc = startDateTime.minusHours(timeDiff);

        LocalDateTime endDateTime = localDate.atStartOfDay()
                .plusSeconds(end);
        LocalDateTime endUtc = endDateTime.minusHours(timeDiff);

        OffRangeVo offRangeVo = new OffRangeVo();
        offRangeVo.setRangeStart(startUtc);
        offRangeVo.setRangeEnd(endUtc);
        return offRangeVo;
    }

    /**
     * Returns false after recording a failure, or true once the cards have been handed to the
     * attendance-mode processing. A failure adds the date-prefixed message to the exception log,
     * adds the file and person ids to the summary's fail sets, and marks the detail FAIL.
     */
    private static boolean processNotOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                              ExLogVo exLog,
                                              MatchDetailVo detailVo, TaskSummaryVo summary) {
        String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7",
                "wtc-wtpm-business", new Object[0]);
        // 1 常规校验
        if (null == matchVo.getShift().getTakeCardRule()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则", matchVo.getAttPersonId(),
                        matchVo.getLocalDate());
            }
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        //取卡规则中时间段
        List<TimeSeq> timeSeqList = matchVo.getTakeCardRule().getTimeSeqList();
        // 2 必打卡点
        List<MustSignInfoVo> shiftMustSignList =
                CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(),
                        timeSeqList, matchVo.getLocalDate());
        // 4 校验
        if (CollectionUtils.isEmpty(shiftMustSignList)) {
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
            summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 5 必打卡点
        MustSignInfoVo preShiftLatestEndTimeMustSign = null;
        TakeCardRule preTakeCardRule = matchVo.getPreTakeCardRule();
        Shift preShift = matchVo.getPreShift();
        // The previous day counts only when it is a shift other than off-non-plan and has its own
        // rule; its must-sign points are computed for the day before.
        if (preShift != null && !preShift.getOffNonPlan() && preTakeCardRule != null) {
            List<TimeSeq> preTimeSeqList = preTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> preShiftMustSignList =
                    CardMatchHelper.getShiftMustSignList(preShift.getShiftDetailList(), preTimeSeqList,
                            matchVo.getLocalDate().minusDays(1));
            if (WTCCollections.isNotEmpty(preShiftMustSignList)) {
                // 前一天排班最晚的下班点，最后一个下班点（获取最晚的下班卡）
                preShiftLatestEndTimeMustSign = preShiftMustSignList.stream()
                        .filter(mustSign -> !mustSign.getSignOn())
                        .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign))
                        .orElse(null);
            }
        }
        // When the previous day is an off-non-plan shift, the first block was skipped, and the
        // boundary becomes an off-duty point at today's midnight.
        if (preShiftLatestEndTimeMustSign == null && preShift != null && preShift.getOffNonPlan()) {
            MustSignInfoVo boundaryMustSign = new MustSignInfoVo();
            boundaryMustSign.setSignOn(false);
            boundaryMustSign.setAbsoluteSign(matchVo.getLocalDate().atStartOfDay());
            preShiftLatestEndTimeMustSign = boundaryMustSign;
        }
        // 后一天排班最早的上班打卡点（获取最早的上班卡）
        MustSignInfoVo nextShiftEarliestStartTimeMustSign = null;
        Shift nextShift = matchVo.getNextShift();
        TakeCardRule nextTakeCardRule = matchVo.getNextTakeCardRule();
        // The next day is handled the same way, keeping its earliest on-duty point; the list
        // variable here holds next-day points despite its name.
        if (nextShift != null && !nextShift.getOffNonPlan() && nextTakeCardRule != null) {
            List<TimeSeq> nextTimeSeqList = nextTakeCardRule.getTimeSeqList();
            List<MustSignInfoVo> preShiftMustSignList =
                    CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(), nextTimeSeqList,
                            matchVo.getLocalDate().plusDays(1));
            if (WTCCollections.isNotEmpty(preShiftMustSignList)) {
                nextShiftEarliestStartTimeMustSign = preShiftMustSignList.stream()
                        .filter(MustSignInfoVo::getSignOn)
                        .min(Comparator.comparing(MustSignInfoVo::getAbsoluteSign))
                        .orElse(null);
            }

        }
        // If today's latest off-duty point falls at 02:00 the next day, that becomes the on-duty
        // boundary; if it falls at 18:00 today, the next day's midnight is used instead.
        if (nextShiftEarliestStartTimeMustSign == null && nextShift != null && nextShift.getOffNonPlan()) {
            MustSignInfoVo boundaryMustSign = new MustSignInfoVo();
            boundaryMustSign.setSignOn(true);
            // 当天排班中最晚一次下班打卡点跨到后一天时，以其作为上班卡边界，否则取后一天零点
            MustSignInfoVo latestOffDuty = shiftMustSignList.stream().filter(m -> !m.getSignOn())
                    .max(Comparator.comparing(MustSignInfoVo::getAbsoluteSign)).orElse(null);
            if (latestOffDuty != null && latestOffDuty.getAbsoluteSign().toLocalDate().isAfter(matchVo.getLocalDate())) {
                boundaryMustSign.setAbsoluteSign(latestOffDuty.getAbsoluteSign());
            } else {
                boundaryMustSign.setAbsoluteSign(matchVo.getLocalDate().plusDays(1).atStartOfDay());
            }
            nextShiftEarliestStartTimeMustSign = boundaryMustSign;
        }
        // UTC time, time difference and zone must be set before the range steps below, which
        // receive this same list.
        for (MustSignInfoVo info : shiftMustSignList) {
            info.setAbsoluteSignUtc(info.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
            info.setTimeDiff(matchVo.getTimeDiff());
            info.setTimeZoneId(matchVo.getTimeZoneId());
        }
        // The two range steps run in this order, and only the second is given the previous and
        // next day boundaries.
        processTakeRangeForVaBill(shiftMustSignList, matchVo, taskVo);

        processTakeRangeForTpBill(shiftMustSignList, matchVo, taskVo,
                preShiftLatestEndTimeMustSign, nextShiftEarliestStartTimeMustSign);

        // 8 排班用于匹配的打卡参数
        matchVo.setShiftMustSignList(shiftMustSignList);
        ShiftVo shiftVo = generateShiftVo(taskVo, shiftMustSignList, matchVo);
        //取卡范围开始时间
        LocalDateTime beginTime = getSearchCardBeginPoint(matchVo, timeSeqList, shiftVo,
                matchVo.getShift(), shiftMustSignList);
        //取卡范围结束时间
        LocalDateTime endTime = getSearchCardEndPoint(matchVo, timeSeqList, shiftVo,
                matchVo.getShift(), shiftMustSignList);
        //获取取卡范围内的原始打卡记录
        List<SignCard> signCardList = null != matchVo.getAllSignCards() ? matchVo
                .getAllSignCards().stream()
                .filter(signCard -> null != signCard.getSignPointUtc()
                        && signCard.getSignPointUtc().compareTo(beginTime) >= 0
                        && signCard.getSignPointUtc().compareTo(endTime) <= 0)
                .collect(Collectors.toList()) : null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,beginTime[{}],endTime[{}],signcardsize={}", beginTime,
                    endTime, null != signCardList ? signCardList.size() : 0);
        }
        //判断是多卡,还是单卡
        if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            processMultiCard(taskVo, matchVo, signCardList, shiftVo);
        } else if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            processOnceCard(taskVo, matchVo, signCardList, shiftVo);
        }

        return true;
    }

}
