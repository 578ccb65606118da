// Stand-in for the attendance base library's employment (position/org) relation of an attendance-file version.
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;

public class FileEmpPosOrgRelDto {

    private Date startDate;
    private Date endDate;
    private Long adminOrgId;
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

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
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
        this.affiliateAdminOrgId = null == affiliateAdminOrgId || affiliateAdminOrgId == 0L ? null : affiliateAdminOrgId;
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
}
