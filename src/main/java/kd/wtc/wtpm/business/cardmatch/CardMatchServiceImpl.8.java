/*
 * Picks the swipe card that serves as an "intersection" point between two adjacent attendance
 * days, where one day's last off-duty window overlaps the next day's first on-duty window. A range
 * builder (getPreOutRange, or getNextOnRange and similar from the parent class) finds the overlap
 * window. The search methods then skip the day if the neighbouring day's point-tag log already
 * claims the window, keep the cards inside it, and optionally ask an extension plugin whether to
 * proceed. Two pickers split the cards at the widest gap between neighbours. With exactly two
 * cards, they also write the neighbour day's card into the shared off/on sign maps of MatchTaskVo,
 * keyed by person and date.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtpm.business.ext.model.cardmatch.CardMatchTaskVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.MatchVoExtImpl;
import kd.wtc.wtpm.business.ext.model.cardmatch.SignCardExtImpl;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TakeCardRangeVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * 刷卡匹配服务类
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    /**
     * 搜索与下一个考勤日上班交集的离班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @param shiftVo    ShiftVo
     * @return 交集刷卡记录
     */
    private static SignCard getOffIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards,
                                                       ShiftVo shiftVo) {
        // Off-side search: the window comes from the parent's getNextOnRange; a null window means
        // no overlap to split, so no intersection card is chosen.
        TakeCardRangeVo range = getNextOnRange(matchVo, taskVo, shiftVo);
        if (null == range) {
           return null;
        }

        // 校验下一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        // The point-tag map is keyed by person, then by attendance date, then by "start"/"end",
        // and is shared through the task object; only the next day's entry matters here.
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().plusDays(1));
            if (null != map) {
                PointTagLog start = map.get("start");
                // If the next day's "start" point falls before the end of its own range, or before
                // the end of this overlap, that day has already fixed its start inside the window,
                // so this day must not claim a card from it.
                if (null != start && ((null != range.getNextRangeEnd() && start.getMultiPointUtc().isBefore(range.getNextRangeEnd()))
                        || start.getMultiPointUtc().isBefore(range.getRangeEnd()))) {
                    return null;
                }
            }
        }

        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream()
                .filter(e -> null != e.getSignPointUtc()
                        && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // A split needs two cards, one for each day; fewer cards leave nothing to share.
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // The next-range check runs only when both bounds exist; cards in that range tagged "off"
        // are excluded, and if any others remain, the plugin decides whether the split still
        // applies.
        if (null != range.getNextRangeStart() && null != range.getNextRangeEnd()) {
            // 落在下一个范围内的非离班刷卡记录
            List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ?
                    matchVo.getAllSignCards().stream().filter(e -> null != e.getSignPointUtc()
                            && e.getSignPointUtc().compareTo(range.getNextRangeStart()) >= 0
                    && e.getSignPointUtc().compareTo(range.getNextRangeEnd()) <= 0
                        && !HRStringUtils.equalsIgnoreCase("off", e.getAccessTag())).collect(Collectors.toList()) :
                    Collections.emptyList();
            if (HRCollUtil.isNotEmpty(nextSignCards)) {
                // With no plugin registered this returns false, so any non-off card in the next
                // range cancels the intersection by default.
                boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
                if (!needIntersection) {
                    return null;
                }
            }
        }
        // The earlier card of the chosen pair is returned as this day's off card; with exactly two
        // cards, the later one is also stored as the next day's on card.
        return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
    }

    /**
     * Builds a BeforeCardMatchIntersectionEvent from wrapped copies of the given cards, the task
     * and the match, lets the plugins set its flag, and reports that flag; the result is false
     * when no plugin exists.
     */
    private static boolean processIntersectionExt(MatchTaskVo taskVo, List<SignCard> nextSignCards, MatchVo matchVo) {
        // 由扩展插件决定是否需要做交集整理，无插件时不做
        boolean needIntersection = false;
        // Without this check the default false stands, which callers read as "skip the
        // intersection".
        if (taskVo.getIntersectionExtPluginProxy().hasPlugin()) {
            List<SignCardExt> signCardExtList = new ArrayList<>(nextSignCards.size());
            for (SignCard signCard : nextSignCards) {
                SignCardExtImpl signCardExt = new SignCardExtImpl(signCard);
                signCardExtList.add(signCardExt);
            }
            CardMatchTaskVoExtImpl taskVoExtImpl = new CardMatchTaskVoExtImpl(taskVo);
            // 下一个考勤日是否为无计划休息
            boolean nextOffShift = null != matchVo.getNextShift() && matchVo.getNextShift().isOff() &&
                    matchVo.getNextShift().getOffNonPlan();

            // The next shift's first must-sign time and the unplanned-rest flag computed above go
            // into MatchVoExtImpl, so plugins see them without reading ShiftVo directly.
            LocalDateTime nextMustSignFirst = CardMatchHelper.getNextShiftMustFirst(matchVo);

            MatchVoExtImpl matchVoExtImpl = new MatchVoExtImpl(matchVo, nextOffShift, nextMustSignFirst);
            // 构造传给插件的参数对象
            BeforeCardMatchIntersectionEvent param = new BeforeCardMatchIntersectionEvent(taskVoExtImpl, matchVoExtImpl, signCardExtList);
            // Each plugin is handed to _lambda$processIntersectionExt$29 together with the same
            // event object, so whatever a plugin sets on it is what is read back below.
            taskVo.getIntersectionExtPluginProxy().invokeReplace(plugin ->
                    _lambda$processIntersectionExt$29(param, (CardMatchIntersectionExtPlugin) plugin));

            // The flag is read only after invokeReplace returns, so it reflects the last plugin
            // that set it.
            needIntersection = param.isNeedIntersection();
        }
        return needIntersection;
    }


    /**
     * 搜索与上一个考勤日离班交集的上班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @param shiftVo    ShiftVo
     * @return 交集刷卡记录
     */
    private static SignCard getOnIntersectionSignCard(MatchVo matchVo, MatchTaskVo taskVo,
                                                      List<SignCard> signCards, ShiftVo shiftVo) {
        // On-side counterpart of the off search: the window pairs the previous day's last off-duty
        // range with this day's first on-duty range and comes from getPreOutRange below.
        TakeCardRangeVo range = getPreOutRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验上一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().minusDays(1));
            if (null != map) {
                PointTagLog end = map.get("end");
                // Mirrors the off-side check: a previous-day "end" point after the start of the
                // pre-range, or after this overlap's start, means yesterday already used the
                // window.
                if (null != end && ((null != range.getPreRangeStart() && end.getMultiPointUtc().isAfter(range.getPreRangeStart()))
                        || end.getMultiPointUtc().isAfter(range.getRangeStart()))) {
                    return null;
                }
            }
        }
        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream()
                .filter(e -> null != e.getSignPointUtc()
                        && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                        && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // Cards before the previous shift's actual last sign are dropped. This runs after the
        // null-time filter, so getSignPointUtc is non-null here.
        if (null != shiftVo.getPreActualSignLast()) {
            curSignCards = curSignCards.stream().filter(e -> !e.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
        }
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }
        // Delegates to the gap-based picker; range and shiftVo are passed through to it.
        return getOnIntersectionSignCard(curSignCards, matchVo, taskVo, range, shiftVo);
    }

    /** 获取交集刷卡点离班刷卡记录
     * @param matchVo 匹配值对象
     * @param signCards 刷卡记录
     * @param index 刷卡规则时间序列的索引
     * @param firstDateTime  该刷卡时段最小的异常刷卡时间
     * @return 交集刷卡点确定的刷卡记录
     */
    private static SignCard getOffSignCardByIntersection(List<SignCard> signCards, MatchVo matchVo, MatchTaskVo taskVo,
                                                         int index, LocalDateTime firstDateTime, ShiftVo shiftVo) {
        // Applies only when the current take-card rule is an intersection rule; otherwise the
        // caller keeps its normal result.
        if (!matchVo.getTakeCardRule().isIntersectionRule()) {
            return null;
        }
        // Index 0 is treated as the first time segment and index 1 as the last, so only these two
        // indexes can trigger a search.
        boolean firstEntry = index == 0;
        boolean lastEntry = index == 1;

        List<SignCard> signList = signCards;
        // 存在最小的异常刷卡时间时，只取该时间以后的刷卡记录
        if (null != firstDateTime) {
            // The comparison is strict: a card at exactly firstDateTime is excluded as well.
            signList = signList.stream().filter(e -> e.getSignPointUtc().isAfter(firstDateTime)).collect(Collectors.toList());
        }

        // 首个时段，且上一个考勤日为交集刷卡点规则：取交集上班
        if (!matchVo.getTakeCardRule().isCardShare() && null != matchVo.getPreTakeCardRule()
                && matchVo.getPreTakeCardRule().isIntersectionRule() && firstEntry) {
            // Case 1: the first segment, the current rule is not card-share, and the previous day
            // uses an intersection rule. The on card is searched against the previous day's off
            // range.
            return getOnSignCardByIntersectionOffShift(matchVo, taskVo, signList, shiftVo);
        }

        // 最后时段，且下一个考勤日为交集刷卡点规则：取交集离班
        if (null != matchVo.getNextTakeCardRule() && !matchVo.getNextTakeCardRule().isCardShare()
                && matchVo.getNextTakeCardRule().isIntersectionRule() && lastEntry) {
            // Case 2: the last segment, and the next day's rule is an intersection rule that is
            // not card-share. The off card is searched against the next day's on range.
            return getOffSignCardByIntersectionOffShift(matchVo, taskVo, signList);
        }
        return null;
    }

    /**
     * 搜索休息日与下一个考勤日上班交集的离班刷卡记录
     *
     * @param matchVo    匹配值对象
     * @param signCards  刷卡记录
     * @return 交集刷卡记录
     */
    private static SignCard getOffSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo, List<SignCard> signCards) {
        // Same flow as getOffIntersectionSignCard, but the window comes from getOffNextOnRange.
        // Unlike that method, cards in the next range are not filtered by the "off" tag before the
        // plugin is asked.
        TakeCardRangeVo range = getOffNextOnRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验下一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().plusDays(1));
            if (null != map) {
                PointTagLog start = map.get("start");
                if (null != start && ((null != range.getNextRangeEnd() && start.getMultiPointUtc().isBefore(range.getNextRangeEnd()))
                        || start.getMultiPointUtc().isBefore(range.getRangeEnd()))) {
                    return null;
                }
            }
        }
        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream().filter(e -> null != e.getSignPointUtc()
                && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // Any card inside the next range, whatever its tag, is enough to require plugin approval.
        if (null != range.getNextRangeStart() && null != range.getNextRangeEnd()) {
            // 落在下一个范围内的刷卡记录
            List<SignCard> nextSignCards = null != matchVo.getAllSignCards() ?
                    matchVo.getAllSignCards().stream().filter(e -> null != e.getSignPointUtc()
                            && e.getSignPointUtc().compareTo(range.getNextRangeStart()) >= 0
                            && e.getSignPointUtc().compareTo(range.getNextRangeEnd()) <= 0).collect(Collectors.toList()) :
                    Collections.emptyList();
            if (HRCollUtil.isNotEmpty(nextSignCards)) {
                boolean needIntersection = processIntersectionExt(taskVo, nextSignCards, matchVo);
                if (!needIntersection) {
                    return null;
                }
            }
        }
        // Returns the earlier card of the widest-gap pair; with exactly two cards, the later one
        // is stored as the next day's on card.
        return getNextIntersectionSignCardOffShift(curSignCards, matchVo, taskVo);
    }


    /** 获取交集刷卡点上班刷卡记录
     * @param matchVo 匹配值对象
     * @param signCards 刷卡记录
     * @param shiftVo shiftVo
     * @return 交集刷卡点确定的刷卡记录
     */
    private static SignCard getOnSignCardByIntersectionOffShift(MatchVo matchVo, MatchTaskVo taskVo,
                                                                List<SignCard> signCards, ShiftVo shiftVo) {
        // Same flow as the on-side search above, with the window taken from getOffPreOutRange.
        TakeCardRangeVo range = getOffPreOutRange(matchVo, taskVo);
        if (null == range) {
            return null;
        }

        // 校验上一个考勤日的打点情况
        Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if (null != tagMap) {
            Map<String, PointTagLog> map = tagMap.get(matchVo.getLocalDate().minusDays(1));
            if (null != map) {
                PointTagLog end = map.get("end");
                if (null != end && ((null != range.getPreRangeStart() && end.getMultiPointUtc().isAfter(range.getPreRangeStart()))
                        || end.getMultiPointUtc().isAfter(range.getRangeStart()))) {
                    return null;
                }
            }
        }

        // 落在范围内的刷卡记录
        List<SignCard> curSignCards = signCards.stream().filter(e -> null != e.getSignPointUtc()
                && e.getSignPointUtc().compareTo(range.getRangeStart()) >= 0
                && e.getSignPointUtc().compareTo(range.getRangeEnd()) <= 0).collect(Collectors.toList());
        // Cards earlier than the previous shift's actual last sign cannot be this day's on card,
        // so they are removed before counting.
        if (null != shiftVo.getPreActualSignLast()) {
            curSignCards = curSignCards.stream().filter(e -> !e.getSignPointUtc().isBefore(shiftVo.getPreActualSignLast())).collect(Collectors.toList());
        }
        if (HRCollUtil.isEmpty(curSignCards) || curSignCards.size() < 2) {
            return null;
        }

        // Needs at least two cards remaining; the picker then decides which one starts this day.
        return getOnIntersectionSignCard(curSignCards, matchVo, taskVo, range, shiftVo);
    }

    /** 获取交集上班刷卡点
     * @param curSignCards 当前班次的刷卡记录
     * @param matchVo 匹配值对象
     * @return 交集刷卡刷卡点
     */
    private static SignCard getOnIntersectionSignCard(List<SignCard> curSignCards, MatchVo matchVo, MatchTaskVo taskVo,
                                                      TakeCardRangeVo range, ShiftVo shiftVo) {
        // 如果刷卡记录只有2条，第一条作为上一个考勤日的离班
        if (curSignCards.size() == 2) {
            // Example: cards at 23:50 and 08:10 with no tags give 08:10 as this day's on card, and
            // 23:50 is recorded as yesterday's off card.
            SignCard first = curSignCards.get(0);
            SignCard last = curSignCards.get(1);
            // The split is refused if the later card is tagged "off" or the earlier one is tagged
            // "on", since that would give a card the opposite role.
            if (!HRStringUtils.equalsIgnoreCase("off", last.getAccessTag())
                    && !HRStringUtils.equalsIgnoreCase("on", first.getAccessTag())) {
                Map<LocalDate, SignCard> offMap = new HashMap<>(2);
                offMap.put(matchVo.getLocalDate().minusDays(1), first);
                // This replaces the person's whole entry in the shared off-sign map with a fresh
                // one-date map, so an earlier entry for that person is overwritten.
                taskVo.getOffSignMap().put(matchVo.getAttPersonId(), offMap);
                return last;
            }
            return null;
        }
        // Reached only with zero or one card; callers already return before this when fewer than
        // two cards remain.
        if (curSignCards.size() < 3) {
            return null;
        }

        // 3条及以上：取间隔最大的相邻两条记录，后一条作为交集上班
        SignCard startSign = null;
        SignCard endSign = null;
        long interval = 0;
        // Walks adjacent pairs and remembers the pair with the widest gap; only the two-card case
        // above writes to the shared map.
        for (int index = 0; index < curSignCards.size() - 1; index++) {
            SignCard signCard = curSignCards.get(index);
            if (index == curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard.getAccessTag())) {
                continue;
            }
            SignCard nextSignCard = curSignCards.get(index + 1);
            // The gap is measured in seconds from the earlier card to the later one of each
            // adjacent pair.
            int diff = WTCDateUtils.calcDuringSecond(signCard.getSignPointUtc(), nextSignCard.getSignPointUtc());

            // 前一条不能标记为上班，后一条不能标记为离班
            if (diff >= interval && !HRStringUtils.equalsIgnoreCase("off", nextSignCard.getAccessTag())) {
                // The comparison is "at least the best so far", so on equal gaps the later pair
                // wins. Example: 22:00, 22:05, 23:30 give gaps of 300 and 5100 seconds, so the
                // pair 22:05/23:30 is chosen.
                startSign = signCard;
                endSign = nextSignCard;
                interval = diff;
            }
        }
        if (null == startSign) {
            return null;
        }
        // The later card of the widest pair opens the current day.
        return endSign;

    }

    /** 获取交集离班刷卡记录，只有2条时后一条作为下一个考勤日的上班
     * @param curSignCards 刷卡记录
     * @param matchVo 匹配值对象
     * @return 交集刷卡记录
     */
    private static SignCard getNextIntersectionSignCardOffShift(List<SignCard> curSignCards, MatchVo matchVo, MatchTaskVo taskVo) {
        // 如果刷卡记录只有2条
        if (curSignCards.size() == 2) {
            // Example: cards at 23:40 and 00:20 with no tags give 23:40 as this day's off card,
            // and 00:20 is stored as the next day's on card.
            SignCard first = curSignCards.get(0);
            SignCard last = curSignCards.get(1);
            if (!HRStringUtils.equalsIgnoreCase("off", last.getAccessTag())
                    && !HRStringUtils.equalsIgnoreCase("on", first.getAccessTag())) {
                Map<LocalDate, SignCard> onMap = new HashMap<>(2);
                onMap.put(matchVo.getLocalDate().plusDays(1), last);
                // Overwrites the person's whole entry in the shared on-sign map with a single
                // next-date entry.
                taskVo.getOnSignMap().put(matchVo.getAttPersonId(), onMap);
                // Returns the same card as first.
                return curSignCards.get(0);
            }
            return null;
        }
        if (curSignCards.size() < 3) {
            return null;
        }

        // 3条及以上：取间隔最大的相邻两条记录，前一条作为交集离班
        SignCard startSign = null;
        SignCard endSign = null;
        long interval = 0;
        for (int index = 0; index < curSignCards.size() - 1; index++) {
            SignCard signCard = curSignCards.get(index);
            if (index == curSignCards.size() - 1 || HRStringUtils.equalsIgnoreCase("on", signCard.getAccessTag())) {
                continue;
            }
            SignCard nextSignCard = curSignCards.get(index + 1);
            int diff = WTCDateUtils.calcDuringSecond(signCard.getSignPointUtc(), nextSignCard.getSignPointUtc());

            // 前一条不能标记为上班，后一条不能标记为离班
            if (diff >= interval && !HRStringUtils.equalsIgnoreCase("off", nextSignCard.getAccessTag())) {
                // Same widest-gap rule as the on-side picker: pairs starting with an "on" card or
                // ending with an "off" card are skipped, and ties go to the later pair.
                startSign = signCard;
                endSign = nextSignCard;
                interval = diff;
            }
        }
        if (null == endSign) {
            return null;
        }
        // Here the earlier card of the pair closes the current day, the opposite of the on-side
        // picker.
        return startSign;
    }

    /** 获取当前考勤日首个上班与上一个考勤日离班的交集范围
     *
     * @param matchVo 匹配值类
     * @return 时间范围
     */
    private static TakeCardRangeVo getPreOutRange(MatchVo matchVo, MatchTaskVo taskVo) {
        // The on-side window needs a previous shift. The current day's first must-sign point
        // supplies the on-duty scope, and the previous day supplies the off-duty scope.
        if (null == matchVo.getPreShift()) {
            return null;
        }
        // 获取当前考勤日的必须打卡点
        List<MustSignInfoVo> mustList = CardMatchHelper.getShiftMustSignList(matchVo.getShift().getShiftDetailList(),
                matchVo.getTakeCardRule().getTimeSeqList(), matchVo.getLocalDate());
        if (HRCollUtil.isEmpty(mustList)) {
            return null;
        }

        MustSignInfoVo curInfo = mustList.get(0);
        // Local must-sign time minus the day's hour offset gives the UTC instant; for example,
        // 09:00 with an offset of 8 becomes 01:00. It is set on the returned object before the
        // leave-bill check and the clamps below that read it.
        curInfo.setAbsoluteSignUtc(curInfo.getAbsoluteSign().minusHours(matchVo.getTimeDiff()));
        curInfo.setTimeDiff(matchVo.getTimeDiff());

        // If a leave bill covers the first must-sign point, there is no on-duty card to share, so
        // no window is produced.
        boolean isVaPreLast = checkVaCoverMustPoint(curInfo, taskVo, matchVo);
        if (isVaPreLast) {
            return null;
        }

        // 当前考勤日的上班考勤起始时刻的前后范围
        LocalDateTime curStart = curInfo.getStartBeforeScope();
        LocalDateTime curEnd = curInfo.getStartAfterScope();

        // 上一个考勤日为无计划休息
        if (matchVo.getPreShift().isOff() && matchVo.getPreShift().getOffNonPlan()) {
            // 按上一个考勤日获取离班的时间范围
            OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.PREVIOUS_DAY.refDay, matchVo, taskVo);

            // 离班范围不超过当前上班打卡点
            if (offRangeVo.getRangeEnd().isAfter(curInfo.getAbsoluteSignUtc())) {
                // The previous day's off range may not run past this day's on-duty sign instant.
                offRangeVo.setRangeEnd(curInfo.getAbsoluteSignUtc());
            }
            // 离班范围须在上一个考勤日的上班开始时刻之后
            Map<LocalDate, LocalDateTime> map = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
            // Keeps the off range strictly after the previous day's recorded work start, moving
            // its start one second later than that time.
            if (null != map && null != map.get(matchVo.getLocalDate().minusDays(1)) &&
                    offRangeVo.getRangeStart().isBefore(map.get(matchVo.getLocalDate().minusDays(1)))) {
                offRangeVo.setRangeStart(map.get(matchVo.getLocalDate().minusDays(1)).plusSeconds(1));
            }

            // The window is the overlap: the later of the two starts and the earlier of the two
            // ends. Example: cur 06:00–11:00 and off 22:00 (previous day)–09:00 give 06:00–09:00.
            LocalDateTime start = curStart.isAfter(offRangeVo.getRangeStart()) ? curStart : offRangeVo.getRangeStart();
            LocalDateTime end = curEnd.isBefore(offRangeVo.getRangeEnd()) ? curEnd : offRangeVo.getRangeEnd();
            if (end.isAfter(start)) {
                TakeCardRangeVo rangeVo = new TakeCardRangeVo();
                // Continuing the example, the pre-range keeps 22:00 to 05:59:59 for the previous
                // day, and the out-range keeps 09:00:01 to 11:00 for today; the one-second offsets
                // keep the three ranges from overlapping.
                if (offRangeVo.getRangeStart().isBefore(start)) {
                    rangeVo.setPreRangeStart(offRangeVo.getRangeStart());
                    rangeVo.setPreRangeEnd(start.minusSeconds(1L));
                }
                if (end.isBefore(curEnd)) {
                    rangeVo.setRangeOutStart(end.plusSeconds(1L));
                    rangeVo.setRangeOutEnd(curEnd);
                }
                rangeVo.setRangeStart(start);
                rangeVo.setRangeEnd(end);
                return rangeVo;
            }
            return null;
        } else {
            // A planned or working previous shift takes its off range from its own last must-sign
            // point instead of genOffRangeVo.
            return genNotOffPreOutRange(matchVo, taskVo, curInfo);
        }
    }

    /**
     * Builds the overlap between the previous shift's last off-duty scope and this day's first
     * on-duty scope, returning null when there is no positive overlap.
     */
    private static TakeCardRangeVo genNotOffPreOutRange(MatchVo matchVo, MatchTaskVo taskVo, MustSignInfoVo curInfo) {
        // 当前考勤日的上班考勤起始时刻的前后范围
        LocalDateTime curStart = curInfo.getStartBeforeScope();
        LocalDateTime curEnd = curInfo.getStartAfterScope();
        // 获取上一个考勤日的必须打卡点
        List<MustSignInfoVo> preMustList = CardMatchHelper.getShiftMustSignList(matchVo.getPreShift().getShiftDetailList(),
                matchVo.getPreTakeCardRule().getTimeSeqList(), matchVo.getLocalDate().minusDays(1));
        if (HRCollUtil.isEmpty(preMustList)) {
            return null;
        }

        // 上一个考勤日的最后一次下班，须为取最晚卡
        MustSignInfoVo preInfo = preMustList.get(preMustList.size() - 1);
        // Only a "latest card" rule on the previous day's last point can share cards; other modes
        // end the search.
        if (!TaskCardModeEnum.LATEST.getCode().equals(preInfo.geteTakeCardRule())) {
            return null;
        }
        // 将上一个考勤日的必须打卡点转换为绝对时刻
        preInfo.setAbsoluteSignUtc(preInfo.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
        // The previous day is converted with its own hour offset (getPreTimeDiff), which may
        // differ from today's.
        preInfo.setTimeDiff(matchVo.getPreTimeDiff());

        // The off-duty scope is taken from the end-before/end-after bounds of the last must-sign
        // point.
        LocalDateTime preStart = preInfo.getEndBeforeScope();
        LocalDateTime preEnd = preInfo.getEndAfterScope();

        // 上一个考勤日的下班范围不超过当前上班打卡点
        if (preEnd.isAfter(curInfo.getAbsoluteSignUtc())) {
            // Clamps the previous day's off range so it never passes this day's on-duty sign
            // instant.
            preEnd = curInfo.getAbsoluteSignUtc();
        }
        // 当前考勤日的上班范围不早于上一个考勤日的下班打卡点
        if (curStart.isBefore(preInfo.getAbsoluteSignUtc())) {
            // This day's on range may not begin before the previous day's off-duty sign instant.
            curStart = preInfo.getAbsoluteSignUtc();
        }
        // With two or more previous points, the off range must start after the second-to-last
        // point, so it cannot take cards that belong to that point.
        if (preMustList.size() > 1) {
            // 上一个考勤日的下班范围须在倒数第二个打卡点之后
            MustSignInfoVo preInfoPre = preMustList.get(preMustList.size() - 2);
            preInfoPre.setAbsoluteSignUtc(preInfoPre.getAbsoluteSign().minusHours(matchVo.getPreTimeDiff()));
            preInfoPre.setTimeDiff(matchVo.getPreTimeDiff());
            if (preStart.isBefore(preInfoPre.getAbsoluteSignUtc())) {
                // Moved one second past that point's UTC instant so the point itself is excluded.
                preStart = preInfoPre.getAbsoluteSignUtc().plusSeconds(1L);
            }
        }

        // 取上下限查找刷卡记录
        LocalDateTime start = curStart.isAfter(preStart) ? curStart : preStart;
        // Example: pre 17:00 (previous day)–02:00 and cur 00:00–10:00 give the window 00:00–02:00,
        // a pre-range of 17:00–23:59:59, and an out-range of 02:00:01–10:00.
        LocalDateTime end = curEnd.isBefore(preEnd) ? curEnd : preEnd;

        // A zero-length or inverted overlap yields null, and callers then skip the intersection.
        if (end.isAfter(start)) {
            TakeCardRangeVo rangeVo = new TakeCardRangeVo();
            // 交集之前属于上一个考勤日的范围
            if (preStart.isBefore(start)) {
                // The part of the previous day's scope before the window stays with the previous
                // day.
                rangeVo.setPreRangeStart(preStart);
                rangeVo.setPreRangeEnd(start.minusSeconds(1L));
            }
            // 交集之后属于当前考勤日的范围
            if (end.isBefore(curEnd)) {
                rangeVo.setRangeOutStart(end.plusSeconds(1L));
                rangeVo.setRangeOutEnd(curEnd);
            }
            rangeVo.setRangeStart(start);
            rangeVo.setRangeEnd(end);
            return rangeVo;
        }
        return null;
    }


    /**
     * Reports whether any leave bill of the person's attendance file has entries covering the
     * given must-sign point.
     */
    private static boolean checkVaCoverMustPoint(MustSignInfoVo mustInfo, MatchTaskVo taskVo,
                                                 MatchVo matchVo) {
        // Leave bills are keyed by attendance file id, while the tag and sign maps above are keyed
        // by person id.
        List<VaBillWithTimeVo> vaBills = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        if (HRCollUtil.isEmpty(vaBills)) {
            return false;
        }
        for (VaBillWithTimeVo vo : vaBills) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            // Bills without entries are skipped; the first covering bill ends the loop with true.
            boolean isVaCoverMustPoint =  checkVaEntryCoverMustPoint(entryList, mustInfo);
            if (isVaCoverMustPoint) {
                return true;
            }
        }
        return false;
    }

}
