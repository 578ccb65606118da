// Stand-in for the attendance base library's attendance-file query parameter with custom permission (F7 selection).
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

public class AttFileF7QueryParam extends AttFileQueryParam {

    /** File BO ids to exclude. */
    private Set<Long> boDelSetIds;
    private Set<Long> affiliateAdminOrgSetIds;
    /** Permission form, e.g. wtpm_matchtaskdetail. */
    private String formId;
    /** Permission field, e.g. attfile. */
    private String permField;
    private String appId;
    private boolean orgAuthCheck;

    public Set<Long> getBoDelSetIds() {
        return boDelSetIds;
    }

    public void setBoDelSetIds(Set<Long> boDelSetIds) {
        this.boDelSetIds = boDelSetIds;
    }

    public Set<Long> getAffiliateAdminOrgSetIds() {
        return affiliateAdminOrgSetIds;
    }

    public void setAffiliateAdminOrgSetIds(Set<Long> affiliateAdminOrgSetIds) {
        this.affiliateAdminOrgSetIds = affiliateAdminOrgSetIds;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPermField(String permField) {
        this.permField = permField;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isOrgAuthCheck() {
        return orgAuthCheck;
    }

    public void setOrgAuthCheck(boolean orgAuthCheck) {
        this.orgAuthCheck = orgAuthCheck;
    }
}
