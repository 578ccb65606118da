/*
 * Carries what is needed to match one person's file on one date. This covers the identity ids, the
 * date as Date and as LocalDate, week and status strings, the frozen period, the attendance mode,
 * card number and time zone, and the organization, position and location ids. It also holds the
 * shift, take-card rule and UTC offset for the day, the day before and the day after. Every field
 * has a getter and a setter. The boxed ids stay null until set, while the three int offsets
 * default to 0, which reads as UTC.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.sign.SignCard;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;

/**
 * Matching context of one person on one day. The time differences are hours ahead of UTC
 * (UTC = local - timeDiff) for the day, the day before and the day after.
 */
public class MatchVo {

    /**
     * The person id, file id and file boid are separate values; the boid is the one that matches
     * the keys of MatchTaskVo's maps.
     */
    private Long attPersonId;
    private Long attFileId;
    private Long attFileBoId;
    private Long orgId;
    /**
     * The same day is held as a Date and as a LocalDate, and nothing here keeps them in step.
     */
    private Date matchDate;
    private LocalDate localDate;
    /**
     * Week and status are plain strings with no format enforced here.
     */
    private String week;
    private String attStatus;
    /**
     * The two bounds are separate fields, and either may be null when unset.
     */
    private Date frozenStartDate;
    private Date frozenEndDate;
    /**
     * The boxed ids from here down to agreedLocationId are null until set, so an unset id reads as
     * null rather than 0.
     */
    private Long dateTypeId;
    private String attMode;
    private Long timeZoneId;
    private String attCardNo;
    private Long adminOrgId;
    private Long affiliateAdminOrgId;
    private Long positionId;
    private Long jobId;
    private Long managingScopeId;
    private Long companyId;
    private Long empGroupId;
    private Long dependencyId;
    private Long dependencyTypeId;
    private Long workplaceId;
    private Long agreedLocationId;
    /**
     * Whole hours from the formula UTC = local - timeDiff. For example, with timeDiff 8, local
     * 09:00 is 01:00 UTC; with timeDiff -5, local 09:00 is 14:00 UTC. The neighbour days keep
     * their own values, so a time falling on the day before or after converts with that day's
     * offset.
     */
    private int timeDiff;
    private int preTimeDiff;
    private int nextTimeDiff;
    /**
     * The shifts of the day, the day before and the day after are held side by side, so a time
     * near midnight can be checked against the adjacent day's shift.
     */
    private Shift shift;
    private Shift preShift;
    private Shift nextShift;
    /**
     * The take-card rules follow the same three-day pattern as the shifts and offsets above, and
     * each is null until set.
     */
    private TakeCardRule takeCardRule;
    private TakeCardRule preTakeCardRule;
    private TakeCardRule nextTakeCardRule;
    /**
     * Null until set; code reading it must handle an unset list.
     */
    private List<MustSignInfoVo> shiftMustSignList;
    /**
     * A list of sign cards, null until set.
     */
    private List<SignCard> allSignCards;

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setMatchDate(Date matchDate) {
        this.matchDate = matchDate;
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public void setLocalDate(LocalDate localDate) {
        this.localDate = localDate;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(String attStatus) {
        this.attStatus = attStatus;
    }

    public Date getFrozenStartDate() {
        return frozenStartDate;
    }

    public void setFrozenStartDate(Date frozenStartDate) {
        this.frozenStartDate = frozenStartDate;
    }

    public Date getFrozenEndDate() {
        return frozenEndDate;
    }

    public void setFrozenEndDate(Date frozenEndDate) {
        this.frozenEndDate = frozenEndDate;
    }

    public Long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(Long dateTypeId) {
        this.dateTypeId = dateTypeId;
    }

    public String getAttMode() {
        return attMode;
    }

    public void setAttMode(String attMode) {
        this.attMode = attMode;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getAttCardNo() {
        return attCardNo;
    }

    public void setAttCardNo(String attCardNo) {
        this.attCardNo = attCardNo;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getAffiliateAdminOrgId() {
        return affiliateAdminOrgId;
    }

    public void setAffiliateAdminOrgId(Long affiliateAdminOrgId) {
        this.affiliateAdminOrgId = affiliateAdminOrgId;
    }

    public Long getPositionId() {
        return positionId;
    }

    public void setPositionId(Long positionId) {
        this.positionId = positionId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getManagingScopeId() {
        return managingScopeId;
    }

    public void setManagingScopeId(Long managingScopeId) {
        this.managingScopeId = managingScopeId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getEmpGroupId() {
        return empGroupId;
    }

    public void setEmpGroupId(Long empGroupId) {
        this.empGroupId = empGroupId;
    }

    public Long getDependencyId() {
        return dependencyId;
    }

    public void setDependencyId(Long dependencyId) {
        this.dependencyId = dependencyId;
    }

    public Long getDependencyTypeId() {
        return dependencyTypeId;
    }

    public void setDependencyTypeId(Long dependencyTypeId) {
        this.dependencyTypeId = dependencyTypeId;
    }

    public Long getWorkplaceId() {
        return workplaceId;
    }

    public void setWorkplaceId(Long workplaceId) {
        this.workplaceId = workplaceId;
    }

    public Long getAgreedLocationId() {
        return agreedLocationId;
    }

    public void setAgreedLocationId(Long agreedLocationId) {
        this.agreedLocationId = agreedLocationId;
    }

    /**
     * Returns 0 when the offset was never set, which is the same value as a real UTC offset of 0.
     */
    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * Returns the offset of the day before, used with the same formula as timeDiff.
     */
    public int getPreTimeDiff() {
        return preTimeDiff;
    }

    public void setPreTimeDiff(int preTimeDiff) {
        this.preTimeDiff = preTimeDiff;
    }

    /**
     * Returns the offset of the day after, used with the same formula as timeDiff.
     */
    public int getNextTimeDiff() {
        return nextTimeDiff;
    }

    public void setNextTimeDiff(int nextTimeDiff) {
        this.nextTimeDiff = nextTimeDiff;
    }

    public Shift getShift() {
        return shift;
    }

    public void setShift(Shift shift) {
        this.shift = shift;
    }

    public Shift getPreShift() {
        return preShift;
    }

    public void setPreShift(Shift preShift) {
        this.preShift = preShift;
    }

    public Shift getNextShift() {
        return nextShift;
    }

    public void setNextShift(Shift nextShift) {
        this.nextShift = nextShift;
    }

    public TakeCardRule getTakeCardRule() {
        return takeCardRule;
    }

    public void setTakeCardRule(TakeCardRule takeCardRule) {
        this.takeCardRule = takeCardRule;
    }

    public TakeCardRule getPreTakeCardRule() {
        return preTakeCardRule;
    }

    public void setPreTakeCardRule(TakeCardRule preTakeCardRule) {
        this.preTakeCardRule = preTakeCardRule;
    }

    public TakeCardRule getNextTakeCardRule() {
        return nextTakeCardRule;
    }

    public void setNextTakeCardRule(TakeCardRule nextTakeCardRule) {
        this.nextTakeCardRule = nextTakeCardRule;
    }

    public List<MustSignInfoVo> getShiftMustSignList() {
        return shiftMustSignList;
    }

    public void setShiftMustSignList(List<MustSignInfoVo> shiftMustSignList) {
        this.shiftMustSignList = shiftMustSignList;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen by every other reader
     * of this object.
     */
    public List<SignCard> getAllSignCards() {
        return allSignCards;
    }

    public void setAllSignCards(List<SignCard> allSignCards) {
        this.allSignCards = allSignCards;
    }
}
