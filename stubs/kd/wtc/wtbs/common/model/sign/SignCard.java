// Stand-in for the attendance base library's raw sign card (punch) model used by card matching.
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDateTime;

public class SignCard {

    private Long id;
    private Long attPersonId;
    private Long attFileId;
    private Long attFileBoId;
    private Long orgId;
    private String attCard;
    /** Local time of the punch. */
    private LocalDateTime signPoint;
    private LocalDateTime signPointUtc;
    private Long timeZoneId;
    /** Hours ahead of UTC: UTC = local - timeDiff. */
    private int timeDiff;
    private Long source;
    /** "on", "off" or null. */
    private String accessTag;
    private Long deviceId;
    private String presetBiz1;
    private String presetBiz2;
    private Long applyReasonId;
    /** Transient matching flag: the card falls inside a mid-shift break. */
    private boolean betweenRestTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAttCard() {
        return attCard;
    }

    public void setAttCard(String attCard) {
        this.attCard = attCard;
    }

    public LocalDateTime getSignPoint() {
        return signPoint;
    }

    public void setSignPoint(LocalDateTime signPoint) {
        this.signPoint = signPoint;
    }

    public LocalDateTime getSignPointUtc() {
        return signPointUtc;
    }

    public void setSignPointUtc(LocalDateTime signPointUtc) {
        this.signPointUtc = signPointUtc;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Long getSource() {
        return source;
    }

    public void setSource(Long source) {
        this.source = source;
    }

    public String getAccessTag() {
        return accessTag;
    }

    public void setAccessTag(String accessTag) {
        this.accessTag = accessTag;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getPresetBiz1() {
        return presetBiz1;
    }

    public void setPresetBiz1(String presetBiz1) {
        this.presetBiz1 = presetBiz1;
    }

    public String getPresetBiz2() {
        return presetBiz2;
    }

    public void setPresetBiz2(String presetBiz2) {
        this.presetBiz2 = presetBiz2;
    }

    public Long getApplyReasonId() {
        return applyReasonId;
    }

    public void setApplyReasonId(Long applyReasonId) {
        this.applyReasonId = applyReasonId;
    }

    public boolean isBetweenRestTime() {
        return betweenRestTime;
    }

    public void setBetweenRestTime(boolean betweenRestTime) {
        this.betweenRestTime = betweenRestTime;
    }
}
