/*
 * Holds the state of one card-match run on top of TaskVo. It carries the run's flags and date
 * range, the person and file id sets it covers, per-file lookup data loaded before matching, the
 * extension plugin proxies, and the collections that matching fills with results. Loader code sets
 * the lookup maps through setters and matching reads them. The result lists, sets and day maps
 * have only getters, so callers add to the same instances held here. Collections created here are
 * never null unless replaced through a setter, while the maps without an initialiser stay null
 * until loaded.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchIntersectionExtPlugin;
import kd.sdk.wtc.wtpm.business.cardmatch.CardMatchOffShiftExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;
import kd.wtc.wtbs.common.model.bill.tp.TpBillWithTimeVo;
import kd.wtc.wtbs.common.model.bill.va.VaBillWithTimeVo;
import kd.wtc.wtbs.common.model.evaluation.DutyShiftResponse;
import kd.wtc.wtbs.common.model.sign.CheckCard;
import kd.wtc.wtbs.common.model.sign.MultiCard;
import kd.wtc.wtbs.common.model.sign.PointTagLog;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.wtom.common.rpc.OtDutyDateStartEndTime;

/**
 * State of one card-match run: its range, the data loaded once for all persons, and the results.
 * Maps keyed by file boid unless noted.
 */
public class MatchTaskVo extends TaskVo {

    /**
     * Both flags are primitive booleans that default to false, so a run is neither manual nor
     * triggered unless it is set.
     */
    private boolean manualPointTag;
    private boolean fromAdTrigger;
    /**
     * The range is held twice: as Date in startDate and endDate, and as LocalDate in start and
     * end. Nothing here keeps the two pairs in step, so code that sets one pair must set the
     * other.
     */
    private Date startDate;
    private Date endDate;
    private LocalDate start;
    private LocalDate end;
    /**
     * The three covered id sets are null until set, unlike the exclusion set below.
     */
    private Set<Long> attPersonIds;
    private Set<Long> attFileIds;
    private Set<Long> attFileBoIds;
    /**
     * Starts as an empty set and can be replaced through its setter, including with null.
     */
    private Set<Long> excludeForConcurrencyMatchFileBoIdSet = new HashSet<>();
    /**
     * Created with the run, so getSummary returns an instance before any setter is called.
     */
    private TaskSummaryVo summary = new TaskSummaryVo();
    /**
     * The lookup maps from here through shiftMap are null until loaded. Each value is a list of
     * rows, and get on an absent key returns null, so callers must handle both a missing map and a
     * missing key.
     */
    private Map<Long, List<DynamicObject>> personAttFileMap;
    private Map<Long, List<DynamicObject>> attModeMap;
    private Map<Long, List<DynamicObject>> attCardMap;
    private Map<Long, List<DynamicObject>> timeZoneMap;
    private Map<Long, List<SignCard>> signCardMap;
    /**
     * A second level keyed by Date gives one entry per date, not a list.
     */
    private Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyMap;
    /**
     * Holds one relation object per key rather than a list.
     */
    private Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap;
    /**
     * A single response covering all files of the run; per-file lookups go through it.
     */
    private DutyShiftResponse dutyShift;
    private Map<Long, List<DynamicObject>> ruleConfigMap;
    private Map<Long, List<DynamicObject>> ruleMap;
    private Map<Long, List<DynamicObject>> shiftMap;
    /**
     * Three levels: the key, then a LocalDate, then a String key to one PointTagLog. It starts
     * empty, so callers can add without a null check.
     */
    private Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap = new HashMap<>();
    /**
     * The leave-type and trip-type bill maps start empty and hold one list per key.
     */
    private Map<Long, List<VaBillWithTimeVo>> vaBillMap = new HashMap<>();
    private Map<Long, List<TpBillWithTimeVo>> tpBillMap = new HashMap<>();
    /**
     * Both plugin proxies are null until set, so code calling them must check for null first.
     */
    private WTCPluginProxy<CardMatchOffShiftExtPlugin> offShiftExtWTCPluginProxy;
    private WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtPluginProxy;
    /**
     * One MatchDetailVo per person and file boid of the run. The list has no setter, so results
     * are added through getDetailList.
     */
    private List<MatchDetailVo> detailList = new ArrayList<>();
    /**
     * Exception rows collected during the run and read back through getExLogList.
     */
    private List<ExLogVo> exLogList = new ArrayList<>();
    /**
     * Hash sets, so whether two cards are duplicates depends on the equals and hashCode methods of
     * MultiCard and CheckCard.
     */
    private Set<MultiCard> multiCardSet = new HashSet<>();
    private Set<CheckCard> checkCardSet = new HashSet<>();
    /**
     * A key, then a LocalDate, gives one LocalDateTime per day; a second put for the same day
     * replaces the first. workEndMap has the same shape.
     */
    private Map<Long, Map<LocalDate, LocalDateTime>> workStartMap = new HashMap<>();
    private Map<Long, Map<LocalDate, LocalDateTime>> workEndMap = new HashMap<>();
    /**
     * One SignCard per key and day, for on-duty cards here and off-duty cards in offSignMap;
     * putting the same day again overwrites the earlier card.
     */
    private Map<Long, Map<LocalDate, SignCard>> onSignMap = new HashMap<>();
    private Map<Long, Map<LocalDate, SignCard>> offSignMap = new HashMap<>();
    /**
     * Free-form values keyed by string; it starts empty and has no setter.
     */
    private Map<String, Object> extMap = new HashMap<>();

