/*
 * Decides whether one person's attendance day can be matched against clock records, then builds
 * the matched result into the shared task object. isLegalMatch checks the attendance file over the
 * whole period. isLegalSingleMatch checks one day and, through setMatchVoProperties, loads that
 * day's shift and take-card rule plus the previous and next day's onto the MatchVo.
 * processSingleMatch reads the shift set there and sends non-plan off shifts to processOffShift,
 * which works out a clocking window and produces a single-card or first/last multi-card result.
 * MatchTaskVo is the shared state: rule map, duty shifts, exception log list, detail list,
 * multi-card set and the per-person work start and end maps.
 */
package kd.wtc.wtpm.business.cardmatch;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.MultiCardEntry;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.wtbd.common.enums.TakeCardRuleRefDayEnum;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.common.vo.cardmatch.ExLogVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchDetailVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchTaskVo;
import kd.wtc.wtpm.common.vo.cardmatch.MatchVo;
import kd.wtc.wtpm.common.vo.cardmatch.MustSignInfoVo;
import kd.wtc.wtpm.common.vo.cardmatch.OffRangeVo;
import kd.wtc.wtpm.common.vo.cardmatch.ShiftVo;
import kd.wtc.wtpm.common.vo.cardmatch.TaskSummaryVo;
import kd.wtc.wtpm.common.vo.cardmatch.TimeZoneVo;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.enums.MatchStatusEnum;

public class CardMatchServiceImpl extends MatchService implements CardMatchConstants {
    private static final Log LOG = LogFactory.getLog(CardMatchServiceImpl.class);

