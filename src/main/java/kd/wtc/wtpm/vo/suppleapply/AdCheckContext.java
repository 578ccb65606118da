/*
 * Holds the inputs and shared accumulators of one check pass over a list of AdCheckVo records.
 * Most values come in through setters. The zone, the start-of-today date and the two id sets are
 * built with the object and have only getters, so every checker that reads the same context sees
 * one fixed "now" and adds ids into the same two sets.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.wtc.wtpm.enums.SignCardBillTypeEnum;

/**
 * Context shared by the supplementary-sign checkers of one run. nowDate is the start of today;
 * the count-set and time-set ids are collected from the records' rules.
 */
public class AdCheckContext {

    private List<AdCheckVo> adCheckVoList;
    private String opKey;
    private SignCardBillTypeEnum billType;
    private Tuple<Date, Date> billMaxDateRange;
    private String appId;
    private String formOpKey;
    private boolean checkReason;
    private ZoneId zoneId = ZoneId.systemDefault();
    /**
     * Field initializers run in textual order, so zoneId must stay above this line or the zone
     * would be null here. The value is midnight of the construction day, so a context kept past
     * midnight still reports the earlier day.
     */
    private Date nowDate = Date.from(LocalDate.now().atStartOfDay(zoneId).toInstant());
    /**
     * Never null and never replaced; callers add ids through the returned set.
     */
    private Set<Long> countSetIdSet = new HashSet<>();
    private Set<Long> timeSetIdSet = new HashSet<>();

    public List<AdCheckVo> getAdCheckVoList() {
        return adCheckVoList;
    }

    public void setAdCheckVoList(List<AdCheckVo> adCheckVoList) {
        this.adCheckVoList = adCheckVoList;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public SignCardBillTypeEnum getBillType() {
        return billType;
    }

    public void setBillType(SignCardBillTypeEnum billType) {
        this.billType = billType;
    }

    public Tuple<Date, Date> getBillMaxDateRange() {
        return billMaxDateRange;
    }

    public void setBillMaxDateRange(Tuple<Date, Date> billMaxDateRange) {
        this.billMaxDateRange = billMaxDateRange;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormOpKey() {
        return formOpKey;
    }

    public void setFormOpKey(String formOpKey) {
        this.formOpKey = formOpKey;
    }

    public boolean isCheckReason() {
        return checkReason;
    }

    public void setCheckReason(boolean checkReason) {
        this.checkReason = checkReason;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public Date getNowDate() {
        return nowDate;
    }

    public Set<Long> getCountSetIdSet() {
        return countSetIdSet;
    }

    public Set<Long> getTimeSetIdSet() {
        return timeSetIdSet;
    }
}