    public boolean isManualPointTag() {
        return manualPointTag;
    }

    public void setManualPointTag(boolean manualPointTag) {
        this.manualPointTag = manualPointTag;
    }

    public boolean isFromAdTrigger() {
        return fromAdTrigger;
    }

    public void setFromAdTrigger(boolean fromAdTrigger) {
        this.fromAdTrigger = fromAdTrigger;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public LocalDate getStart() {
        return start;
    }

    public void setStart(LocalDate start) {
        this.start = start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public void setEnd(LocalDate end) {
        this.end = end;
    }

    public Set<Long> getAttPersonIds() {
        return attPersonIds;
    }

    public void setAttPersonIds(Set<Long> attPersonIds) {
        this.attPersonIds = attPersonIds;
    }

    public Set<Long> getAttFileIds() {
        return attFileIds;
    }

    public void setAttFileIds(Set<Long> attFileIds) {
        this.attFileIds = attFileIds;
    }

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    /**
     * Returns the live set, so additions made by callers affect this run.
     */
    public Set<Long> getExcludeForConcurrencyMatchFileBoIdSet() {
        return excludeForConcurrencyMatchFileBoIdSet;
    }

    public void setExcludeForConcurrencyMatchFileBoIdSet(Set<Long> excludeForConcurrencyMatchFileBoIdSet) {
        this.excludeForConcurrencyMatchFileBoIdSet = excludeForConcurrencyMatchFileBoIdSet;
    }

    public TaskSummaryVo getSummary() {
        return summary;
    }

    public void setSummary(TaskSummaryVo summary) {
        this.summary = summary;
    }

    public Map<Long, List<DynamicObject>> getPersonAttFileMap() {
        return personAttFileMap;
    }

    public void setPersonAttFileMap(Map<Long, List<DynamicObject>> personAttFileMap) {
        this.personAttFileMap = personAttFileMap;
    }

    public Map<Long, List<DynamicObject>> getAttModeMap() {
        return attModeMap;
    }

    public void setAttModeMap(Map<Long, List<DynamicObject>> attModeMap) {
        this.attModeMap = attModeMap;
    }

    public Map<Long, List<DynamicObject>> getAttCardMap() {
        return attCardMap;
    }

    public void setAttCardMap(Map<Long, List<DynamicObject>> attCardMap) {
        this.attCardMap = attCardMap;
    }

    public Map<Long, List<DynamicObject>> getTimeZoneMap() {
        return timeZoneMap;
    }

    public void setTimeZoneMap(Map<Long, List<DynamicObject>> timeZoneMap) {
        this.timeZoneMap = timeZoneMap;
    }

    public Map<Long, List<SignCard>> getSignCardMap() {
        return signCardMap;
    }

    public void setSignCardMap(Map<Long, List<SignCard>> signCardMap) {
        this.signCardMap = signCardMap;
    }

    public Map<Long, Map<Date, OtDutyDateStartEndTime>> getOtApplyMap() {
        return otApplyMap;
    }

    public void setOtApplyMap(Map<Long, Map<Date, OtDutyDateStartEndTime>> otApplyMap) {
        this.otApplyMap = otApplyMap;
    }

    public Map<Long, FileEmpPosOrgRelDto> getFileEmpPosOrgRelMap() {
        return fileEmpPosOrgRelMap;
    }

    public void setFileEmpPosOrgRelMap(Map<Long, FileEmpPosOrgRelDto> fileEmpPosOrgRelMap) {
        this.fileEmpPosOrgRelMap = fileEmpPosOrgRelMap;
    }

    public DutyShiftResponse getDutyShift() {
        return dutyShift;
    }

    public void setDutyShift(DutyShiftResponse dutyShift) {
        this.dutyShift = dutyShift;
    }

    public Map<Long, List<DynamicObject>> getRuleConfigMap() {
        return ruleConfigMap;
    }

    public void setRuleConfigMap(Map<Long, List<DynamicObject>> ruleConfigMap) {
        this.ruleConfigMap = ruleConfigMap;
    }

    public Map<Long, List<DynamicObject>> getRuleMap() {
        return ruleMap;
    }

    public void setRuleMap(Map<Long, List<DynamicObject>> ruleMap) {
        this.ruleMap = ruleMap;
    }

    public void setShiftMap(Map<Long, List<DynamicObject>> shiftMap) {
        this.shiftMap = shiftMap;
    }

    public Map<Long, Map<LocalDate, Map<String, PointTagLog>>> getPointTagMap() {
        return pointTagMap;
    }

    public void setPointTagMap(Map<Long, Map<LocalDate, Map<String, PointTagLog>>> pointTagMap) {
        this.pointTagMap = pointTagMap;
    }

    public Map<Long, List<VaBillWithTimeVo>> getVaBillMap() {
        return vaBillMap;
    }

    public void setVaBillMap(Map<Long, List<VaBillWithTimeVo>> vaBillMap) {
        this.vaBillMap = vaBillMap;
    }

    public Map<Long, List<TpBillWithTimeVo>> getTpBillMap() {
        return tpBillMap;
    }

    public void setTpBillMap(Map<Long, List<TpBillWithTimeVo>> tpBillMap) {
        this.tpBillMap = tpBillMap;
    }

    public WTCPluginProxy<CardMatchOffShiftExtPlugin> getOffShiftExtWTCPluginProxy() {
        return offShiftExtWTCPluginProxy;
    }

    public void setOffShiftExtWTCPluginProxy(WTCPluginProxy<CardMatchOffShiftExtPlugin> offShiftExtWTCPluginProxy) {
        this.offShiftExtWTCPluginProxy = offShiftExtWTCPluginProxy;
    }

    public WTCPluginProxy<CardMatchIntersectionExtPlugin> getIntersectionExtPluginProxy() {
        return intersectionExtPluginProxy;
    }

    public void setIntersectionExtPluginProxy(WTCPluginProxy<CardMatchIntersectionExtPlugin> intersectionExtPluginProxy) {
        this.intersectionExtPluginProxy = intersectionExtPluginProxy;
    }

    /**
     * The getters from here down return the live instances, so anything a caller adds becomes part
     * of the run's results.
     */
    public List<MatchDetailVo> getDetailList() {
        return detailList;
    }

    public List<ExLogVo> getExLogList() {
        return exLogList;
    }

    public Set<MultiCard> getMultiCardSet() {
        return multiCardSet;
    }

    public Set<CheckCard> getCheckCardSet() {
        return checkCardSet;
    }

    public Map<Long, Map<LocalDate, LocalDateTime>> getWorkStartMap() {
        return workStartMap;
    }

    public Map<Long, Map<LocalDate, LocalDateTime>> getWorkEndMap() {
        return workEndMap;
    }

    public Map<Long, Map<LocalDate, SignCard>> getOnSignMap() {
        return onSignMap;
    }

    public Map<Long, Map<LocalDate, SignCard>> getOffSignMap() {
        return offSignMap;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }
}