    /**
     * 校验单人单天是否可以跑数，并设置班次及取卡规则
     */
    private static boolean isLegalSingleMatch(MatchVo matchVo, ExLogVo exLog, MatchDetailVo detailVo, MatchTaskVo taskVo, DynamicObject attFile) {
        // 人员考勤状态非【考勤中】，跳过
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus())) {
            // Any status other than the normal attendance code returns false without logging or
            // setting a match status, so the day is skipped silently.
            return false;
        }
        // A usablestatus of "-1", compared ignoring case, marks a discarded file; this is also a
        // silent skip.
        String usableStatus = attFile.getString("usablestatus");
        // 考勤档案失效，跳过
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus)) {
            return false;
        }
        // 人员考勤方式为免打卡，业务归集跳过
        if (!StringUtils.isEmpty(matchVo.getAttMode()) && AttModeEnum.NO_CARD.getCode().equals(matchVo.getAttMode())) {
            // Each failure description starts with the local date. The no-card mode is marked
            // NOT_ACCOUNT rather than FAIL, so it is not counted as a failed match.
            String msg = ResManager.loadKDString("人员考勤方式为免打卡。", "CardMatchServiceImpl_0", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 人员考勤方式未设置，业务归集失败
        if (StringUtils.isEmpty(matchVo.getAttMode())) {
            // An empty mode can only get here because the no-card branch above required a
            // non-empty mode.
            String msg = ResManager.loadKDString("人员考勤方式未设置。", "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 考勤档案未设置时区，归集失败
        if (null == matchVo.getTimeZoneId()) {
            String msg = ResManager.loadKDString("考勤档案未设置时区。", "CardMatchServiceImpl_1", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 人员考勤周期冻结，业务归集失败，人员考勤周期配置处理
        if (isFrozenDate(matchVo)) {
            String msg = ResManager.loadKDString("人员考勤周期已冻结。", "CardMatchServiceImpl_2", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(matchVo.getLocalDate().toString() + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            // After marking the day failed, retainFrozenDate records the frozen date on the task.
            CardMatchHelper.retainFrozenDate(matchVo, taskVo);
            return false;
        } else {
            // The shift history is looked up by attendance file BO id and match date; an empty
            // result means the person has no schedule for the day.
            Optional<Shift> shiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(),
                    matchVo.getMatchDate());
            // 人员未排班
            if (!shiftOptional.isPresent()) {
                String msg = ResManager.loadKDString("人员未排班", "CardMatchServiceImpl_3", "wtc-wtpm-business", new Object[0]);
                exLog.setDesc(matchVo.getLocalDate().toString() + msg);
                taskVo.getExLogList().add(exLog);
                detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
                return false;
            } else {
                Shift shift = shiftOptional.get();
                // The shift is set before the rule check, so it stays on matchVo even if the rule
                // lookup below fails.
                matchVo.setShift(shift);
                // 设置当天日类型BOID
                Optional<DutyShift> dutyShift = taskVo.getDutyShift().getDutyShift(matchVo.getAttFileBoId(),
                        matchVo.getMatchDate());
                // The date type id is set only when a duty shift exists for the day; otherwise the
                // earlier value is kept.
                dutyShift.ifPresent(value -> matchVo.setDateTypeId(value.getDateTypeModel().getId()));

                // 校验是不是存在取卡规则
                long ruleBoId = shift.getTakeCardRule().getId();
                // The rule map is keyed by the shift's take-card rule BO id. getDyDate gets that
                // list and the match date, and a null result is logged as the shift and rule not
                // agreeing.
                List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
                DynamicObject takeCardRuleDy = SignCardCommonService.getDyDate(ruleList, matchVo.getMatchDate(), true);
                if (null == takeCardRuleDy) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("cardmatch,单人[{}]单天[{}]不存在取卡规则",
                                matchVo.getAttPersonId(), matchVo.getLocalDate());
                    }
                    //人员班次与取卡规则不一致
                    String msg = ResManager.loadKDString("人员班次与取卡规则不一致。", "CardMatchServiceImpl_7",
                            "wtc-wtpm-business", new Object[0]);
                    exLog.setDesc(matchVo.getLocalDate().toString() + msg);
                    taskVo.getExLogList().add(exLog);
                    detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
                    return false;
                }
                // Reached only after every check has passed; it loads the current, previous and
                // next day rules before returning true.
                setMatchVoProperties(takeCardRuleDy, matchVo, taskVo);
            }
        }
        return true;
    }

    /**
     * 设置本人，前一天，后一天的取卡规则对象，避免后面继续取
     *
     * @param takeCardRuleDy 本人的取卡规则数据
     * @param matchVo        匹配数据对象
     * @param taskVo         任务数据对象
     */
    private static void setMatchVoProperties(DynamicObject takeCardRuleDy, MatchVo matchVo, MatchTaskVo taskVo) {
        //设置当前日的取卡规则对象
        TakeCardRule rule = setTakeCardRuleProperties(takeCardRuleDy, matchVo);
        // The current-day rule is always set here. The neighbouring day rules are set only when
        // that day has a shift and a matching rule row, otherwise they stay unset.
        matchVo.setTakeCardRule(rule);

        //前一天业务
        Date preDate = WTCDateUtils.getBeforeDate(matchVo.getMatchDate());
        Optional<Shift> preShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), preDate);
        if (preShiftOptional.isPresent()) {
            Shift preShift = preShiftOptional.get();
            // The previous shift is stored even when no rule row is found for it, so preShift can
            // be present while preTakeCardRule is not.
            matchVo.setPreShift(preShift);
            // 校验是不是存在取卡规则
            long ruleBoId = preShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject preTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, preDate, true);
            //设置前一天的取卡规则对象
            if (null != preTakeCardRuleDy) {
                TakeCardRule preRule = setTakeCardRuleProperties(preTakeCardRuleDy, matchVo);
                matchVo.setPreTakeCardRule(preRule);
            }
        }

        //后一天业务
        Date nextDate = WTCDateUtils.getNextDate(matchVo.getMatchDate());
        // The next day is handled the same way as the previous day, keyed by the next date.
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        if (nextShiftOptional.isPresent()) {
            Shift nextShift = nextShiftOptional.get();
            matchVo.setNextShift(nextShift);
            // 校验是不是存在取卡规则
            long ruleBoId = nextShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            //设置后一天的取卡规则对象
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                matchVo.setNextTakeCardRule(nextRule);
            }
        }
    }

    private static TakeCardRule setTakeCardRuleProperties(DynamicObject takeCardRuleDy, MatchVo matchVo) {
        // Copies the rule's fields into a plain TakeCardRule so later matching steps do not read
        // the dynamic object again.
        TakeCardRule takeCardRuleVo = new TakeCardRule();
        takeCardRuleVo.setId(takeCardRuleDy.getLong("boid"));
        // The config id is 0 when the takecardconfig reference is empty, so the nested id is never
        // read from a missing reference.
        takeCardRuleVo.setConfigId(null != takeCardRuleDy.get("takecardconfig") ? takeCardRuleDy.getLong("takecardconfig.id") : 0L);
        //非计划取卡相关
        takeCardRuleVo.setOffShift(takeCardRuleDy.getBoolean("isoff"));
        takeCardRuleVo.setOffShiftTaskCardMode(takeCardRuleDy.getString("offmode"));
        takeCardRuleVo.setContinueCard(takeCardRuleDy.getBoolean("iscontinuecard"));
        takeCardRuleVo.setOvertimeTakeCardMode(takeCardRuleDy.getBoolean("isotapplytakecard"));
        takeCardRuleVo.setCardShare(takeCardRuleDy.getBoolean("iscardshare"));
        takeCardRuleVo.setOffRefDayStart(takeCardRuleDy.getString("offrefdaystart"));
        // The start and end offsets are integers, each paired with a reference-day string that
        // states which day they count from.
        takeCardRuleVo.setOffShiftStart(takeCardRuleDy.getInt("takecardstarttime"));
        takeCardRuleVo.setOffRefDayEnd(takeCardRuleDy.getString("offrefdayend"));
        takeCardRuleVo.setOffShiftEnd(takeCardRuleDy.getInt("takecardendtime"));

        //请假差异
        takeCardRuleVo.setVaApplyTakeCard(takeCardRuleDy.getBoolean("isvaapplytakecard"));
        takeCardRuleVo.setIntersectionRule(takeCardRuleDy.getBoolean("intersectionrule"));

        //行政外出
        takeCardRuleVo.setTpApplyTakeCard(takeCardRuleDy.getBoolean("istpapplytakecard"));

        //加班差异
        takeCardRuleVo.setOtDelayRange(takeCardRuleDy.getInt("otdelayrange"));

        //其他
        takeCardRuleVo.setVaDelayRange(takeCardRuleDy.getInt("vadelayrange"));
        takeCardRuleVo.setTpDelayRange(takeCardRuleDy.getInt("tpdelayrange"));
        takeCardRuleVo.setRestCardShare(takeCardRuleDy.getBoolean("isrestcardshare"));
        //班次时段取卡规则实体
        DynamicObjectCollection ruleEntry = takeCardRuleDy.getDynamicObjectCollection("wtbd_tcardruleentry");
        // One TimeSeq is built per rule entry row, in collection order, each holding the
        // before/after scopes and rules for the segment's start and end.
        List<TimeSeq> timeSeqList = new ArrayList<>(ruleEntry.size());
        for (DynamicObject entry : ruleEntry) {
            TimeSeq timeSeq = new TimeSeq();
            timeSeq.setTimeSeq(entry.getInt("timeseq"));
            timeSeq.setStartBeforeScope(entry.getInt("sbeforescope"));
            timeSeq.setStartAfterScope(entry.getInt("safterscope"));
            timeSeq.setStartTakeCardRule(entry.getString("stakecardrule"));
            timeSeq.setStartTakeCardSameLen(entry.getString("stakecardsamelen"));
            //结束时间
            timeSeq.setEndBeforeScope(entry.getInt("ebeforescope"));
            timeSeq.setEndAfterScope(entry.getInt("eafterscope"));
            timeSeq.setEndTakeCardRule(entry.getString("etakecardrule"));
            timeSeq.setEndTakeCardSameLen(entry.getString("etakecardsamelen"));
            timeSeqList.add(timeSeq);
        }
        takeCardRuleVo.setTimeSeqList(timeSeqList);
        return takeCardRuleVo;
    }

    /**
     * 校验是否是合法数据
     */
    private static boolean isLegalMatch(DynamicObject attFileDy, MatchVo matchVo, ExLogVo exLog
            , List<DynamicObject> attFiles, MatchDetailVo detailVo, MatchTaskVo taskVo
            , List<LocalDate> actualDateList) {
        // Precondition: actualDateList must be non-empty. Its first and last dates form the
        // "first~last" prefix of every message here.
        String start = actualDateList.get(0).toString();
        String end = actualDateList.get(actualDateList.size() - 1).toString();
        //人员在考勤区间内考勤方式未设置
        if (null == taskVo.getAttModeMap().get(matchVo.getAttFileBoId())) {
            String msg = ResManager.loadKDString("人员考勤方式未设置。", "CardMatchServiceImpl_4", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            return false;
        }
        // 校验人员考勤状态
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(matchVo.getAttStatus()) && attFiles.size() == 1) {
            // A stopped attendance status fails the check only when the person has exactly one
            // attendance file; with several files the check passes.
            String msg = ResManager.loadKDString("人员停止考勤", "CardMatchServiceImpl_5", "wtc-wtpm-business", new Object[0]);
            exLog.setDesc(start + "~" + end + msg);
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        // 校验考勤档案可用状态
        String usableStatus = attFileDy.getString("usablestatus");
        // The discarded-file check has the same single-file condition, and its message uses fixed
        // tip text with no date range.
        if (HRStringUtils.equalsIgnoreCase("-1", usableStatus) && attFiles.size() == 1) {
            exLog.setDesc(CardMatchKDString.attFileUseDiscardTips());
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.NOT_ACCOUNT);
            return false;
        }
        return true;
    }

    private static void processSingleMatch(MatchTaskVo taskVo, MatchVo matchVo,
                                           ExLogVo exLog, MatchDetailVo detailVo, TaskSummaryVo summary) {
        try {
            // Only off shifts flagged as non-plan take the off-shift path. Off shifts without the
            // flag, and working shifts, go through processNotOffShift.
            boolean isOff = matchVo.getShift().isOff();
            boolean success;
            if (isOff && matchVo.getShift().getOffNonPlan()) {
                //非计划班
                success = processOffShift(taskVo, matchVo);
            } else {
                //计划班
                success = processNotOffShift(taskVo, matchVo, exLog, detailVo, summary);
            }
            // processOffShift only returns true, so a false here comes from the planned path; the
            // failure is recorded by both file BO id and person id.
            if (!success) {
                summary.getFailAttFileBoIds().add(matchVo.getAttFileBoId());
                summary.getFailAttPersonIds().add(matchVo.getAttPersonId());
            }
        } catch (Exception ex) {
            //处理跑数异常【异常日志】
            exLog.setDesc(ResManager.loadKDString("系统原因中断，网络异常。", "CardMatchServiceImpl_6",
                    "wtc-wtpm-business", new Object[0]));
            // Any exception is logged, the detail is marked FAIL and added to the detail list, and
            // then it is rethrown wrapped with an empty code and the original message, so the
            // caller's run stops.
            taskVo.getExLogList().add(exLog);
            detailVo.setMatchStatusEnum(MatchStatusEnum.FAIL);
            //记录失败明细
            taskVo.getDetailList().add(detailVo);
            //输出异常
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * 非计划班处理
     *
     * @param taskVo             跑数服务的数据对象
     * @param matchVo            本次跑数的人和日期
     */
    private static boolean processOffShift(MatchTaskVo taskVo, MatchVo matchVo) {
        //----------------------------------------1.计划取卡范围----------------------------------------
        //生成非计划取卡的范围（根据规则）
        OffRangeVo offRangeVo = genOffRangeVo(TakeCardRuleRefDayEnum.CURRENT_DAY.refDay, matchVo, taskVo);
        //下一次班次是否计划（如果是计划的话就需要更改结束时间）
        Date nextDate = WTCDateUtils.getCustomDate(matchVo.getMatchDate(), 1);
        Optional<Shift> nextShiftOptional = taskVo.getDutyShift().getCurrShiftHis(matchVo.getAttFileBoId(), nextDate);
        // Only a next-day shift that is not non-plan can cap the window, and it does so through
        // its first must-sign point.
        if (nextShiftOptional.isPresent() && !nextShiftOptional.get().getOffNonPlan()) {
            Shift nextShift = nextShiftOptional.get();
            // 校验是不是存在取卡规则(这里使用的是次日的规则)
            long ruleBoId = nextShift.getTakeCardRule().getId();
            List<DynamicObject> ruleList = taskVo.getRuleMap().get(ruleBoId);
            DynamicObject nextTakeCardRuleDy = SignCardCommonService.getDyDate(ruleList, nextDate, true);
            if (null != nextTakeCardRuleDy) {
                TakeCardRule nextRule = setTakeCardRuleProperties(nextTakeCardRuleDy, matchVo);
                //次日的必打卡点
                List<MustSignInfoVo> shiftMustSignList = CardMatchHelper.getShiftMustSignList(nextShift.getShiftDetailList(),
                        nextRule.getTimeSeqList(), WTCDateUtils.toLocalDate(nextDate));
                if (HRCollUtil.isNotEmpty(shiftMustSignList)) {
                    //取次日第一个必打卡点
                    MustSignInfoVo infoVo = shiftMustSignList.get(0);
                    // A missing time-zone record or missing point leaves the range end unchanged.
                    TimeZoneVo timeZoneVo = getTimeDiff(taskVo, WTCDateUtils.toLocalDate(nextDate), matchVo);
                    if (null != infoVo && null != timeZoneVo) {
                        //将必须打卡点转换为UTC时区的打卡时间
                        infoVo.setAbsoluteSignUtc(infoVo.getAbsoluteSign().minusHours(timeZoneVo.getTimeDiff()));
                        //比较次日必打卡点的UTC时间是否<rangeEnd
                        if (infoVo.getAbsoluteSignUtc().isBefore(offRangeVo.getRangeEnd())) {
                            offRangeVo.setRangeEnd(infoVo.getAbsoluteSignUtc());
                        }
                    }
                }
            }
        }

        //----------------------------------------2.根据班次生成多卡策略中的点标及打卡时间----------------------------------------
        ShiftVo shiftVo = generateOffShiftVo(taskVo, matchVo, offRangeVo);
        //----------------------------------------3.处理是否计划与必打卡点之间的关系----------------------------------------
        //非计划班次 前置或者后置必打点(班次存在前置计划班次，并且前置班次的末次必打点还要大于计算的rangeStart，就否定计算的rangeStart,采用班次的前置末次必打点)
        if (null != shiftVo.getPreMustSignLast() && shiftVo.getPreMustSignLast().isAfter(offRangeVo.getRangeStart())) {
            // For example, with a range start of 06:00 and the previous shift's last must-sign at
            // 07:30, the start moves to 07:30 and the first must-sign point becomes 07:30, so the
            // shifts do not overlap.
            offRangeVo.setRangeStart(shiftVo.getPreMustSignLast());
            shiftVo.setMustSignFirst(shiftVo.getPreMustSignLast());
        }
        if (null != shiftVo.getNextMustSignFirst() && shiftVo.getNextMustSignFirst().isBefore(offRangeVo.getRangeEnd())) {
            // By the same logic, a next-shift first must-sign point earlier than the range end
            // pulls the end back to that point.
            offRangeVo.setRangeEnd(shiftVo.getNextMustSignFirst());
            shiftVo.setMustSignLast(shiftVo.getNextMustSignFirst());
        }
        //获取范围内的所有打卡记录
        List<SignCard> signCardList = null != matchVo.getAllSignCards() ? matchVo.getAllSignCards().stream()
                .filter(signCard -> null != signCard.getSignPointUtc()
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeStart()) >= 0
                        && signCard.getSignPointUtc().compareTo(offRangeVo.getRangeEnd()) <= 0)
                .collect(Collectors.toList()) : null;
        //单卡
        if (AttModeEnum.ONES_CARD.getCode().equals(matchVo.getAttMode())) {
            //取卡后的单卡数据结果
            SignCard signCard = CardMatchHelper.getOffShiftOnceSignCard(matchVo, offRangeVo.getRangeStart(),
                    offRangeVo.getRangeEnd(), shiftVo, signCardList);
            // The single card chosen from the window and the shift view is saved on the task.
            CardMatchHelper.saveOnceCard(taskVo, true, signCard, matchVo);
        } else if (AttModeEnum.MANY_CARD.getCode().equals(matchVo.getAttMode())) {
            //----------------------------------------处理多卡逻辑----------------------------------------
            //初始化多卡策略
            MultiCard multiCard = CardMatchHelper.initOffMultiCard(matchVo);
            //根据班次生成多卡策略包含的明细
            List<MultiCardEntry> entryList = setMultiCardEntryForOffShift(taskVo, matchVo, signCardList, shiftVo, offRangeVo);
            // The entries are attached before the multi-card is added to the task set. Attendance
            // modes other than single or multi-card produce no result here but still return true.
            multiCard.setEntryList(entryList);
            taskVo.getMultiCardSet().add(multiCard);
        }
        return true;
    }

    /*
     * 根据班次生成多卡策略包含的明细
     *
     * @param taskVo              跑数服务的数据对象
     * @param matchVo 跑数对象
     * @param signCardList 范围内的有效打卡数据
     * @param shiftVo 班次属性对象
     * @param offRangeVo 非计划取卡范围
     */
    private static List<MultiCardEntry> setMultiCardEntryForOffShift(MatchTaskVo taskVo, MatchVo matchVo,
                                                                     List<SignCard> signCardList, ShiftVo shiftVo,
                                                                     OffRangeVo offRangeVo) {
        // Capacity two because the loop always adds exactly one first entry and one last entry.
        List<MultiCardEntry> entryList = new ArrayList<>(2);
        LocalDateTime firstDateTime = null;//首次打卡时间
        // 循环首末各一次 首：0  末：1
        for (int index = 0; index <= 1; index++) {
            // A fresh entry is made on each pass, carrying the person id and local date.
            MultiCardEntry multiEntry = new MultiCardEntry();
            multiEntry.setAttPersonId(matchVo.getAttPersonId());
            multiEntry.setMatchDate(matchVo.getLocalDate());

            boolean first = index == 0;
            //1.设置点标属性
            fillMultiEntryForPointTag(taskVo, matchVo, multiEntry, first, shiftVo);
            //2.处理交集取卡规则
            fillMultiEntryForIntersectionOffShift(taskVo, matchVo, multiEntry, first, shiftVo);
            // 明细已带出打卡时间时直接使用
            if (null != multiEntry.getMultiPointUtc()) {
                // The point-tag or intersection fill has already set a point, so no card search is
                // done. The point is kept as the reference time.
                firstDateTime = multiEntry.getMultiPointUtc();
            } else {
                // On the first pass firstDateTime is still null. On the last pass it holds the
                // first card's time, or the fallback set below.
                SignCard signCard = getOffShiftSignCard(matchVo, first, signCardList, firstDateTime, shiftVo, offRangeVo, taskVo);
                if (first && null != signCard) {
                    firstDateTime = signCard.getSignPointUtc();
                }
                //首次未取到卡时，取前一次班次最后一次打卡时间
                if (first && null == signCard) {
                    // When no first card is found, the previous shift's last sign point becomes
                    // the reference, so the last pass still has one.
                    firstDateTime = CardMatchHelper.getPreShiftLastSignPoint(shiftVo);
                }
                //填充明细
                if (null != signCard) {
                    // The entry is filled only when a card was found. It is added either way, so
                    // entryList always has two entries.
                    fillMultiEntryForSignCard(signCard, multiEntry, matchVo, taskVo, first);
                }
                // 无论打卡是否为空，始终放入明细实体
            }
            entryList.add(multiEntry);
        }
        //保存最早时间
        Map<LocalDate, LocalDateTime> workStartMap = taskVo.getWorkStartMap().get(matchVo.getAttPersonId());
        // The per-person map keyed by local date is created when missing and put back below, so a
        // new map gets registered on the task.
        if (null == workStartMap) {
            workStartMap = new HashMap<>(16);
        }
        // The first entry's point may be null when no card or preset point was found; that null is
        // what gets stored.
        workStartMap.put(matchVo.getLocalDate(), entryList.get(0).getMultiPointUtc());
        taskVo.getWorkStartMap().put(matchVo.getAttPersonId(), workStartMap);
        //保存最末时间
        Map<LocalDate, LocalDateTime> workEndMap = taskVo.getWorkEndMap().get(matchVo.getAttPersonId());
        if (null == workEndMap) {
            workEndMap = new HashMap<>(16);
        }
        // With two entries, the last index is 1, which holds the last-card point.
        workEndMap.put(matchVo.getLocalDate(), entryList.get(entryList.size() - 1).getMultiPointUtc());
        taskVo.getWorkEndMap().put(matchVo.getAttPersonId(), workEndMap);
        return entryList;
    }

}
