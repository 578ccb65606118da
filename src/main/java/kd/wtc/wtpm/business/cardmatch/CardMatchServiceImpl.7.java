/*
 * Picks sign-in cards for the multi-card entries of one attendance shift on one date and writes
 * the chosen time, tag, source and device onto those entries. Cards that fall inside a mid-shift
 * break can be flagged so that, when rest cards are shared, one card may close the work period
 * before the break and open the one after it. Manual point tags for the first and last entries can
 * replace the picked points, but only when they fall outside the neighbouring shifts' must-sign
 * windows. Each entry's candidate cards are narrowed by neighbouring effective points,
 * neighbouring shifts and neighbouring entries' must points, and then one card is chosen by the
 * take-card mode or by the intersection rule.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * Helpers that match sign cards to must-sign points: marking cards in rest periods, filling multi-card
 * entries from manual point tags, selecting legal cards for an entry, and resolving intersection-rule cards.
 */
public class CardMatchServiceImpl extends MatchService implements  CardMatchConstants {

    /**
     * Shared logger; the debug calls below check isDebugEnabled first, so their arguments are only
     * formatted when debug output is on.
     */
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * Does nothing unless the take-card rule shares rest cards, the shift has details, there are
     * cards and at least one detail has out-work type "B". Every time is moved back by timeDiff
     * hours so it can be compared with the UTC sign points.
     */
    private static void markSignCardBetweenRestTime(Shift shift, List<SignCard> signCardList, MatchVo matchVo) {
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        if (!restCardShare) {
            return;
        }
        List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
        if (CollectionUtils.isEmpty(shiftDetailList) || CollectionUtils.isEmpty(signCardList)) {
            return;
        } else {
            // The break details are collected first, but positions are still looked up in the full
            // detail list, because the neighbours of a break are work details.
            List<ShiftDetail> breakDetailList = shiftDetailList.stream().filter(detail -> StringUtils.equals(detail.getOutWorkType(), "B")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(breakDetailList)) {
                return;
            }
            LocalDate matchDate = matchVo.getLocalDate();
            for (SignCard signCard : signCardList) {
                for (ShiftDetail shiftDetail : breakDetailList) {
                    if (!StringUtils.equals(shiftDetail.getOutWorkType(), "B")) {
                        continue;
                    }
                    // Example: a break from 12:00 to 13:00 on the match date with timeDiff 8 gives
                    // 04:00 to 05:00; a card at 04:30 UTC falls inside it.
                    LocalDateTime start = CardMatchHelper.getAbsoluteDateTime(matchDate, shiftDetail.getRefStartDay(), shiftDetail.getShiftStartDate());
                    LocalDateTime startFinal = start.minusHours(matchVo.getTimeDiff());
                    LocalDateTime end = CardMatchHelper.getAbsoluteDateTime(matchDate, shiftDetail.getRefEndDay(), shiftDetail.getShiftEndDate());
                    LocalDateTime endFinal = end.minusHours(matchVo.getTimeDiff());
                    LocalDateTime signPointUtc = signCard.getSignPointUtc();
                    // The neighbours come from the position in the full list; for the first or
                    // last detail one neighbour is null, and that break is never matched.
                    int index = shiftDetailList.indexOf(shiftDetail);
                    ShiftDetail preShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index - 1).orElse(null);
                    LocalDateTime preEnd = preShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, preShiftDetail.getRefEndDay(), preShiftDetail.getShiftEndDate()) : null;
                    LocalDateTime preEndFinal = preEnd != null ? preEnd.minusHours(matchVo.getTimeDiff()) : null;
                    ShiftDetail nextShiftDetail = WTCCollectionIndexUtil.getEleFromList(shiftDetailList, index + 1).orElse(null);
                    LocalDateTime nextStart = nextShiftDetail != null ? CardMatchHelper.getAbsoluteDateTime(matchDate, nextShiftDetail.getRefStartDay(), nextShiftDetail.getShiftStartDate()) : null;
                    LocalDateTime nextStartFinal = nextStart != null ? nextStart.minusHours(matchVo.getTimeDiff()) : null;
                    // 打卡点在休息时间内，且休息时间的前一个明细为下班点，后一个明细为上班点（保证是中间休息时间）
                    if (preEndFinal != null && nextStartFinal != null
                            && WTCDateUtils.betweenDate(signPointUtc, startFinal, endFinal)
                            && startFinal.compareTo(preEndFinal) == 0
                            && preShiftDetail.isWorkTimeEnd() && endFinal.compareTo(nextStartFinal) == 0
                            && nextShiftDetail.isWorkTimeStart()) {
                        signCard.setBetweenRestTime(true);
                        // Once a card has been flagged, its remaining breaks are not checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * entryList must not be empty, because the first entry is read without a check. The on-sign
     * card comes from taskVo, keyed by attendance person and then by match date.
     */
    private static void processMultiIntersection(List<MultiCardEntry> entryList, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
        MultiCardEntry firstEntry = entryList.get(0);
        // 需要根据考勤算法-交集打卡规则的规则对上班多卡项进行拾卡
        Map<LocalDate, SignCard> onSignCard = taskVo.getOnSignMap().get(matchVo.getAttPersonId());
        if (null != onSignCard && null != onSignCard.get(matchVo.getLocalDate())) {
            SignCard signCard = onSignCard.get(matchVo.getLocalDate());
            // A card earlier than the previous shift's latest must-sign point is skipped. When
            // there is no previous shift point the card is always used.
            if (null == shiftVo.getPreMustSignLast() || !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())) {
                fillMultiCard(signCard, firstEntry, matchVo);
            }
        }
    }

    /**
     * Tags are looked up by person, then date, then the keys "start" and "end". A "start" tag may
     * replace the first entry and an "end" tag the last one; when there is one entry, both apply
     * to it in turn.
     */
    private static void processManualPointTag(List<MultiCardEntry> entryList, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo) {
        // 处理首行和末行的手工登记多点
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate());
            if (null != map) {
                // Card sharing counts as false when the match has no take-card rule.
                boolean shiftShare = null != matchVo.getTakeCardRule() && matchVo.getTakeCardRule().isCardShare();
                PointTagLog start = map.get("start");
                if (null != start) {
                    MultiCardEntry firstEntry = entryList.get(0);
                    fillMultiCardManualStart(firstEntry, shiftVo, start, shiftShare);
                }
                PointTagLog end = map.get("end");
                if (null != end) {
                    MultiCardEntry lastEntry = entryList.get(entryList.size() - 1);
                    fillMultiCardManualEnd(lastEntry, shiftVo, end, shiftShare);
                }
            }
        }
    }

