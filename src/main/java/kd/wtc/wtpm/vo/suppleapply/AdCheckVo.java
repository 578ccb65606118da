/*
 * Mutable holder for one record as it passes through the checkers. It carries the identity and
 * person, the attendance file and its version, the sign and shift dates, the plan, rule, count and
 * time settings with their date windows, the quota pool, and the outcome fields a checker writes
 * back. Nothing here validates values, and the pass flags start out passing, so a record fails
 * only when some checker clears them.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One supplementary-sign record under check. attFileId holds the attendance-file BO id and
 * attFileVid the version id. notRunType: 0 a real failure, 1 no permission, 2 attendance stopped,
 * 3 no file version on the date, 4 task stopped, 5 file discarded.
 */
public class AdCheckVo {

    /**
     * Ids are boxed Long and stay null until set, so compare them with equals; == on two Long
     * values outside the small cached range compares references.
     */
    private Long id;
    private Long entryId;
    private Long personId;
    private String personName;
    private Long attFileId;
    /**
     * Loaded objects kept beside their ids. Nothing here keeps attFile in step with attFileId or
     * attFileVersion with attFileVid, so a caller that changes one must change the other.
     */
    private DynamicObject attFile;
    private Long attFileVid;
    private DynamicObject attFileVersion;
    private Date signDate;
    private Date shiftBelongDate;
    /**
     * A primitive int, so an unset value reads as 0 rather than null.
     */
    private int suppleWorkTime;
    private DynamicObject reason;
    private Long supSignInfoId;
    private DynamicObject adPlanDy;
    private DynamicObject adRuleDy;
    private DynamicObject countSetDy;
    private DynamicObject timeSetDy;
    /**
     * Two separate windows, one for the count setting and one for the time setting. Each end stays
     * null until a caller computes it, and no order between begin and end is enforced here.
     */
    private Date countBeginDate;
    private Date countEndDate;
    private Date timeBeginDate;
    private Date timeEndDate;
    /**
     * False by default; only a caller that sets it true marks the record as having no count limit.
     */
    private boolean notSetCountLimit;
    private String supQuotaPoolSign;
    private DynamicObject supQuotaPool;
    /**
     * Both flags start true, so a record that no checker touches ends up passing; a failing check
     * has to set them false.
     */
    private boolean checkPass = true;
    private boolean checkWarningPass = true;
    /**
     * Messages stay null until a checker sets them. Setting a message does not change checkPass,
     * so a caller sets both.
     */
    private String errorMsg;
    private String warnMsg;
    /**
     * Starts at 0 as a primitive int, so a record whose type is never set reads as the first code
     * in the list above.
     */
    private int notRunType;
    /**
     * Both are false by default; the setters let a caller mark that the count check and the
     * per-reason count check already ran for this record.
     */
    private boolean countChecked;
    private boolean countReasonChecked;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public DynamicObject getAttFile() {
        return attFile;
    }

    public void setAttFile(DynamicObject attFile) {
        this.attFile = attFile;
    }

    public Long getAttFileVid() {
        return attFileVid;
    }

    public void setAttFileVid(Long attFileVid) {
        this.attFileVid = attFileVid;
    }

    public DynamicObject getAttFileVersion() {
        return attFileVersion;
    }

    public void setAttFileVersion(DynamicObject attFileVersion) {
        this.attFileVersion = attFileVersion;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public Date getShiftBelongDate() {
        return shiftBelongDate;
    }

    public void setShiftBelongDate(Date shiftBelongDate) {
        this.shiftBelongDate = shiftBelongDate;
    }

    public int getSuppleWorkTime() {
        return suppleWorkTime;
    }

    public void setSuppleWorkTime(int suppleWorkTime) {
        this.suppleWorkTime = suppleWorkTime;
    }

    public DynamicObject getReason() {
        return reason;
    }

    public void setReason(DynamicObject reason) {
        this.reason = reason;
    }

    public Long getSupSignInfoId() {
        return supSignInfoId;
    }

    public void setSupSignInfoId(Long supSignInfoId) {
        this.supSignInfoId = supSignInfoId;
    }

    public DynamicObject getAdPlanDy() {
        return adPlanDy;
    }

    public void setAdPlanDy(DynamicObject adPlanDy) {
        this.adPlanDy = adPlanDy;
    }

    public DynamicObject getAdRuleDy() {
        return adRuleDy;
    }

    public void setAdRuleDy(DynamicObject adRuleDy) {
        this.adRuleDy = adRuleDy;
    }

    public DynamicObject getCountSetDy() {
        return countSetDy;
    }

    public void setCountSetDy(DynamicObject countSetDy) {
        this.countSetDy = countSetDy;
    }

    public DynamicObject getTimeSetDy() {
        return timeSetDy;
    }

    public void setTimeSetDy(DynamicObject timeSetDy) {
        this.timeSetDy = timeSetDy;
    }

    public Date getCountBeginDate() {
        return countBeginDate;
    }

    public void setCountBeginDate(Date countBeginDate) {
        this.countBeginDate = countBeginDate;
    }

    public Date getCountEndDate() {
        return countEndDate;
    }

    public void setCountEndDate(Date countEndDate) {
        this.countEndDate = countEndDate;
    }

    public Date getTimeBeginDate() {
        return timeBeginDate;
    }

    public void setTimeBeginDate(Date timeBeginDate) {
        this.timeBeginDate = timeBeginDate;
    }

    public Date getTimeEndDate() {
        return timeEndDate;
    }

    public void setTimeEndDate(Date timeEndDate) {
        this.timeEndDate = timeEndDate;
    }

    public boolean isNotSetCountLimit() {
        return notSetCountLimit;
    }

    public void setNotSetCountLimit(boolean notSetCountLimit) {
        this.notSetCountLimit = notSetCountLimit;
    }

    public String getSupQuotaPoolSign() {
        return supQuotaPoolSign;
    }

    public void setSupQuotaPoolSign(String supQuotaPoolSign) {
        this.supQuotaPoolSign = supQuotaPoolSign;
    }

    public DynamicObject getSupQuotaPool() {
        return supQuotaPool;
    }

    public void setSupQuotaPool(DynamicObject supQuotaPool) {
        this.supQuotaPool = supQuotaPool;
    }

    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    public void setCheckWarningPass(boolean checkWarningPass) {
        this.checkWarningPass = checkWarningPass;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }

    public int getNotRunType() {
        return notRunType;
    }

    public void setNotRunType(int notRunType) {
        this.notRunType = notRunType;
    }

    public boolean isCountChecked() {
        return countChecked;
    }

    public void setCountChecked(boolean countChecked) {
        this.countChecked = countChecked;
    }

    public boolean isCountReasonChecked() {
        return countReasonChecked;
    }

    public void setCountReasonChecked(boolean countReasonChecked) {
        this.countReasonChecked = countReasonChecked;
    }
}
