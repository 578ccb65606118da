// Stand-in for the attendance base library's effective-card header of multi-card mode (one per person and shift date).
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class MultiCard {

    /** Entry i belongs to must-sign point i. */
    private List<MultiCardEntry> entryList = new ArrayList<>();
    private Long attPersonId;
    private Long attFileId;
    private Long attFileBoId;
    private Long attFileTimeZoneId;
    private Long orgId;
    private Long adminOrgId;
    private Long shiftId;
    private Long dateTypeId;
    private Long positionId;
    private Long jobId;
    private Long managingScopeId;
    private Long companyId;
    private Long affiliateAdminOrgId;
    private Long empGroupId;
    private Long dependencyId;
    private Long dependencyTypeId;
    private Long workplaceId;
    private Long agreedLocationId;
    private String attCard;
    private LocalDate shiftDate;
    /** ISO day of week, "1" to "7". */
    private String week;
    private boolean offShift;
    private boolean notPlan;

    public List<MultiCardEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<MultiCardEntry> entryList) {
        this.entryList = entryList;
    }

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

    public Long getAttFileTimeZoneId() {
        return attFileTimeZoneId;
    }

    public void setAttFileTimeZoneId(Long attFileTimeZoneId) {
        this.attFileTimeZoneId = attFileTimeZoneId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getShiftId() {
        return shiftId;
    }

    public void setShiftId(Long shiftId) {
        this.shiftId = shiftId;
    }

    public Long getDateTypeId() {
        return dateTypeId;
    }

    public void setDateTypeId(Long dateTypeId) {
        this.dateTypeId = dateTypeId;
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

    public Long getAffiliateAdminOrgId() {
        return affiliateAdminOrgId;
    }

    public void setAffiliateAdminOrgId(Long affiliateAdminOrgId) {
        this.affiliateAdminOrgId = affiliateAdminOrgId;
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

    public String getAttCard() {
        return attCard;
    }

    public void setAttCard(String attCard) {
        this.attCard = attCard;
    }

    public LocalDate getShiftDate() {
        return shiftDate;
    }

    public void setShiftDate(LocalDate shiftDate) {
        this.shiftDate = shiftDate;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public boolean isOffShift() {
        return offShift;
    }

    public void setOffShift(boolean offShift) {
        this.offShift = offShift;
    }

    public boolean isNotPlan() {
        return notPlan;
    }

    public void setNotPlan(boolean notPlan) {
        this.notPlan = notPlan;
    }
}
