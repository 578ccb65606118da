// Stand-in for the attendance base library's manual point tag of a person on a day ("start" or "end" point).
package kd.wtc.wtbs.common.model.sign;

import java.time.LocalDateTime;

public class PointTagLog {

    private LocalDateTime multiPointUtc;
    private LocalDateTime multiPoint;
    private String pointTag;
    private Long timeZoneId;
    private Long source;
    private Long deviceId;
    private String accessTag;
    private Long applyReasonId;

    public LocalDateTime getMultiPointUtc() {
        return multiPointUtc;
    }

    public void setMultiPointUtc(LocalDateTime multiPointUtc) {
        this.multiPointUtc = multiPointUtc;
    }

    public LocalDateTime getMultiPoint() {
        return multiPoint;
    }

    public void setMultiPoint(LocalDateTime multiPoint) {
        this.multiPoint = multiPoint;
    }

    public String getPointTag() {
        return pointTag;
    }

    public void setPointTag(String pointTag) {
        this.pointTag = pointTag;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Long getSource() {
        return source;
    }

    public void setSource(Long source) {
        this.source = source;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccessTag() {
        return accessTag;
    }

    public void setAccessTag(String accessTag) {
        this.accessTag = accessTag;
    }

    public Long getApplyReasonId() {
        return applyReasonId;
    }

    public void setApplyReasonId(Long applyReasonId) {
        this.applyReasonId = applyReasonId;
    }
}
