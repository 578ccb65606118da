/*
 * Builds the per-day shift context for one attendance person and picks the sign card that a
 * one-card shift keeps. generateShiftVo or generateOffShiftVo builds a ShiftVo. It holds the first
 * and last must-sign bounds, the limits set by the neighbouring days, overtime data, core-work
 * margins and the take-card rule. calculateOnceCard filters the person's sign cards against those
 * limits, and getSignCardByOnceTaskCardMode chooses one card with the window helpers
 * getSignRangeStart and getSignRangeEnd. initMultiCard and initMultiCardEntryForTrial turn the
 * same MatchVo must-sign list into multi-card records, one entry per must-sign point.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.signcard.OnceCardModeEnum;
import kd.wtc.wtbs.common.enums.signcard.TaskCardModeEnum;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {

    /**
     * 用于试算的多卡信息，不产生多卡实体
     */
    private static List<MultiCardEntryDTO> initMultiCardEntryForTrial(MatchVo matchVo) {
        // One DTO is built per must-sign point, in list order, so entry i always matches
        // getShiftMustSignList().get(i).
        List<MultiCardEntryDTO> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());
        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            MultiCardEntryDTO entry = new MultiCardEntryDTO();
            entry.setAttPersonId(matchVo.getAttPersonId());
            //匹配时间
            entry.setMatchDate(Date.from(matchVo.getLocalDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
            //必签时间
            entry.setMustPoint(Date.from(mustSign.getAbsoluteSign().atZone(ZoneId.systemDefault()).toInstant()));
            //必签时间
            entry.setMustPointUtc(Date.from(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff()).atZone(ZoneId.systemDefault()).toInstant()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * 初始化多卡及多卡分录数据
     */
    private static MultiCard initMultiCard(MatchVo matchVo) {

        MultiCard multiCard = new MultiCard();
        // Sized from the must-sign list because the loop below adds exactly one entry per
        // must-sign point.
        List<MultiCardEntry> entryList = new ArrayList<>(matchVo.getShiftMustSignList().size());
        multiCard.setAttPersonId(matchVo.getAttPersonId());
        multiCard.setAttFileId(matchVo.getAttFileId());
        multiCard.setAttFileBoId(matchVo.getAttFileBoId());
        multiCard.setAttFileTimeZoneId(matchVo.getTimeZoneId());
        //管理组织
        multiCard.setOrgId(matchVo.getOrgId());
        multiCard.setAdminOrgId(matchVo.getAdminOrgId());
        //考勤卡号
        multiCard.setAttCard(matchVo.getAttCardNo());
        //考勤日期
        multiCard.setShiftDate(matchVo.getLocalDate());
        //班次
        multiCard.setShiftId(matchVo.getShift().getId());
        //主职岗位
        multiCard.setPositionId(matchVo.getPositionId());
        multiCard.setJobId(matchVo.getJobId());
        multiCard.setManagingScopeId(matchVo.getManagingScopeId());
        multiCard.setCompanyId(matchVo.getCompanyId());
        //affiliateAdminOrgId
        multiCard.setAffiliateAdminOrgId(matchVo.getAffiliateAdminOrgId());
        multiCard.setEmpGroupId(matchVo.getEmpGroupId());
        //派遣客户
        multiCard.setDependencyId(matchVo.getDependencyId());
        //dependencyTypeId
        multiCard.setDependencyTypeId(matchVo.getDependencyTypeId());
        //约定工时地
        multiCard.setWorkplaceId(matchVo.getWorkplaceId());
        multiCard.setAgreedLocationId(matchVo.getAgreedLocationId());
        //周数
        multiCard.setWeek(matchVo.getWeek());
        //日期类型
        multiCard.setDateTypeId(matchVo.getDateTypeId());
        //是否休息班
        multiCard.setOffShift(matchVo.getShift().isOff());
        // Both rest flags come from the shift itself, so matchVo.getShift() must be non-null here,
        // as it must be for getId above.
        multiCard.setNotPlan(matchVo.getShift().getOffNonPlan());

        //多卡分录
        List<MustSignInfoVo> shiftMustSignList = matchVo.getShiftMustSignList();
        for (MustSignInfoVo mustSign : shiftMustSignList) {
            MultiCardEntry entry = new MultiCardEntry();
            entry.setAttPersonId(matchVo.getAttPersonId());
            //匹配时间
            entry.setMatchDate(matchVo.getLocalDate());
            //必签时间
            entry.setMustPoint(mustSign.getAbsoluteSign());
            //必签时间
            entry.setMustPointUtc(mustSign.getAbsoluteSign().minusHours(mustSign.getTimeDiff()));
            entry.setPointDescId(mustSign.getShiftParPointId());
            entryList.add(entry);
        }
        multiCard.setEntryList(entryList);
        return multiCard;
    }


    // 一卡式策略处理
    private static void processOnceCard(MatchTaskVo taskVo, MatchVo matchVo,
                                        List<SignCard> signCardList, ShiftVo shiftVo) {
        // The chosen card may be null when nothing qualifies, and it is still handed to
        // saveOnceCard.
        SignCard signCard = calculateOnceCard(taskVo, matchVo, signCardList, shiftVo);

        CardMatchHelper.saveOnceCard(taskVo, false, signCard, matchVo);
    }


    // 计算一卡式
    private static SignCard calculateOnceCard(MatchTaskVo taskVo, MatchVo matchVo,
                                              List<SignCard> signCardList, ShiftVo shiftVo) {
        if (CollectionUtils.isEmpty(signCardList)) {
            // With no cards at all, the neighbour-boundary lookups below are skipped entirely.
            return null;
        }
        LocalDateTime nextEffectiveSignPoint = getNextEffectiveSignPoint(taskVo, matchVo, shiftVo);
        LocalDateTime previousEffectiveSignPoint = getPreviousEffectiveSignPoint(matchVo, shiftVo);

        List<SignCard> legalSignCards = signCardList;
        if (null != nextEffectiveSignPoint) {
            // The bound is strict: a card exactly at the next effective point is dropped, and
            // cards without a UTC time are removed too.
            legalSignCards = signCardList.stream().
                    filter(signCard -> {
                        return null != signCard.getSignPointUtc() && signCard.getSignPointUtc().isBefore(nextEffectiveSignPoint);
                    }).collect(Collectors.toList());
        }
        if (null != previousEffectiveSignPoint) {
            legalSignCards = legalSignCards.stream().
                    filter(signCard -> {
                        // This bound is also strict, so a card equal to the previous effective
                        // point is rejected.
                        return null != signCard.getSignPointUtc() && signCard.getSignPointUtc().isAfter(previousEffectiveSignPoint);
                    })
                    .collect(Collectors.toList());
        }

        //早于前一班次末次必签点的打卡视为非法
        if (null != shiftVo && null != shiftVo.getPreMustSignLast()) {
            // This bound is inclusive, unlike the effective-point filters: a card exactly at the
            // previous shift's last must-sign point stays. Null UTC times are removed here as
            // well. When none of the four filters applies, cards with null times can reach the
            // mode selection.
            legalSignCards = legalSignCards.stream()
                    .filter(signCard ->
                            null != signCard.getSignPointUtc()
                                    && !signCard.getSignPointUtc().isBefore(shiftVo.getPreMustSignLast())
                    ).collect(Collectors.toList());
        }
        //晚于后一班次首次必签点的打卡视为非法
        if (null != shiftVo && null != shiftVo.getNextMustSignFirst()) {
            // This bound is also inclusive: a card exactly at the next shift's first must-sign
            // point is kept.
            legalSignCards = legalSignCards.stream()
                    .filter(signCard ->
                            null != signCard.getSignPointUtc()
                                    && !signCard.getSignPointUtc().isAfter(shiftVo.getNextMustSignFirst())
                    ).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(legalSignCards)) {
            return null;
        }

        String onceTaskCardMode = matchVo.getShift().getOneCardType();
        List<MustSignInfoVo> mustSignInfoList = matchVo.getShiftMustSignList();
        // The mode code comes from the shift. An empty code falls back to RANGE, and an unknown
        // code yields null.
        return getSignCardByOnceTaskCardMode(onceTaskCardMode, mustSignInfoList, shiftVo, legalSignCards, matchVo);
    }

    // 一卡式策略处理
    private static SignCard getSignCardByOnceTaskCardMode(String onceTaskCardMode, List<MustSignInfoVo> mustSignInfoList, ShiftVo shiftVo, List<SignCard> legalSignCards, MatchVo matchVo) {
        SignCard signCard = null;
        if (HRStringUtils.isEmpty(onceTaskCardMode) || OnceCardModeEnum.RANGE.getCode().equals(onceTaskCardMode)) { // 不设置，或处理策略为区间
            for (MustSignInfoVo mustSign : mustSignInfoList) {
                // indexOf returns the first equal element, so the index fed to the window helpers
                // depends on MustSignInfoVo equality rather than loop position.
                int index = mustSignInfoList.indexOf(mustSign);
                LocalDateTime startDateTime = getSignRangeStart(index, mustSignInfoList, shiftVo);
                LocalDateTime endDateTime = getSignRangeEnd(index, mustSignInfoList, shiftVo);
                List<SignCard> signCards = CardMatchHelper.getSignCardsInRange(startDateTime, endDateTime, legalSignCards);
                // Windows are tried in must-sign order, and the first window holding any card
                // wins. Only its element 0 is kept, so later windows are never examined once one
                // matches.
                if (!CollectionUtils.isEmpty(signCards)) { // 区间内有打卡时间，取第一条
                    signCard = signCards.get(0);
                    break;
                }
            }
        } else if (OnceCardModeEnum.START.getCode().equals(onceTaskCardMode)) {// 首个必签卡
            // 取首次必签记录
            MustSignInfoVo mustSignFirst = mustSignInfoList.get(0);
            LocalDateTime firstStart = getSignRangeStart(0, mustSignInfoList, shiftVo);
            LocalDateTime firstEnd = getSignRangeEnd(0, mustSignInfoList, shiftVo);
            List<SignCard> firstSignCards = CardMatchHelper.getSignCardsInRange(firstStart, firstEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(firstSignCards)) {
                signCard = getSignCardByTaskCardRule(firstSignCards, mustSignFirst);
            }
        } else if (OnceCardModeEnum.END.getCode().equals(onceTaskCardMode)) { // 末个必签卡
            MustSignInfoVo mustSignLast = mustSignInfoList.get(mustSignInfoList.size() - 1);
            LocalDateTime lastStart = getSignRangeStart(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            LocalDateTime lastEnd = getSignRangeEnd(mustSignInfoList.size() - 1, mustSignInfoList, shiftVo);
            List<SignCard> lastSignCards = CardMatchHelper.getSignCardsInRange(lastStart, lastEnd, legalSignCards);
            if (!CollectionUtils.isEmpty(lastSignCards)) {
                signCard = getSignCardByTaskCardRule(lastSignCards, mustSignLast);
            }
        } else if (OnceCardModeEnum.NOT_REST.getCode().equals(onceTaskCardMode)) { // 排除类型为"B"的班次明细
            // Details whose outWorkType is "B" are left out before the first card is searched.
            // REST below passes every detail.
            List<ShiftDetail> shiftDetails = matchVo.getShift().getShiftDetailList().stream().filter(d -> !StringUtils.equals(d.getOutWorkType(), "B")).collect(Collectors.toList());
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, shiftDetails, matchVo.getLocalDate());
        } else if (OnceCardModeEnum.REST.getCode().equals(onceTaskCardMode)) { // 使用全部班次明细
            List<ShiftDetail> details = matchVo.getShift().getShiftDetailList();
            signCard = CardMatchHelper.getFirstSignCard(matchVo, legalSignCards, details, matchVo.getLocalDate());
        }
        return signCard;
    }

    /**
     * 任务式取卡处理
     */
    private static SignCard getSignCardByTaskCardRule(List<SignCard> signCards, MustSignInfoVo mustSign) {
        String takeCardRule = mustSign.getTakeCardRule();
        if (TaskCardModeEnum.EARLIEST.getCode().equals(takeCardRule)) {
            // EARLIEST and LATEST take the list ends, so the window list is treated as ordered by
            // sign time.
            return signCards.get(0);
        } else if (TaskCardModeEnum.LATEST.getCode().equals(takeCardRule)) {
            return signCards.get(signCards.size() - 1);
        } else if (TaskCardModeEnum.FORWARD.getCode().equals(takeCardRule)) { // 向前
            // FORWARD keeps cards at or before the UTC must point and returns the last one. With
            // cards at 08:50, 08:58 and 09:05 and a must point of 09:00, it returns 08:58;
            // BACKWARD would return 09:05. Both return null when nothing lies on their side.
            List<SignCard> preRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) <= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(preRecentList)) {
                return null;
            }
            // 最接近
            return preRecentList.get(preRecentList.size() - 1);
        } else if (TaskCardModeEnum.BACKWARD.getCode().equals(takeCardRule)) {
            List<SignCard> nextRecentList = signCards.stream().filter(sign -> sign.getSignPointUtc().compareTo(mustSign.getAbsoluteSignUtc()) >= 0).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nextRecentList)) {
                return null;
            }
            // 最接近
            return nextRecentList.get(0);
        } else if (TaskCardModeEnum.NEAREST.getCode().equals(takeCardRule)) {
            // NEAREST passes the same-length setting through to getRecentPoint, which settles ties
            // between equally distant cards.
            String takeCardSameLen = mustSign.getTakeCardSameLen();
            return getRecentPoint(signCards, takeCardSameLen, mustSign.getAbsoluteSignUtc());
        }
        // An unrecognised take-card rule selects no card.
        return null;
    }

    private static LocalDateTime getSignRangeStart(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        // A sign-on point opens its window at startBeforeScope and a sign-off point at
        // endBeforeScope. Anything other than Boolean.TRUE, including null, counts as sign-off.
        LocalDateTime startDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ?
                mustSignInfoVo.getStartBeforeScope() : mustSignInfoVo.getEndBeforeScope();
        // A null shiftVo leaves the plain scope boundary. getSignRangeEnd has no such check, so
        // window callers must pass a non-null shiftVo.
        if (null != shiftVo) {
            if (index == mustSignList.size() - 1) {
                BigDecimal coreEndRange = shiftVo.getCoreEndRange();
                if (coreEndRange != null) {
                    // For the last point the start moves earlier by coreEndRange minutes. For
                    // example, 17:30 with a coreEndRange of 60 becomes 16:30, and a negative range
                    // moves it later instead.
                    startDateTime = startDateTime.minusMinutes(coreEndRange.intValue());
                }
            }
            // This check runs after the last-point adjustment. With a single must-sign point and
            // overtime present, the overtime start therefore replaces the core-end adjustment.
            if (index == 0) {
                LocalDateTime otStartFirst = shiftVo.getOtStartFirst();
                TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
                if (otStartFirst != null) {
                    //如果有延班取卡规则，则应用
                    if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                        // Only a positive delay range is used. A zero or null range falls back to
                        // the point's sBeforeScope minutes, so an overtime start of 18:00 with a
                        // scope of 30 opens the window at 17:30.
                        startDateTime = otStartFirst.minusMinutes(takeCardRule.getOtDelayRange().intValue());
                    } else {
                        //否则取必签点的前区间
                        startDateTime = otStartFirst.minusMinutes(mustSignInfoVo.getsBeforeScope().intValue());
                    }
                }
            }
        }
        return startDateTime;
    }

    private static LocalDateTime getSignRangeEnd(int index, List<MustSignInfoVo> mustSignList, ShiftVo shiftVo) {
        MustSignInfoVo mustSignInfoVo = mustSignList.get(index);
        // 一般任务式取卡，则取卡边界为必签前后区间边界
        LocalDateTime endDateTime = Boolean.TRUE.equals(mustSignInfoVo.getSignOn()) ?
                mustSignInfoVo.getStartAfterScope() : mustSignInfoVo.getEndAfterScope();

        // The first point's window is extended later by coreStartRange minutes. For example, an
        // after-scope of 09:30 plus 60 gives 10:30.
        if (index == 0) {
            BigDecimal coreStartRange = shiftVo.getCoreStartRange();
            if (coreStartRange != null) {
                endDateTime = endDateTime.plusMinutes(coreStartRange.intValue());
            }
        }
        // For the last point, an overtime end replaces the boundary entirely. It uses the positive
        // delay range, or otherwise the eAfterScope minutes. With one must-sign point this
        // overrides the core-start extension above.
        if (index == mustSignList.size() - 1) {
            LocalDateTime otEndLast = shiftVo.getOtEndLast();
            TakeCardRule takeCardRule = shiftVo.getTakeCardRule();
            if (otEndLast != null) {
                //如果有延班取卡规则，则应用
                if (takeCardRule != null && takeCardRule.getOtDelayRange() != null && takeCardRule.getOtDelayRange().intValue() > 0) {
                    endDateTime = otEndLast.plusMinutes(takeCardRule.getOtDelayRange().intValue());
                } else {
                    //否则取必签点的后区间
                    endDateTime = otEndLast.plusMinutes(mustSignInfoVo.geteAfterScope().intValue());
                }
            }
        }
        return endDateTime;
    }

    private static boolean isFrozenDate(MatchVo matchVo) {
        // Without both bounds nothing is frozen, so a half-configured frozen period never blocks a
        // day.
        if (Objects.isNull(matchVo.getFrozenStartDate()) || Objects.isNull(matchVo.getFrozenEndDate())) {
            return false;
        }
        // Both comparisons are inclusive, so the frozen start and end dates themselves count as
        // frozen.
        boolean startFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenStartDate()) >= 0;
        boolean endFlag = matchVo.getMatchDate().compareTo(matchVo.getFrozenEndDate()) <= 0;
        return startFlag && endFlag;
    }

    private static ShiftVo generateShiftVo(MatchTaskVo taskVo, List<MustSignInfoVo> shiftMustSignList, MatchVo matchVo) {
        // With an empty must-sign list both bounds stay null. They are still passed to the
        // neighbour lookups, and setCoreWorkTime needs them non-null whenever the shift has
        // core-work details.
        LocalDateTime shiftFirstDateTime = null, shiftLastDateTime = null;
        if (!CollectionUtils.isEmpty(shiftMustSignList)) {
            shiftFirstDateTime = shiftMustSignList.get(0).getAbsoluteSignUtc();
            shiftLastDateTime = shiftMustSignList.get(shiftMustSignList.size() - 1).getAbsoluteSignUtc();
        }
        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(shiftFirstDateTime);
        shiftVo.setMustSignLast(shiftLastDateTime);

        // 前一天反查,设置参考时间范围
        LocalDate preDate = matchVo.getLocalDate().minusDays(1L);
        // The previous-day lookup runs before the next-day lookup and before overtime. The
        // core-work margins are computed after both must-sign bounds are set, because
        // setCoreWorkTime measures from them.
        processPreShift(preDate, taskVo, shiftFirstDateTime, shiftVo, matchVo);

        // 后一天反查，设置参考时间范围
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1L);
        processNextShift(nextDate, taskVo, shiftLastDateTime, shiftVo, matchVo);

        if (matchVo.getTakeCardRule().isOvertimeTakeCardMode()) {
            // Overtime boundaries are filled only in overtime take-card mode. Otherwise
            // getOtStartFirst and getOtEndLast stay unset and the windows keep their scope
            // boundaries.
            CardMatchHelper.getOverTime(matchVo, shiftVo, taskVo);
        }

        setCoreWorkTime(matchVo.getShift(), shiftVo, matchVo);

        // The rule is copied onto shiftVo because the window helpers read the overtime delay range
        // from shiftVo, not from matchVo.
        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());

        return shiftVo;
    }

    private static ShiftVo generateOffShiftVo(MatchTaskVo taskVo, MatchVo matchVo, OffRangeVo offRangeVo) {

        // For a rest day, the rest range itself acts as the first and last must-sign bounds. No
        // overtime or core-work margins are computed, so the windows get no core or overtime
        // adjustment.
        LocalDateTime start = offRangeVo.getRangeStart(), end = offRangeVo.getRangeEnd();

        ShiftVo shiftVo = new ShiftVo();
        shiftVo.setMustSignFirst(start);
        shiftVo.setMustSignLast(end);

        // 前一天反查,设置参考时间范围
        LocalDate preDate = matchVo.getLocalDate().minusDays(1L);
        processPreShift(preDate, taskVo, start, shiftVo, matchVo);

        // 后一天反查，设置参考时间范围
        LocalDate nextDate = matchVo.getLocalDate().plusDays(1L);
        processNextShift(nextDate, taskVo, end, shiftVo, matchVo);

        shiftVo.setTakeCardRule(matchVo.getTakeCardRule());

        return shiftVo;
    }

    private static void setCoreWorkTime(Shift shift, ShiftVo shiftVo, MatchVo matchVo) {

        List<ShiftDetail> details = shift.getShiftDetailList();
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        List<ShiftDetail> coreWorkList = details.stream()
                .filter(d -> StringUtils.equals(d.getOutWorkType(), "S"))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(coreWorkList)) {
            ShiftDetail coreWorkStart = coreWorkList.get(0);
            LocalDateTime coreStart= CardMatchHelper.getAbsoluteDateTime
                    (matchVo.getLocalDate(),
                            coreWorkStart.getRefStartDay(),
                            coreWorkStart.getShiftStartDate());
            // The local core start is shifted to UTC by timeDiff hours so it can be compared with
            // the UTC must-sign bounds.
            LocalDateTime coreStartUtc = coreStart.minusHours(matchVo.getTimeDiff());
            // The margin is the number of minutes from the first must-sign point to core start.
            // For example, a must point of 01:00 UTC and a core start of 10:00 local with timeDiff
            // 8 (02:00 UTC) gives 60. It is negative when core work starts first.
            Duration coreStartRange = Duration.between(shiftVo.getMustSignFirst(), coreStartUtc);
            shiftVo.setCoreStartRange(BigDecimal.valueOf(coreStartRange.toMinutes()));

            ShiftDetail coreWorkEnd = coreWorkList.get(coreWorkList.size() - 1);
            LocalDateTime coreEnd= CardMatchHelper.getAbsoluteDateTime
                    (matchVo.getLocalDate(),
                            coreWorkEnd.getRefEndDay(),
                            coreWorkEnd.getShiftEndDate());
            LocalDateTime coreEndUtc = coreEnd.minusHours(matchVo.getTimeDiff());

            // The end margin is measured from core end to the last must-sign point, so it is
            // positive when the last must point falls after core work ends.
            Duration coreEndRange = Duration.between(coreEndUtc, shiftVo.getMustSignLast());
            shiftVo.setCoreEndRange(BigDecimal.valueOf(coreEndRange.toMinutes()));
        }

    }

    //处理前一天反查
    private static void processPreShift(LocalDate preDate, MatchTaskVo taskVo, LocalDateTime shiftFirstDateTime, ShiftVo shiftVo, MatchVo matchVo) {
        // 设置 前一日班次 对当前日上班卡前区间的影响
        LocalDateTime preMustSignLast = getAbsoluteMustSignPoint(preDate, matchVo, shiftVo, true);
        shiftVo.setPreMustSignLast(preMustSignLast);

        LocalDateTime preActualSignLast = null;
        // A manual point tag for the previous day takes priority over every other source. The
        // fallbacks below run only when it gives nothing.
        preActualSignLast = getPreActualSignLastFromPointTag(preActualSignLast, taskVo, matchVo, shiftVo, preDate);

        if (null == preActualSignLast) {
            // The per-person maps are read without null checks, so taskVo must supply non-null
            // work-end, work-start and point-tag maps.
            Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());

            if (null != workEndMap && null != workEndMap.get(preDate)) {
                preActualSignLast = workEndMap.get(preDate);
            }else {
                Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
                if(null != workStartMap && null != workStartMap.get(preDate)){
                    preActualSignLast = workStartMap.get(preDate);
                    // A value found only as a work start is flagged as not an off-duty time, so
                    // later logic can tell it apart from a true end time.
                    shiftVo.setPreActualSignLastOff(false);
                }
            }
            if (null == preActualSignLast){
                // The point-tag "end" entry is used here whether or not manual tagging is on, as
                // the last resort.
                Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
                if (null != tagMap) {
                    Map<String, PointTagLog> map = tagMap.get(preDate);
                    if (null != map) {
                        PointTagLog end = map.get("end");
                        if (null != end) {
                            preActualSignLast = end.getMultiPointUtc();
                        }
                    }
                }
            }
        }
        // The actual time is recorded only when there is no previous must point, or when it is at
        // or after that point. An earlier actual sign-out is ignored, and preActualSignLast on
        // shiftVo stays unset.
        if (null == preMustSignLast || (null != preActualSignLast && preActualSignLast.compareTo(preMustSignLast) >= 0)) {
            shiftVo.setPreActualSignLast(preActualSignLast);
        }

        // processPreOffShift runs after the pre-day fields are set, so it sees the actual last
        // sign decided above.
        processPreOffShift(shiftVo, taskVo, matchVo);

        boolean isContinuePre = preMustSignLast != null && shiftFirstDateTime != null && matchVo.getTakeCardRule().isContinueCard();
        if (isContinuePre) {
            // Continuity holds only when the previous day's last must-sign point equals today's
            // first exactly, as in back-to-back shifts sharing one boundary.
            shiftVo.setContinuePre(preMustSignLast.compareTo(shiftFirstDateTime) == 0);
        }
    }

    private static LocalDateTime getPreActualSignLastFromPointTag(LocalDateTime preActualSignLast, MatchTaskVo taskVo, MatchVo matchVo, ShiftVo shiftVo, LocalDate preDate) {
        // The incoming value is returned unchanged unless manual tagging is on and the previous
        // day has an "end" tag.
        if (taskVo.isManualPointTag()) {
            Map<LocalDate, Map<String, PointTagLog>> tagMap = taskVo.getPointTagMap().get(matchVo.getAttPersonId());
            if (null != tagMap) {
                Map<String, PointTagLog> map = tagMap.get(preDate);
                if (null != map) {
                    PointTagLog end = map.get("end");
                    if (null != end) {
                        preActualSignLast = end.getMultiPointUtc();
                    }
                }
            }
        }
        return preActualSignLast;
    }

}
