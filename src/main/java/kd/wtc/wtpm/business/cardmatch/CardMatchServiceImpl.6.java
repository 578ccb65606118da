/*
 * Widens the allowed punch windows of a shift's required sign points when bills cover those
 * points, and fills a multi-card record for a shift by matching punches to each point. For bills
 * checked through the TP methods, every interval covering a point is merged into one span, and the
 * point's before or after window grows by the minutes to the span's edge. For VA bills, a sign-on
 * point grows its after window to the latest qualifying bill end, and a sign-off point grows its
 * before window to the earliest qualifying bill start. Both paths change the MustSignInfoVo
 * objects in place. The multi-card path builds a card, fills its entries, registers it in the task
 * and then runs the check step. It also records each person's first and last matched points per
 * date in the task's shared maps.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.wtc.wtbs.common.model.bill.tp.TpBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.tp.TpEntryValidTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillEntryEntityValidVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaEntryValidTimeVo;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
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
 * Static helpers take their state from the MatchVo and MatchTaskVo arguments and write results
 * back into those objects, so callers see the widened scopes and filled entries afterwards.
 */
public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    /**
     * Used here only to trace how many punches fall inside each sign window, and only when debug
     * logging is on.
     */
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 计算假勤交叉信息
     */
    private static void processTakeRangeForTpBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
        MatchTaskVo taskVo, MustSignInfoVo preShiftLatestEndTimeMustSign,
        MustSignInfoVo nextShiftEarliestStartTimeMustSign) {
        //计算TP
        List<TpBillWithTimeVo> tpBillMap = taskVo.getTpBillMap().get(matchVo.getAttFileBoId());

        // 取卡规则未启用单据取卡、无必签点或无单据时不处理
        if (!matchVo.getTakeCardRule().isTpApplyTakeCard()
                || CollectionUtils.isEmpty(shiftMustSignList)
                || tpBillMap == null || tpBillMap.size() == 0) {
            // The rule getter is called before any null check, so matchVo must already carry a
            // TakeCardRule.
            return;
        }
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();

        // 遍历班次上、下班必签点，在单据的绝对开始时间和绝对结束时间范围内，扩大该必签点的允许签到时间范围
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            // The index is used to find this point's neighbours; indexOf returns the first element
            // equal to mustSign, so the list is expected to hold distinct points.
            int index = shiftMustSignList.indexOf(mustSign);
            // 1、找到包含对应必签点的单据，一条必签点可对应多条单据
            List<TpEntryValidTimeVo> containAbsoluteSignList = new ArrayList<>(1);
            for (TpBillWithTimeVo timeVo : tpBillMap) {
                List<TpBillEntryEntityValidVo> entryEntities = timeVo.getEntryEntities();
                if (CollectionUtils.isEmpty(entryEntities)) {
                    continue;
                }
                for (TpBillEntryEntityValidVo entityValidVo : entryEntities) {
                    List<TpEntryValidTimeVo> validTimeVoList = entityValidVo.getVaEntryValidTimeVoList();
                    if (CollectionUtils.isEmpty(validTimeVoList)) {
                        continue;
                    }
                    // The sign point is converted but not truncated, while the interval bounds are
                    // cut to the minute inside the filter, so a point at 09:00:30 is still covered
                    // by an interval ending at 09:00:45.
                    filterTpEntryValidTimeVo(validTimeVoList, WTCDateUtils.toDate(mustSign.getAbsoluteSign()), containAbsoluteSignList);
                }
            }
            if (CollectionUtils.isEmpty(containAbsoluteSignList)) {
                continue;
            }
            // 2、找出单据中的最小开始时间和最大结束时间
            List<Date> startList = containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getStartDateTime).collect(Collectors.toList());
            List<Date> endList = containAbsoluteSignList.stream().map(TpEntryValidTimeVo::getEndDateTime).collect(Collectors.toList());
            // Merges all covering intervals into one span: intervals 08:00-12:00 and 09:30-14:00
            // that both cover a 10:00 point give 08:00-14:00.
            Date earliestStartDate = WTCDateUtils.getMinDate(startList.toArray(new Date[]{}));
            Date latestEndDate = WTCDateUtils.getMaxDate(endList.toArray(new Date[]{}));
            if (earliestStartDate == null || latestEndDate == null) {
                continue;
            }

            // 3、找到上一个必签点和下一个必签点
            MustSignInfoVo preMustSign = WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).isPresent()
                    ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index - 1).get() : null;
            MustSignInfoVo nextMustSign = WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).isPresent()
                    ? WTCCollectionIndexUtil.getEleFromList(shiftMustSignList, index + 1).get() : null;
            //第一个必签点取上一个班次的必签信息
            if (index == 0) {
                preMustSign = preShiftLatestEndTimeMustSign;
            }
            //最后一个必签点取下一个班次的必签信息
            if (index == shiftMustSignList.size() - 1) {
                nextMustSign = nextShiftEarliestStartTimeMustSign;
            }

            // 4、判断上一个必签点、下一个必签点与最小开始时间和最大结束时间的关系
            // 上一个必签点与最小开始时间和最大结束时间的关系
            boolean preMustSignBetweenStartAndEndTime = isMustSignBetweenStartAndEndDate(preMustSign, earliestStartDate, latestEndDate);
            // 下一个必签点与最小开始时间和最大结束时间的关系
            boolean nextMustSignBetweenStartAndEndTime = isMustSignBetweenStartAndEndDate(nextMustSign, earliestStartDate, latestEndDate);

            // The isTpApplyTakeCard part is already true past the early return, so this flag
            // depends on whether the delay range is positive.
            boolean isSetTpDelayRange = takeCardRule != null && takeCardRule.isTpApplyTakeCard()
                    && takeCardRule.getTpDelayRange() != null
                    && takeCardRule.getTpDelayRange() > 0;

            // 5、更新必签扩展范围
            // 如果上一个必签点不在开始时间和结束时间之间
            if (!preMustSignBetweenStartAndEndTime) {
                // 需要修改本必签点的前面时间范围
                Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
                // 单据最早开始时间到本必签点的分钟数
                long diffLong = mustSignOnTime.getTime() - earliestStartDate.getTime();
                // The interval covers the point at minute precision, so truncating division gives
                // zero or a positive number of minutes.
                int diffInt = (int) (diffLong / 60000L);
                if (mustSign.getSignOn()) {
                    if (isSetTpDelayRange) {
                        mustSign.setsBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.setsBeforeScope(mustSign.getsBeforeScope() + diffInt);
                    }
                } else {
                    if (isSetTpDelayRange) {
                        mustSign.seteBeforeScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
                    }
                }
            }

            // 如果下一个必签点不在开始时间和结束时间之间
            if (!nextMustSignBetweenStartAndEndTime) {
                // 需要修改本必签点的后面时间范围
                Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());

                // Symmetric to the start side: a point at 18:00 and a span ending 20:15 give 135
                // minutes added after the point.
                long diffLong = latestEndDate.getTime() - mustSignOnTime.getTime();
                int diffInt = (int) (diffLong / 60000L);

                if (mustSign.getSignOn()) {
                    if (isSetTpDelayRange) {
                        mustSign.setsAfterScope(diffInt + takeCardRule.getTpDelayRange());
                    } else {
                        mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
                    }
                } else {
                    if (isSetTpDelayRange) {
                        mustSign.seteAfterScope(takeCardRule.getTpDelayRange() + diffInt);
                    } else {
                        mustSign.seteAfterScope(mustSign.geteAfterScope() + diffInt);
                    }
                }
            }
        }
        return;
    }

    /**
     * Returns false for a missing neighbour or missing times, which the caller treats as "outside"
     * and so widens that side.
     */
    private static boolean isMustSignBetweenStartAndEndDate(MustSignInfoVo mustSignInfoVo, Date startDate, Date endDate) {
        if (mustSignInfoVo == null || mustSignInfoVo.getAbsoluteSign() == null || startDate == null || endDate == null) {
            return false;
        }
        Date absoluteSign = WTCDateUtils.toDate(mustSignInfoVo.getAbsoluteSign());
        // Only the span bounds are cut to the minute; the sign point keeps its seconds, matching
        // the rule used in the filter.
        Date tpStart = WTCDateUtils.cutDateSecondAndMillisecond(startDate);
        Date tpEnd = WTCDateUtils.cutDateSecondAndMillisecond(endDate);
        // 该时间在考勤的绝对开始时间和绝对结束时间范围内， 包含端点
        return !tpStart.after(absoluteSign) && !tpEnd.before(absoluteSign);
    }

    /**
     * Appends to the caller's list instead of returning a new one, so matches accumulate across
     * all bills and entries for one point; intervals flagged by getOffNonPlan or with a null bound
     * are skipped.
     */
    private static void filterTpEntryValidTimeVo(List<TpEntryValidTimeVo> validTimeVoList, Date absoluteSign,
        List<TpEntryValidTimeVo> containAbsoluteSignList) {
        for (TpEntryValidTimeVo validTimeVo : validTimeVoList) {
            if (validTimeVo.getOffNonPlan()) {
                continue;
            }
            if (null == validTimeVo.getStartDateTime() || null == validTimeVo.getEndDateTime()) {
                continue;
            }
            Date tpStart = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
            Date tpEnd = WTCDateUtils.cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
            // 该时间在考勤的绝对开始时间和绝对结束时间范围内， 包含端点
            if (!tpStart.after(absoluteSign) && !tpEnd.before(absoluteSign)) {
                containAbsoluteSignList.add(validTimeVo);
            }
        }
    }

    /**
     * 根据va单据计算交叉取卡范围
     */
    private static void processTakeRangeForVaBill(List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo,
        MatchTaskVo taskVo) {
        // 取卡规则未启用va单据取卡时不处理
        if (!matchVo.getTakeCardRule().isVaApplyTakeCard()) {
            return;
        }
        // Each sign-on point reads the element after it and each sign-off point the element before
        // it with a direct get, so the list must alternate so that sign-on is never last and
        // sign-off is never first.
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            int index = shiftMustSignList.indexOf(mustSign);
            if (mustSign.getSignOn()) {
                MustSignInfoVo nextSignOff = shiftMustSignList.get(index + 1);
                //取上班必签之后的下一个必签点的绝对时间作为上限，与单据做交集运算取有效的结束时间
                LocalDateTime signOffPoint = nextSignOff.getAbsoluteSign();
                // The next point's time is the upper limit: only bills ending before it can
                // stretch this sign-on window.
                genVaBillSignOnAfterRange(matchVo, mustSign, signOffPoint, taskVo);
            } else {
                //取下班必签之前的上一个必签点的绝对时间作为下限，与单据做交集运算取有效的开始时间
                MustSignInfoVo preSignOn = shiftMustSignList.get(index - 1);
                LocalDateTime signOnPoint = preSignOn.getAbsoluteSign();
                // The previous point's time is the lower limit: only bills starting after it can
                // stretch this sign-off window.
                genVaBillSignOffBeforeRange(matchVo, mustSign, signOnPoint, taskVo);
            }
        }
    }

    private static void genVaBillSignOnAfterRange(MatchVo matchVo, MustSignInfoVo mustSign,
        LocalDateTime signOffPoint, MatchTaskVo taskVo) {
        //上班必签打卡对应允许时间范围
        List<VaBillWithTimeVo> billList = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        // No VA bills for this attendance file leaves the scope unchanged.
        if (HRCollUtil.isEmpty(billList)) {
            return;
        }
        // Receives the minute-truncated end of every interval that covers the sign-on point and
        // ends before the next point.
        List<Date> endTimeList = new ArrayList<>(billList.size());
        // 2、找到上下班on和off绝对时间Date
        Date mustSignOnTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOffTime = WTCDateUtils.toDate(signOffPoint);

        // 3、遍历单据时间，找出满足条件的单据结束时间
        for (VaBillWithTimeVo vo : billList) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOnVaTime(entryList, mustSignOffTime, endTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(endTimeList)) {
            return;
        }

        //排序，寻找结束时间最晚的有效单据时间
        Comparator<Date> comparator = Date::compareTo;
        // Ascending sort, so the last element is the latest qualifying end.
        endTimeList.sort(comparator);
        Date lastVaBillTime = endTimeList.get(endTimeList.size() - 1);
        long diffLong = lastVaBillTime.getTime() - mustSignOnTime.getTime();
        // Example: sign-on 09:00, next point 12:00, qualifying ends 10:30 and 11:45 give 165
        // minutes.
        int diffInt = (int) (diffLong / 60000L);
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        // A positive VA delay range replaces the after scope with delay plus minutes (10 + 165 =
        // 175); otherwise the minutes are added to the existing scope.
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null
            && takeCardRule.getVaDelayRange() > 0) {
            mustSign.setsAfterScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.setsAfterScope(mustSign.getsAfterScope() + diffInt);
        }
    }

    /**
     * 按单据开始时间扩大下班必签的前面时间范围
     */
    private static void genVaBillSignOffBeforeRange(MatchVo matchVo, MustSignInfoVo mustSign,
        LocalDateTime signOnPoint, MatchTaskVo taskVo) {
        //下班必签打卡对应允许时间范围
        List<VaBillWithTimeVo> billList = taskVo.getVaBillMap().get(matchVo.getAttFileBoId());
        // No bills for this file leaves the before scope unchanged.
        if (HRCollUtil.isEmpty(billList)) {
            return;
        }
        // Receives the minute-truncated start of every interval that begins after the previous
        // point and covers the sign-off point.
        List<Date> startTimeList = new ArrayList<>(billList.size());
        // 2、找到上下班on和off绝对时间Date
        Date mustSignOffTime = WTCDateUtils.toDate(mustSign.getAbsoluteSign());
        Date mustSignOnTime = WTCDateUtils.toDate(signOnPoint);

        // 3、遍历单据时间
        for (VaBillWithTimeVo vo : billList) {
            List<VaBillEntryEntityValidVo> entryList = vo.getEntryEntities();
            if (HRCollUtil.isEmpty(entryList)) {
                continue;
            }
            getSignOffVaTime(entryList, mustSignOffTime, startTimeList, mustSignOnTime);
        }
        if (HRCollUtil.isEmpty(startTimeList)) {
            return;
        }

        //排序，寻找开始时间最早的有效单据时间
        Comparator<Date> comparator = Date::compareTo;
        // Ascending sort, so element 0 is the earliest qualifying start.
        startTimeList.sort(comparator);
        Date firstVaBillTime = startTimeList.get(0);
        long diffLong = mustSignOffTime.getTime() - firstVaBillTime.getTime();
        // Example: sign-off 18:00, previous point 13:00, qualifying starts 15:30 and 16:00 give
        // 150 minutes before the sign-off.
        int diffInt = (int) (diffLong / 60000L);
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        // The same rule as the sign-on side: a positive delay range replaces the scope with delay
        // plus minutes, otherwise the minutes are added.
        if (takeCardRule != null && takeCardRule.getVaDelayRange() != null
            && takeCardRule.getVaDelayRange() > 0) {
            mustSign.seteBeforeScope(takeCardRule.getVaDelayRange() + diffInt);
        } else {
            mustSign.seteBeforeScope(mustSign.geteBeforeScope() + diffInt);
        }

    }

    /**找出上班必签和下一必签点间满足条件的单据结束时间*/
    private static void getSignOnVaTime(List<VaBillEntryEntityValidVo> entryList,
        Date mustSignOffTime, List<Date> endTimeList,
        Date mustSignOnTime) {
        // Intervals flagged by getOffNonPlan or with a null bound never take part.
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (validTimeVo.getOffNonPlan()) {
                    continue;
                }
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo
                    .getEndDateTime()) {
                    continue;
                }
                // Bounds are cut to the minute, while both sign points are compared as they are.
                Date vaStart = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                // 单据覆盖上班必签点，且在下一必签点前结束
                if (!vaStart.after(mustSignOnTime) && !vaEnd.before(mustSignOnTime)
                    && vaEnd.before(mustSignOffTime)) {
                    // Kept only if start <= sign-on <= end and end is strictly before the next
                    // point; an interval reaching 12:00 when the next point is 12:00 is dropped.
                    endTimeList.add(vaEnd);
                }
            }
        }
    }

    /**找出上一必签点和下班必签间满足条件的单据开始时间*/
    private static void getSignOffVaTime(List<VaBillEntryEntityValidVo> entryList,
        Date mustSignOffTime, List<Date> startTimeList,
        Date mustSignOnTime) {
        // Mirrors getSignOnVaTime but tests the other side of the gap.
        for (VaBillEntryEntityValidVo subVo : entryList) {
            List<VaEntryValidTimeVo> subList = subVo.getVaEntryValidTimeVoList();
            if (HRCollUtil.isEmpty(subList)) {
                continue;
            }
            for (VaEntryValidTimeVo validTimeVo : subList) {
                if (validTimeVo.getOffNonPlan()) {
                    continue;
                }
                if (null == validTimeVo.getStartDateTime() || null == validTimeVo
                    .getEndDateTime()) {
                    continue;
                }
                Date vaStart = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getStartDateTime());
                Date vaEnd = WTCDateUtils
                    .cutDateSecondAndMillisecond(validTimeVo.getEndDateTime());
                // 单据在上一必签点后开始，且覆盖下班必签点
                if (!vaStart.after(mustSignOffTime) && vaStart.after(mustSignOnTime)
                    && !vaEnd.before(mustSignOffTime)) {
                    // Kept only if the start is strictly after the previous point and start <=
                    // sign-off <= end.
                    startTimeList.add(vaStart);
                }
            }
        }

    }

    private static void processMultiCard(MatchTaskVo taskVo, MatchVo matchVo, List<SignCard> signCardList,
        ShiftVo shiftVo) {
        // The card is built from matchVo; its entries line up by position with the shift's
        // required sign points.
        MultiCard multiCard = initMultiCard(matchVo);
        //计算多签卡信息
        calculateMultiCard(taskVo, multiCard, matchVo, signCardList, shiftVo);
        // The card is added to the task's set before the check step runs, so that step works on
        // the already-registered object.
        taskVo.getMultiCardSet().add(multiCard);
        processCheckCard(multiCard, taskVo, matchVo, signCardList);
    }

    /**
     * 计算多签卡信息
     */
    private static void calculateMultiCard(MatchTaskVo taskVo, MultiCard multiCard, MatchVo matchVo, List<SignCard> signCardList,
        ShiftVo shiftVo) {
        List<MultiCardEntry> entryList = multiCard.getEntryList();
        // Computed once per shift and handed to every legal-punch lookup in the loop.
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        //手工点标记
        processManualPointTag(entryList, taskVo, matchVo, shiftVo);
        //打上休息时段标签
        markSignCardBetweenRestTime(matchVo.getShift(), signCardList, matchVo);
        //填充多签点
        TakeCardRule takeCardRule = matchVo.getTakeCardRule();
        boolean restCardShare = takeCardRule.isRestCardShare();
        // Entry i is paired with required sign point i, so the entry list and getShiftMustSignList
        // must have the same order and length.
        for (MultiCardEntry entry : entryList) {
            //已经有有效点的不需处理
            if (null != entry.getEffectivePoint()) {
                continue;
            }
            int index = entryList.indexOf(entry);
            List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
            MustSignInfoVo info = mustSignInfoList.get(index);
            //优先按交叉规则匹配打卡
            SignCard signCard = getSignCardByIntersection(info, signCardList, matchVo, taskVo, entryList, entry, shiftVo);
            if (null != signCard) {
                fillMultiCard(signCard, entry, matchVo);
                continue;
            }

            // The window bounds come from the point's position in the list and the shift.
            LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
            LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
            // 获取合法的打卡数据
            List<SignCard> legalSignCards = getLegalSignCards(taskVo, shiftVo, entry, entryList, signCardList, matchVo,
                    nextEffectiveSignPoint);
            if (CollectionUtils.isEmpty(legalSignCards)) {
                continue;
            }
            // Keeps punches with start <= time <= end: for a 08:00-10:00 window, punches at 08:00
            // and 10:00 stay and one at 10:01 is dropped.
            List<SignCard> signCards = legalSignCards.stream()
                .filter(sign -> (startDateTime.isBefore(sign.getSignPointUtc()) && endDateTime.isAfter(sign.getSignPointUtc()))
                    || startDateTime.equals(sign.getSignPointUtc()) || endDateTime.equals(sign.getSignPointUtc()))
                .collect(Collectors.toList());

            if (LOG.isDebugEnabled()) {
                LOG.debug("cardmatch,startDateTime[{}],endDateTime[{}],signCards[{}]", startDateTime, endDateTime, signCards.size());
            }
            if (CollectionUtils.isEmpty(signCards)) {
                continue;
            }

            // A sign-on point drops punches tagged "off" and a sign-off point drops those tagged
            // "on"; untagged punches stay for either.
            boolean isSignOn = info.getSignOn();
            //必签点上班匹配下班打卡，或者必签点为下班匹配上班打卡的不要
            signCards = signCards.stream()
                .filter(sign -> isSignOn ? !StringUtils.equals("off", sign.getAccessTag())
                    : !StringUtils.equals("on", sign.getAccessTag()))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(signCards)) {
                continue;
            }
            // The first entry gets no previous entry, so the final pick never looks back past the
            // start of this shift.
            MultiCardEntry preEntry = null;//防止取到其他班次数据
            if (index > 0) {
                preEntry = entryList.get(index - 1);
            }
            // The final choice among the remaining punches is made with the previous entry and the
            // rest-card sharing flag.
            fillMultiCardByTakeCardRuleWithPreEntry(info, signCards, entry, matchVo, preEntry, restCardShare);
        }
        // 计算上班第一笔
        Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
        if (null == workStartMap) {
            workStartMap = new HashMap<>(16);
        }
        // The first entry's point becomes the day's first work punch, which needs the entry list
        // to be non-empty.
        workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
        taskVo.getWorkStartMap().put(matchVo.getAttPersonId(), workStartMap);
        // 计算下班最后一笔
        Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
        if (null == workEndMap) {
            workEndMap = new HashMap<>(16);
        }
        // The last entry's point becomes the day's last work punch; a later shift for the same
        // person and date overwrites both values.
        workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
        taskVo.getWorkEndMap().put(matchVo.getAttPersonId(), workEndMap);
        return;
    }

}
