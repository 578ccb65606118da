package kd.wtc.wtpm.common.vo.cardmatch;

/**
 * Time zone of a file on a day; timeDiff is in hours ahead of UTC.
 */
public class TimeZoneVo {

    private int timeDiff;
    private Long timeZoneId;

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
