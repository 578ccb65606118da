// Stand-in for the attendance base library's query parameter of attendance files (null sets and filters mean no restriction).
package kd.wtc.wtbs.common.model.attfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;

public class AttFileQueryParam {

    public static String baseProperties = "id,boid,name,attperson,bsed,bsled,org,atttag,usablestatus";

    /** Extra filter; callers add to the stored instance in place. */
    private QFilter qFilter;
    private Boolean authCheck = Boolean.TRUE;
    private String properties = baseProperties;
    /** File BO ids. */
    private Set<Long> setBoIds;
    /** AttStatusEnum codes; by default files in attendance only. */
    private Set<String> attStatus = new HashSet<>(Collections.singleton(AttStatusEnum.ATT_NORMAL.getCode()));
    /** "0" usable, "-1" discarded; by default usable only. */
    private Set<String> usableStatus = new HashSet<>(Collections.singleton("0"));
    private Long attPersonId;
    private long boId;
    /** Validity window of the versions (bsed..bsled overlap). */
    private Date startDate;
    private Date endDate;
    /** Current versions only. */
    private boolean beCurrent = true;

    public AttFileQueryParam() {
    }

    /** Versions valid on one day. */
    public AttFileQueryParam(Date day) {
        this(day, day);
    }

    public AttFileQueryParam(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Boolean getAuthCheck() {
        return authCheck;
    }

    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = authCheck;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<String> getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(Set<String> attStatus) {
        this.attStatus = attStatus;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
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

    public void setBeCurrent(boolean beCurrent) {
        this.beCurrent = beCurrent;
    }
}