    /**
     * When there is no previous shift, the tag always overwrites the entry. Otherwise the tag must
     * not be earlier than the previous shift's latest must point.
     */
    private static void fillMultiCardManualStart(MultiCardEntry firstEntry, ShiftVo shiftVo, PointTagLog start, boolean shiftShare) {
        if (null == shiftVo.getPreMustSignLast()) {
            // 只要首尾的手工打卡标记能取到，就直接override抓取到的多点
            fillManualPointTagData(firstEntry, start);
        } else {
            // 在考勤班次的最晚必须打卡时间和最晚实际打卡时间取最大
            LocalDateTime last = null != shiftVo.getPreActualSignLast() &&
                    shiftVo.getPreActualSignLast().isAfter(shiftVo.getPreMustSignLast()) ?
                    shiftVo.getPreActualSignLast() : shiftVo.getPreMustSignLast();
            // 如果多点在最晚必须打卡时间和最晚实际打卡时间之后，或者和最晚必须打卡时间相同(非共享)，则需override单点
            if (null != start.getMultiPointUtc() &&
                    !(start.getMultiPointUtc()).isBefore(shiftVo.getPreMustSignLast()) &&
                    (!shiftShare && ((start.getMultiPointUtc().compareTo(last) > 0) ||
                            start.getMultiPointUtc().compareTo(shiftVo.getPreMustSignLast()) == 0)
                            || shiftShare && start.getMultiPointUtc().compareTo(last) >= 0)) {
                // Without sharing, the tag must be later than the later of the previous must and
                // actual points, or exactly equal to the must point. With sharing, being equal to
                // that later point is enough. Example: must 18:00, actual 18:10, no sharing: a tag
                // at 18:05 is rejected, and tags at 18:00 or 18:15 are accepted.
                fillManualPointTagData(firstEntry, start);
            }
        }
    }

