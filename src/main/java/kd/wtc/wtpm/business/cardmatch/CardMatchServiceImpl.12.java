/*
 * Computes effective attendance card points by matching raw sign-in and sign-out records against a
 * shift's must-sign points, and derives the boundary times that limit which cards a shift may
 * take. getEffectiveCard builds a MatchVo and ShiftVo for one date with zero time differences, and
 * matchEffectiveCard then converts the DTO cards and entries, narrows the cards for each must-sign
 * point by range and on/off tag, and fills each entry by the take-card rule, passing in the entry
 * before it. The previous and next effective-point helpers turn the neighbouring shifts' actual
 * and must-sign points and the person's start/end point tags into limits, moving one second
 * outward when cards are shared. The remaining methods find the time zone row for a date, log step
 * costs and run extension plugins.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.AfterCardMatchExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.BeforeCardMatchIntersectionEvent;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.OffShiftTakeCardRangeEvent;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * Returns the lower bound for cards of the must-sign point at mustSignIndex. An earlier entry
     * of this shift that already has an effective point wins: with mustSignIndex 2 and entries 0
     * and 1 both filled, entry 1's multiPointUtc is returned, and index 0 never finds one.
     * Otherwise the bound comes from the previous shift's data in shiftVo, a qualifying end tag
     * from the previous day, and whether the rule shares cards.
     */
    private static LocalDateTime getPreviousEffectiveSignPoint(MatchTaskVo matchTaskVo, List<MultiCardEntry> multiCardDataList,
                                                               MatchVo matchVo,ShiftVo shiftVo, int mustSignIndex) {


        //本班次已产生前一个有效打卡点,则由系统计算出来取前一条有效打卡点
        List<MultiCardEntry> effectiveCardDataList = multiCardDataList.stream()
                .filter(e->(!HRObjectUtils.isEmpty(e.getEffectivePoint())) && mustSignIndex > 0
                        && multiCardDataList.indexOf(e) < mustSignIndex).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(effectiveCardDataList)) {
            return effectiveCardDataList.get(effectiveCardDataList.size() - 1).getMultiPointUtc();
        }


        //若shiftVo为空则返回null
        if (null == shiftVo){
            return null;
        }

        //前一班最后的实际打卡点
        LocalDateTime previousEffectiveSignPoint = shiftVo.getPreActualSignLast();

        TakeCardRule rule = matchVo.getTakeCardRule();

        //前一日的下班标记点位于前一班最后必签点与本班首个必签点之间时,作为候选的前一有效打卡点
        LocalDateTime prePointTag = null;
        // Point tags are keyed by person, then date, then "start" or "end"; a missing level at any
        // step leaves prePointTag null.
        Map<LocalDate, Map<String, PointTagLog>> localDateMap = matchTaskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if(null != localDateMap) {
            LocalDate preDate = matchVo.getLocalDate().minusDays(1);
            Map<String, PointTagLog> pointTagMap = localDateMap.get(preDate);
            if (null != pointTagMap) {
                PointTagLog end = pointTagMap.get("end");
                if (null != end && null != end.getMultiPointUtc()) {
                    // The end tag qualifies when it lies in the closed span from the previous
                    // shift's last must-sign point to this shift's first must-sign point; with no
                    // previous must-sign point only the upper limit applies. For example, previous
                    // last 18:00, first 09:00 next day and tag 20:00 qualifies.
                    boolean flag = !end.getMultiPointUtc().isAfter(shiftVo.getMustSignFirst()) && (null == shiftVo.getPreMustSignLast()
                            || !(end.getMultiPointUtc().isBefore(shiftVo.getPreMustSignLast())));
                    if(flag) {
                        prePointTag = end.getMultiPointUtc();
                    }
                }
            }
        }

        //不共享打卡点
        boolean flag = previousEffectiveSignPoint != null && (rule == null || !rule.isCardShare());
        if(flag) {
            // A qualifying tag takes the place of the previous shift's actual point; the fallback,
            // the previous last must-sign point, may itself be null.
            if(null != prePointTag){
                //存在前一日下班标记点,不晚于首个必签点时取标记点,否则取前一班最后必签点
                return !prePointTag.isAfter(multiCardDataList.get(0).getMustPointUtc()) ? prePointTag : shiftVo.getPreMustSignLast();
            }
            //无标记点时,前一班最后实际打卡点不晚于首个必签点则取之,否则取前一班最后必签点
            return !previousEffectiveSignPoint.isAfter(multiCardDataList.get(0).getMustPointUtc()) ? previousEffectiveSignPoint : shiftVo.getPreMustSignLast();
        } else if(rule != null && rule.isCardShare() && previousEffectiveSignPoint != null) {
            //共享时,若前一班最后实际打卡点为 off 则提前一秒
            if(shiftVo.isPreActualSignLastOff()) {
                // Stepping one second back places the bound just before the shared card.
                return previousEffectiveSignPoint.minusSeconds(1);
            }

            // Returns the later of the previous shift's last must-sign point and its last actual
            // point; must-sign 18:00 and actual 17:55 give 18:00.
            return null != shiftVo.getPreMustSignLast() && shiftVo.getPreMustSignLast().isAfter(previousEffectiveSignPoint) ? shiftVo.getPreMustSignLast() : previousEffectiveSignPoint;
        } else {
            // With no previous actual point there is no lower bound, whatever the rule says.
            return null;
        }
    }

    /**
     * Simpler lower bound that uses only the previous shift's last actual point: as is when cards
     * are not shared, one second earlier when they are, otherwise null.
     */
    private static LocalDateTime getPreviousEffectiveSignPoint(MatchVo matchVo,ShiftVo shiftVo) {
        if (null != shiftVo){
            //前一班最后的实际打卡点
            LocalDateTime realDayBeginMinPoint = shiftVo.getPreActualSignLast();
            TakeCardRule rule = matchVo.getTakeCardRule();
            //不共享打卡点
            boolean flag = realDayBeginMinPoint != null && (rule == null || !rule.isCardShare());
            if(flag) {
                return realDayBeginMinPoint;
            } else if(rule != null && rule.isCardShare() && realDayBeginMinPoint != null) {
                return realDayBeginMinPoint.minusSeconds(1);
            }
        }
        return null;
    }

    /**
     * Returns the upper bound for this shift's cards, built from the next shift's first actual
     * point and the next day's start tag. Without card sharing a point is used only if it is not
     * before this shift's last must-sign point, else the next shift's first must-sign point; with
     * sharing the actual point moves one second later.
     */
    private static LocalDateTime getNextEffectiveSignPoint(MatchTaskVo matchTaskVo, MatchVo matchVo,ShiftVo shiftVo) {

        if(HRObjectUtils.isEmpty(shiftVo)){
            return null;
        }

        TakeCardRule rule = matchVo.getTakeCardRule();

        //下一班首个实际打卡点
        LocalDateTime realDayEndSignPoint = shiftVo.getNextActualSignFirst();

        //下一日的上班标记点
        LocalDateTime nextShiftPointTag = getNextShiftPointTag(realDayEndSignPoint, matchTaskVo, matchVo, shiftVo);

        //不共享打卡点
        boolean flag = (realDayEndSignPoint != null || nextShiftPointTag != null) && (rule == null || !rule.isCardShare());
        if(flag) {
            // Needs a non-empty must-sign list on matchVo, since the last element is read without
            // a check.
            LocalDateTime lastTimePoint = matchVo.getShiftMustSignList().get(matchVo.getShiftMustSignList().size()-1).getAbsoluteSignUtc();
            if(null != nextShiftPointTag){
                return !nextShiftPointTag.isBefore(lastTimePoint) ? nextShiftPointTag : shiftVo.getNextMustSignFirst();
            }
            // Reached only with a non-null actual point, because flag needs one of the two to be
            // set. An actual point equal to the last must-sign point is rejected here, while an
            // equal tag is accepted above.
            return realDayEndSignPoint.isAfter(lastTimePoint) ? realDayEndSignPoint : shiftVo.getNextMustSignFirst();
        } else if(rule != null && rule.isCardShare() && realDayEndSignPoint != null) {
            // The start tag is not consulted when cards are shared.
            return realDayEndSignPoint.plusSeconds(1);
        }
        return null;
    }

    /**
     * 下一日的上班标记点位于本班最后必签点与下一班首个必签点之间时返回该标记点
     */
    private static LocalDateTime getNextShiftPointTag(LocalDateTime realDayEndSignPoint,MatchTaskVo taskVo,MatchVo matchVo,ShiftVo shiftVo){
        // Same person, date and key lookup as the previous-day tag, but one day ahead and with the
        // "start" tag.
        Map<LocalDate, Map<String, PointTagLog>> localDateMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
        if(null != localDateMap) {
            LocalDate nextDate = matchVo.getLocalDate().plusDays(1);
            Map<String, PointTagLog> pointTagMap = localDateMap.get(nextDate);
            if (null != pointTagMap) {
                PointTagLog start = pointTagMap.get("start");
                if (null != start && null != start.getMultiPointUtc()) {
                    // Closed span check: with this shift's last must-sign at 18:00 and the next
                    // shift's first at 09:00, a start tag at 08:30 is returned, one at 09:30 is
                    // not.
                    boolean flag = !start.getMultiPointUtc().isBefore(shiftVo.getMustSignLast()) && (null == shiftVo.getNextMustSignFirst()
                            || !(start.getMultiPointUtc().isAfter(shiftVo.getNextMustSignFirst())));
                    if (flag) {
                        return start.getMultiPointUtc();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 生成班次数据对象，含班次首次、最后一次必签点及核心工作时间
     */
    private static ShiftVo generateShiftVo(List<MustSignInfoVo> shiftMustSignList,
                                           MatchVo evalContext) {
        LocalDateTime shiftFirstDateTime = null;
        LocalDateTime shiftLastDateTime = null;
        // An empty or null list leaves both must-sign points null.
        if (!CollectionUtils.isEmpty(shiftMustSignList)) {
            shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
            shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
        }
        // Only the first and last must-sign points and the core work time are set; neighbour-shift
        // fields stay unset.
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(shiftFirstDateTime);
        shiftVo.setMustSignLast(shiftLastDateTime);

        //员工当天核心工作时间
        setCoreWorkTime(evalContext.getShift(), shiftVo, evalContext);
        return shiftVo;
    }

    /**
     * 获取有效打卡点
     * @param signCardList 签入签出数据
     * @param shift 班次
     * @param takeCardRule 取卡规则
     * @param matchDate 匹配日期
     * @return 匹配后多卡集合
     */
    public static List<MultiCardEntryDTO> getEffectiveCard(List<SignCardDTO> signCardList,Shift shift,TakeCardRule takeCardRule,LocalDate matchDate){
        // With no shift nothing is matched and an empty list is returned.
        if (shift == null){
            return new ArrayList<>();
        }
        List<ShiftDetail> shiftDetailList = shift.getShiftDetailList();
        // takeCardRule must be non-null, as its time sequence list is read here.
        List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(shiftDetailList, takeCardRule.getTimeSeqList(), matchDate);
        // This path applies no time zone, so the UTC sign time is the plain absolute sign, in line
        // with the zero time differences set below.
        for (MustSignInfoVo mustSignInfoVo : shiftMustSignList) {
            mustSignInfoVo.setAbsoluteSignUtc(mustSignInfoVo.getAbsoluteSign());
        }

        MatchVo matchVo = new MatchVo();
        matchVo.setTimeDiff(0);
        matchVo.setPreTimeDiff(0);
        matchVo.setNextTimeDiff(0);
        matchVo.setShift(shift);
        matchVo.setShiftMustSignList(shiftMustSignList);
        matchVo.setLocalDate(matchDate);

        ShiftVo shiftVo = CardMatchServiceImpl.generateShiftVo(shiftMustSignList,matchVo);
        List<MultiCardEntryDTO> entryList = initMultiCardEntryForTrial(matchVo);

        // The rule is set before matchEffectiveCard, which reads it back from matchVo.
        matchVo.setTakeCardRule(takeCardRule);
        return  matchEffectiveCard(entryList, matchVo, signCardList, shiftVo);

    }

    private static List<MultiCardEntryDTO> matchEffectiveCard(List<MultiCardEntryDTO> signCards, MatchVo matchVo, List<SignCardDTO> signCardList, ShiftVo shiftVo) {
        //无打卡数据直接返回
        if (CollectionUtils.isEmpty(signCardList)) {
            // Without cards the entries come back unchanged, so none carries an effective point.
            return signCards;
        }
        List<SignCard> signCardList1 = new ArrayList<>(signCardList.size());
        for (SignCardDTO signCardDTO : signCardList) {
            SignCard signCard = new SignCard();
            // Both sign fields get the same local time in the system default zone, keeping the
            // comparisons in one time base.
            signCard.setSignPointUtc(signCardDTO.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            signCard.setSignPoint(signCardDTO.getSignDateTimeUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            signCardList1.add(signCard);
        }
        // Entries are rebuilt in the same order, so entry i lines up with must-sign point i.
        List<MultiCardEntry> signCards1 = new ArrayList<>(signCards.size());
        for (MultiCardEntryDTO multiCardEntryDTO : signCards) {
            MultiCardEntry entry = new MultiCardEntry();
            entry.setAttPersonId(matchVo.getAttPersonId());
            entry.setMatchDate(matchVo.getLocalDate());
            entry.setMustPoint(multiCardEntryDTO.getMustPoint().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            entry.setMustPointUtc(multiCardEntryDTO.getMustPointUtc().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            entry.setPointDescId(multiCardEntryDTO.getPointDescId());
            signCards1.add(entry);
        }

        TakeCardRule takeCardRule = matchVo.getTakeCardRule();

        boolean restCardShare = takeCardRule.isRestCardShare();
        //休息时间段打卡点归属提前处理
        markSignCardBetweenRestTime(matchVo.getShift(), signCardList1, matchVo);
        //根据取卡规则填充取卡点
        for (MultiCardEntry multiCardEntry : signCards1) {
            // indexOf returns the first equal element, which is the position used for the
            // must-sign lookup and the preceding entry.
            int index = signCards1.indexOf(multiCardEntry);
            // An empty MatchTaskVo is passed where a batch task context would otherwise go.
            List<SignCard> legalSignCards = getLegalSignCards(new MatchTaskVo(), shiftVo, multiCardEntry, signCards1, signCardList1, matchVo, null);
            List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
            MustSignInfoVo info = mustSignInfoList.get(index);
            LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
            LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
            // Keeps cards inside the closed range between the computed start and end, both ends
            // included.
            List<SignCard> finalSignCards = legalSignCards.stream().filter(e -> (startDateTime.isBefore(e.getSignPointUtc())
                            && endDateTime.isAfter(e.getSignPointUtc())) || startDateTime.equals(e.getSignPointUtc()) || endDateTime.equals(e.getSignPointUtc()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }

            // The must-sign flag is unboxed here, so it must be set on every must-sign point.
            boolean isSignOn = info.getSignOn();
            //当前为上班卡，那么只用签入卡就够了，签出卡不用参与运算
            finalSignCards = finalSignCards.stream().filter(e -> {
                // Only cards tagged the opposite way are dropped; untagged cards stay for both on
                // and off points.
                return isSignOn ? !StringUtils.equals("off", e.getAccessTag()) : !StringUtils.equals("on", e.getAccessTag());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(finalSignCards)) {
                continue;
            }

            // The first entry has no predecessor, so null is passed.
            MultiCardEntry preEntry = null;
            if (index > 0) {
                preEntry = signCards1.get(index - 1);
            }
            fillMultiCardByTakeCardRuleWithPreEntry(info, finalSignCards, multiCardEntry, matchVo, preEntry, restCardShare);
        }

        // The result has one DTO per entry in the same order, each holding only the effective
        // point, or null where nothing matched.
        int size = signCards1.size();
        List<MultiCardEntryDTO> result = new ArrayList<>(size);
        Iterator<MultiCardEntry> iterator = signCards1.iterator();
        while (iterator.hasNext()) {
            MultiCardEntry entry = iterator.next();
            MultiCardEntryDTO dto = new MultiCardEntryDTO();
            if (null != entry.getMultiPointUtc()) {
                dto.setEffectivePoint(Date.from(entry.getMultiPointUtc().atZone(ZoneId.systemDefault()).toInstant()));
            }
            result.add(dto);
        }

        return result;
    }

    /**
     * 获取时差、时区id
     */
    private static TimeZoneVo getTimeDiff(MatchTaskVo taskVo, LocalDate date, MatchVo matchVo) {
        // Time zone rows are grouped by attendance file; with none for this person the date cannot
        // be placed in a zone.
        List<DynamicObject> entry = taskVo.getTimeZoneMap().get(matchVo.getAttFileBoId());
        if (CollectionUtils.isEmpty(entry)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("取卡匹配任务,考勤人[{}]在考勤日期[{}]不存在考勤档案的时区信息", matchVo.getAttPersonId(), date);
            }
            return null;
        }
        for (DynamicObject timeZone : entry) {
            // 时区从
            LocalDate start = timeZone.getDate("bsed").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 时区止
            LocalDate end = timeZone.getDate("bsled").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 时区时差
            int timeDiff = timeZone.getInt("tz.timedif");
            // The first row whose range holds the date wins, both ends inclusive: rows 1 to 10 and
            // 10 to 20 both hold the 10th, and the earlier one in the list is used.
            if (start != null && start.compareTo(date) <= 0 && end != null && end.compareTo(date) >= 0) {
                TimeZoneVo vo = new TimeZoneVo();
                vo.setTimeDiff(timeDiff);
                vo.setTimeZoneId(timeZone.getLong("tz.id"));
                return vo;
            }
        }
        // No row covers the date.
        return null;
    }

    private void costLog(String message, long start) {
        // start must be epoch milliseconds; the logged cost is the elapsed time since then.
        long now = new Date().getTime();
        LOG.info("cardmatch, step[{}], cost[{}]ms", message, now - start);
    }

    /**
     * Runs the intersection plugin first, so the debug line shows the continue-intersection flag
     * as the plugin left it.
     */
    private static void _lambda$processIntersectionExt$29(BeforeCardMatchIntersectionEvent param, CardMatchIntersectionExtPlugin extPlugin) {
        extPlugin.beforeIntersection(param);
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,【二开埋点】交集扩展方法:[beforeIntersection]调用开始,调用扩展类：{},考勤人[{}],匹配日期[{}],是否继续执行交集取卡[{}]",
                    extPlugin.getClass().getName(),
                    param.getMatchVoExt().getAttPersonId(),
                    param.getMatchVoExt().getLocalDate(),
                    param.isNeedIntersection());
        }
    }

    /**
     * Logs before the plugin runs, so the line marks where the plugin adjusts the off-shift
     * take-card range.
     */
    private static void _lambda$genOffRangeVo$10(OffShiftTakeCardRangeEvent param, CardMatchOffShiftExtPlugin hrPlugin) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("cardmatch,【二开埋点】off班取卡范围扩展方法调用开始,调用扩展类：{}", hrPlugin.getClass().getName());
        }
        hrPlugin.afterOffShiftTakeCardRange(param);
    }

    /**
     * After the plugin adjusts the multi-card data, any non-empty extension map it produced is
     * stored on the task under "multiCardExtMap", replacing an earlier value under that key.
     */
    private static void _lambda$singleAttMatch$7(AfterCardMatchEvent param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
                    extPlugin.getClass().getName());
        }
        extPlugin.adjustMultiCard(param);
        if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
            taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
        }
    }

    /**
     * Same steps as the single-person variant: plugin adjustment, then a non-empty extension map
     * stored on the task under "multiCardExtMap".
     */
    private static void _lambda$doBatchCardMatch$1(AfterCardMatchEvent param, MatchTaskVo taskVo, AfterCardMatchExtPlugin extPlugin) {
        if (LOG.isInfoEnabled()) {
            LOG.info("cardmatch,【二开埋点】取卡匹配逻辑计算完成扩展方法:[afterCardMatching]调用开始,调用扩展类：{}",
                    extPlugin.getClass().getName());
        }
        extPlugin.adjustMultiCard(param);
        if (!HRMapUtils.isEmpty(param.getMulTiCardExtMap())) {
            taskVo.getExtMap().put("multiCardExtMap", param.getMulTiCardExtMap());
        }
    }
}
