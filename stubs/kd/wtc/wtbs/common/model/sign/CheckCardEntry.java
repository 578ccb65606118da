// Stand-in for the attendance base library's check-card entry: a card inside a rest period.
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDateTime;

public class CheckCardEntry {

    /** Shift period id of the rest detail. */
    private Long pointDesc;
    private Long timeZoneId;
    private LocalDateTime checkPoint;
    private LocalDateTime checkPointUtc;
    private Long source;
    private String accessTag;
    private Long deviceId;
    private Long signCardId;
    private String pointTag;
    private String presetBiz1;
    private String presetBiz2;

    public Long getPointDesc() {
        return pointDesc;
    }

    public void setPointDesc(Long pointDesc) {
        this.pointDesc = pointDesc;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public LocalDateTime getCheckPoint() {
        return checkPoint;
    }

    public void setCheckPoint(LocalDateTime checkPoint) {
        this.checkPoint = checkPoint;
    }

    public LocalDateTime getCheckPointUtc() {
        return checkPointUtc;
    }

    public void setCheckPointUtc(LocalDateTime checkPointUtc) {
        this.checkPointUtc = checkPointUtc;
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

    public Long getSignCardId() {
        return signCardId;
    }

    public void setSignCardId(Long signCardId) {
        this.signCardId = signCardId;
    }

    public String getPointTag() {
        return pointTag;
    }

    public void setPointTag(String pointTag) {
        this.pointTag = pointTag;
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
}
