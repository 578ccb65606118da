// Stand-in for the attendance base library's punch passed to the effective-point trial calculation.
package kd.wtc.wtbs.common.model.sign;

import java.util.Date;

public class SignCardDTO {

    private Date signDateTimeUtc;

    public Date getSignDateTimeUtc() {
        return signDateTimeUtc;
    }

    public void setSignDateTimeUtc(Date signDateTimeUtc) {
        this.signDateTimeUtc = signDateTimeUtc;
    }
}