    /**
     * This mirrors the start case against the next shift: the tag must not be later than the next
     * shift's earliest must point, and without that next point it always overwrites.
     */
    private static void fillMultiCardManualEnd(MultiCardEntry lastEntry, ShiftVo shiftVo, PointTagLog end, boolean shiftShare) {
        if (null == shiftVo.getNextMustSignFirst()) {
            // 只要首尾的手工打卡标记能取到，就直接override抓取到的多点
            fillManualPointTagData(lastEntry, end);
        } else {
            // 在考勤班次的最早必须打卡时间和最早实际打卡时间取最小
            LocalDateTime first = null != shiftVo.getNextActualSignFirst() &&
                    shiftVo.getNextActualSignFirst().isBefore(shiftVo.getNextMustSignFirst()) ?
                    shiftVo.getNextActualSignFirst() : shiftVo.getNextMustSignFirst();
            // 如果多点在最早必须打卡时间和最早实际打卡时间之前，或者和最早必须打卡时间相同，则需override单点
            if (null != end.getMultiPointUtc() &&
                    !end.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst()) &&
                    (!shiftShare && end.getMultiPointUtc().compareTo(first) < 0 ||
                            end.getMultiPointUtc().compareTo(shiftVo.getNextMustSignFirst()) == 0
                            || shiftShare && end.getMultiPointUtc().compareTo(first) <= 0)) {
                // The first and third conditions compare with the earlier of the next must and
                // actual points. The condition of being equal to the next must point holds whether
                // or not cards are shared, because && binds tighter than ||.
                fillManualPointTagData(lastEntry, end);
            }
        }
    }

    /**
     * Overwrites the entry's tag, effective point, UTC point, zone, source, device, access tag and
     * reason with the tag log's values, including values that are null.
     */
    private static void fillManualPointTagData(MultiCardEntry entry, PointTagLog pointTagLog) {
        entry.setPointTag(pointTagLog.getPointTag());
        entry.setEffectivePoint(pointTagLog.getMultiPoint());
        entry.setMultiPointUtc(pointTagLog.getMultiPointUtc());
        entry.setTimeZoneId(pointTagLog.getTimeZoneId());
        entry.setSourceId(pointTagLog.getSource());
        entry.setDeviceId(pointTagLog.getDeviceId());
        entry.setAccessTag(pointTagLog.getAccessTag());
        entry.setApplyReasonId(pointTagLog.getApplyReasonId());
    }

    /**
     * 获取符合要求的抓取记录集合
     *
     * @param taskVo                     拾卡的一些数据
     * @param shiftVo                    拾卡信息，班次；必须打卡时间等
     * @param entry                      当前多点多卡行
     * @param entryList                  所有多点多卡行
     * @param signCardList               打卡记录集合
     * @param matchVo                    一些卡点拾卡配置信息
     * @param nextEffectiveSignPoint     下一个多点
     * @return 符合要求的打卡记录
     */
    private static List<SignCard> getLegalSignCards(MatchTaskVo taskVo, ShiftVo shiftVo, MultiCardEntry entry, List<MultiCardEntry> entryList, List<SignCard> signCardList, MatchVo matchVo, LocalDateTime nextEffectiveSignPoint) {
        // The position comes from indexOf, so it depends on how entries are compared for equality.
        int index = entryList.indexOf(entry);
        // 如果与前连续，且是第一条多点多卡，那么直接采用必须打卡点
        if (Boolean.TRUE.equals(shiftVo.getContinuePre()) && index == 0) {
            // The must point is used as the effective point, and the tag is computed from the must
            // UTC point, the match date and timeDiff. The empty list that is returned means no
            // card will be picked.
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            return new ArrayList<>(1);
        }
        // 与后连续的最后一笔多点多卡，且（下一个有效打卡点为空或者必须打卡点不晚于下一个有效打卡点），那么直接采用必须打卡点
        boolean isContinueNext = Boolean.TRUE.equals(shiftVo.getContinueNext()) && index == entryList.size() - 1 &&
                (nextEffectiveSignPoint == null || entry.getMustPointUtc().compareTo(nextEffectiveSignPoint) <= 0);
        // This applies to the last entry only, and only when its must point is not later than the
        // next effective point or there is no such point. For example, a must point of 18:00 with
        // a next effective point of 17:50 goes on to normal card picking.
        if (isContinueNext) {
            entry.setEffectivePoint(entry.getMustPoint());
            entry.setMultiPointUtc(entry.getMustPointUtc());
            entry.setTimeZoneId(matchVo.getTimeZoneId());
            entry.setPointTag(CardMatchHelper.getPointTag(entry.getMustPointUtc(), matchVo.getLocalDate(), matchVo.getTimeDiff()));
            return new ArrayList<>(1);
        }

        // 1.如果无打卡记录，直接返回
        if (CollectionUtils.isEmpty(signCardList)) {
            // The early returns give a new, empty, modifiable list. When none of the filters below
            // applies, the returned list is the same object as signCardList.
            return new ArrayList<>(1);
        }

        // 2.获取许可范围内的抓取记录
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        // The previous effective point is worked out from the entries before this index. It is a
        // lower bound, just as nextEffectiveSignPoint is an upper bound.
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(taskVo, entryList, matchVo, shiftVo, index);
        List<SignCard> legalSignCards = signCardList;
        // With rest sharing, a card flagged as being in a break may sit exactly on the next
        // effective point; any other card must be strictly earlier. Example: next point 13:00, a
        // flagged card at 13:00 is kept and an unflagged one is dropped. Cards without a UTC point
        // are dropped.
        if (!HRObjectUtils.isEmpty(nextEffectiveSignPoint)) {
            // 有下一个有效打卡点，则只能抓该点以前的卡
            legalSignCards = signCardList.stream().filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> restCardShare
                            && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) <= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0)
                            || !restCardShare && signCard.getSignPointUtc().compareTo(nextEffectiveSignPoint) < 0)
                    .collect(Collectors.toList());
        }

        // This is the same rule at the lower bound: a flagged break card equal to the previous
        // effective point stays, because sharing lets one card serve both sides of a break.
        if (previousEffectiveSignPoint != null) {
            // 有上一个有效打卡点，必须在其后
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null)
                    .filter(signCard -> restCardShare
                            && (signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) >= 0
                            || !signCard.isBetweenRestTime() && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0)
                            || !restCardShare && signCard.getSignPointUtc().compareTo(previousEffectiveSignPoint) > 0)
                    .collect(Collectors.toList());
        }

        // 如果前个考勤班次有最晚必须时间则先过滤不能在前个考勤班次内时间之内
        if (null != shiftVo.getPreMustSignLast()) {
            // Both neighbour shift bounds are inclusive: a card exactly at the previous shift's
            // latest must point, or at the next shift's earliest must point, is kept.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null &&
                    !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())).collect(Collectors.toList());
        }

        // 如果后个考勤班次有最早必须时间则先过滤不能在后个考勤班次时间之内
        if (null != shiftVo.getNextMustSignFirst()) {
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null &&
                    !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())).collect(Collectors.toList());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,previousEffectiveSignPoint[{}],nextEffectiveSignPoint[{}]", previousEffectiveSignPoint, nextEffectiveSignPoint);
        }


        // 3.按前后多点多卡的必须打卡点过滤抓取记录
        if (index > 0) {
            // 存在上一行多点多卡，则只取上一行必须打卡点及之后的卡
            MultiCardEntry preEntry = entryList.get(index - 1);
            // A card must be at or after the previous entry's must point. Together with the next
            // check, each entry's range runs from the previous entry's must point up to, but not
            // including, the next entry's must point.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null
                    && signCard.getSignPointUtc().compareTo(preEntry.getMustPointUtc()) >= 0).collect(Collectors.toList());
        }
        if (index < (entryList.size() - 1)) {
            MultiCardEntry nextEntry = entryList.get(index + 1);
            // The upper bound is strict, so a card exactly on the next entry's must point belongs
            // to the next entry.
            legalSignCards = legalSignCards.stream().filter(signCard -> signCard.getSignPointUtc() != null
                    && signCard.getSignPointUtc().isBefore(nextEntry.getMustPointUtc())).collect(Collectors.toList());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,legalCardsize[{}]", legalSignCards.size());
        }
        return legalSignCards;
    }

    /**
     * 根据拾卡规则拾取打卡记录
     */
    @Deprecated
    private static void fillMultiCardByTakeCardRule(MustSignInfoVo info, List<SignCard> signCards, MultiCardEntry entry, MatchVo matchVo) {
        // The card is chosen purely by take-card mode, with no regard to the previous entry. When
        // nothing is found, the entry is left unchanged.
        SignCard signCard = getSignCardByTaskCardRule(signCards, info);
        if (null != signCard) {
            // 将signCard信息设置到entry
            fillMultiCard(signCard, entry, matchVo);
        }
    }

    private static void fillMultiCardByTakeCardRuleWithPreEntry(MustSignInfoVo info, List<SignCard> signCards, MultiCardEntry entry, MatchVo matchVo, MultiCardEntry preEntry, boolean restCardShare) {
        // This counts the candidate cards already flagged by markSignCardBetweenRestTime.
        long count = signCards.stream().filter(SignCard::isBetweenRestTime).count();
        SignCard signCard;
        // The rest-sharing selection needs a previous entry that already has a picked UTC point,
        // since that point is the boundary a shared break card may equal.
        if (restCardShare && count > 0 && preEntry != null && preEntry.getMultiPointUtc() != null) {
            // 如果是休息时间处理方式
            signCard = processRestTimeShareCard(signCards, info, preEntry, matchVo.getTakeCardRule());
        } else {
            signCard = getSignCardByTaskCardRule(signCards, info);
        }
        if (null != signCard) {
            // 将signCard信息设置到entry
            fillMultiCard(signCard, entry, matchVo);
        }
    }

    /**
     * Returns null when no card qualifies or the mode code matches none of the five modes. Except
     * in NEAREST, cards are assumed to be in ascending time order, and the list positions decide
     * what is earliest or latest.
     */
    private static SignCard processRestTimeShareCard(List<SignCard> signCards, MustSignInfoVo mustSign, MultiCardEntry preEntry, TakeCardRule rule) {
        LocalDateTime preMultiPointUtc = preEntry.getMultiPointUtc();
        String takeCardRule = mustSign.getTakeCardRule();
        String takeCardSameLen = mustSign.getTakeCardSameLen();
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            // 取最早一笔记录，集合按时间升序排列，直接遍历，取第一笔晚于上一笔抓卡时间的记录
            for (SignCard signCard : signCards) {
                // Cards at or before the previous picked point are skipped. The only exception is
                // a break card exactly on that point, which may be reused by sharing.
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) <= 0) {
                    if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                        return signCard;
                    }
                    // 不要，需要大于上一笔抓卡时间
                    continue;
                } else {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            // 取最晚一笔记录，集合按时间升序排列，所以反向遍历，取第一笔晚于上一笔抓卡时间的记录
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard signCard = signCards.get(i);
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) > 0) {
                    return signCard;
                } else if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) {
            // 向前取最晚一笔记录——先过滤此多点多卡的签卡点之前的签卡记录，再取最晚一笔
            signCards = signCards.stream().filter(
                    signCard -> signCard.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0
            ).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                return null;
            }
            for (int i = signCards.size() - 1; i >= 0; i--) {
                SignCard signCard = signCards.get(i);
                if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) > 0) {
                    return signCard;
                } else if (signCard.getSignPointUtc().compareTo(preMultiPointUtc) == 0 && signCard.isBetweenRestTime()) {
                    return signCard;
                }
            }
        } else if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            // 向后取最早一笔记录——先过滤此多点多卡的签卡点之后的签卡记录，再取最早一笔
            List<SignCard> nextRecentList = signCards.stream().filter(
                    sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) >= 0
            ).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            return nextRecentList.get(0);
        } else if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            // 取离必须打卡点最近的一笔记录
            return getRecentPointWithRestTimeShareCard(signCards, takeCardSameLen, mustSign.getAbsoluteSignUtc(), preMultiPointUtc, rule.isRestCardShare());
        }
        return null;
    }

    /**
     * Finds every card at the smallest absolute distance in seconds from the must point. Both
     * times use the UTC offset, so the result is the plain gap between them.
     */
    private static SignCard getRecentPointWithRestTimeShareCard(List<SignCard> signCardList, String takeCardSameLen, LocalDateTime mustSignPoint, LocalDateTime preEffectiveSignPoint, boolean restTimeShare) {
        if (signCardList.size() == 1) {
            SignCard signCard = signCardList.get(0);
            // With one card, it is rejected if it is before the previous point, or equal to it
            // while rest sharing is off.
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        }
        List<SignCard> result = new ArrayList<>(2);
        result.add(signCardList.get(0));
        // The first card sets the starting distance. Later cards with a larger gap are ignored,
        // cards with an equal gap are added, and cards with a smaller gap clear the list and start
        // a new one.
        long nearest = Math.abs(signCardList.get(0).getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
        for (int index = 1; index < signCardList.size(); index++) {
            SignCard signCard = signCardList.get(index);
            long duration = Math.abs(signCard.getSignPointUtc().toInstant(ZoneOffset.UTC).getEpochSecond() - mustSignPoint.toInstant(ZoneOffset.UTC).getEpochSecond());
            if (nearest < duration) {
                // 时间差大于目前的最小值，则不变。
            } else {
                // Example: must 09:00 and cards 08:58, 09:02, 09:01: the gaps are 120, 120 and 60,
                // so the list becomes [08:58, 09:02] and is then cleared to [09:01].
                if (nearest > duration) {
                    // 时间差最小变更，则前面的都不要了；
                    nearest = duration;
                    result.clear();
                }
                result.add(signCard);
            }
        }
        // A single nearest card faces the same previous-point check as the one-card case.
        if (result.size() == 1) {
            SignCard signCard = result.get(0);
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        }
        // On a tie with takeCardSameLen "1", the first card in the tie is taken if it passes the
        // previous-point check. Otherwise null is returned, and the later tied cards are not
        // tried.
        if (HRStringUtils.equals("1", takeCardSameLen)) {
            Optional<SignCard> result1 = WTCCollectionIndexUtil.getEleFromList(result, 0);
            SignCard signCard = result1.isPresent() ? result.get(0) : null;
            if (signCard == null) {
                return null;
            }
            if (signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) <= 0 && (!restTimeShare || signCard.getSignPointUtc().compareTo(preEffectiveSignPoint) < 0)) {
                return null;
            }
            return signCard;
        } else {
            // With any other takeCardSameLen, the last tied card is returned without the
            // previous-point check.
            return result.get(result.size() - 1);
        }
    }

    /**
     * A null result means the intersection rule does not decide this entry, and ordinary card
     * picking is used instead.
     */
    private static SignCard getSignCardByIntersection(MustSignInfoVo mustSignInfo,
                                                      List<SignCard> signCards,
                                                      MatchVo matchVo,
                                                      MatchTaskVo taskVo,
                                                      List<MultiCardEntry> entryList,
                                                      MultiCardEntry entry,
                                                      ShiftVo shiftVo) {
        // 采用交集卡点规则拾取上班卡（尾班次首多点多卡）、下班卡（首班次尾多点多卡）
        if (!matchVo.getTakeCardRule().isIntersectionRule() || HRCollUtil.isEmpty(signCards)) {
            return null;
        }

        // 交集规则采用上下班卡的逻辑不一样，首多点多卡只能采用上班卡，尾多点多卡只能采用下班卡
        String takeCardRule = mustSignInfo.getTakeCardRule();
        // An entry is first when it is at position 0 and last when it is at the end; with a single
        // entry both are true, and both of the checks below apply.
        int index = entryList.indexOf(entry);
        // 当前是否是首多点多卡
        boolean firstEntry = index == 0;
        // 当前是否是尾多点多卡
        boolean lastEntry = index == entryList.size() - 1;
        // 首多点多卡不采用最早，或者尾多点多卡不采用最晚，则直接返回（此时需要正常走拾卡流程）
        if (firstEntry && !TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)
                || lastEntry && !TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            return null;
        }
        // 如果是首多点多卡且前一个班次采用的拾卡规则不是交集卡点规则，则以原来的最优卡点流程拾取
        if (firstEntry && (null == matchVo.getPreTakeCardRule() || !matchVo.getPreTakeCardRule().isIntersectionRule())) {
            return null;
        }
        // 如果是尾多点多卡且后一个班次采用的拾卡规则不是交集卡点规则，则以原来的最优卡点流程拾取
        if (lastEntry && (null == matchVo.getNextTakeCardRule() || !matchVo.getNextTakeCardRule().isIntersectionRule())) {
            return null;
        }

        // 当前班次不是卡共享班次，则直接采用拾取
        if (!matchVo.getTakeCardRule().isCardShare() && firstEntry) {
            // 交集上班卡
            return getOnIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        } else if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare()
                && matchVo.getNextTakeCardRule().isIntersectionRule() && lastEntry) {
            // 交集下班卡
            return getOffIntersectionSignCard(matchVo, taskVo, signCards, shiftVo);
        }
        // Middle entries, and first entries of a shift that shares cards when they are not also
        // last, end here with null.
        return null;
    }

}
