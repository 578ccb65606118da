/*
 * Holds one must-sign point of a shift with both its on-duty (s) and off-duty (e) take-card
 * settings. The signOn flag picks which set getTakeCardRule and getTakeCardSameLen return. The
 * four scope getters turn the stored minute counts into UTC window bounds by shifting
 * absoluteSignUtc through the shared plusMinutes helper.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.time.LocalDateTime;

/**
 * One must-sign point of a shift with its take-card settings. The s-values apply to an on-duty
 * point and the e-values to an off-duty one; scopes are minutes around the UTC point.
 * Lists of these are searched with indexOf, so equals stays identity.
 */
public class MustSignInfoVo {

    /**
     * Wall-clock point; no value derived in this class reads it, since the window bounds come only
     * from absoluteSignUtc.
     */
    private LocalDateTime absoluteSign;
    private LocalDateTime absoluteSignUtc;
    /**
     * Decides which of the paired s/e settings the two combined getters return; the scope getters
     * ignore it.
     */
    private Boolean signOn;
    private int timeDiff;
    private Long timeZoneId;
    private Long shiftParPointId;
    private String sTakeCardRule;
    private String eTakeCardRule;
    private String sTakeCardSameLen;
    private String eTakeCardSameLen;
    /**
     * Minute counts; a null count means the matching bound collapses onto the point itself instead
     * of failing.
     */
    private Integer sBeforeScope;
    private Integer sAfterScope;
    private Integer eBeforeScope;
    private Integer eAfterScope;

    public LocalDateTime getAbsoluteSign() {
        return absoluteSign;
    }

    public void setAbsoluteSign(LocalDateTime absoluteSign) {
        this.absoluteSign = absoluteSign;
    }

    public LocalDateTime getAbsoluteSignUtc() {
        return absoluteSignUtc;
    }

    public void setAbsoluteSignUtc(LocalDateTime absoluteSignUtc) {
        this.absoluteSignUtc = absoluteSignUtc;
    }

    public Boolean getSignOn() {
        return signOn;
    }

    public void setSignOn(Boolean signOn) {
        this.signOn = signOn;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Long getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(Long timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public Long getShiftParPointId() {
        return shiftParPointId;
    }

    public void setShiftParPointId(Long shiftParPointId) {
        this.shiftParPointId = shiftParPointId;
    }

    public String getsTakeCardRule() {
        return sTakeCardRule;
    }

    public void setsTakeCardRule(String sTakeCardRule) {
        this.sTakeCardRule = sTakeCardRule;
    }

    public String geteTakeCardRule() {
        return eTakeCardRule;
    }

    public void seteTakeCardRule(String eTakeCardRule) {
        this.eTakeCardRule = eTakeCardRule;
    }

    public void setsTakeCardSameLen(String sTakeCardSameLen) {
        this.sTakeCardSameLen = sTakeCardSameLen;
    }

    public void seteTakeCardSameLen(String eTakeCardSameLen) {
        this.eTakeCardSameLen = eTakeCardSameLen;
    }

    public Integer getsBeforeScope() {
        return sBeforeScope;
    }

    public void setsBeforeScope(Integer sBeforeScope) {
        this.sBeforeScope = sBeforeScope;
    }

    public Integer getsAfterScope() {
        return sAfterScope;
    }

    public void setsAfterScope(Integer sAfterScope) {
        this.sAfterScope = sAfterScope;
    }

    public Integer geteBeforeScope() {
        return eBeforeScope;
    }

    public void seteBeforeScope(Integer eBeforeScope) {
        this.eBeforeScope = eBeforeScope;
    }

    public Integer geteAfterScope() {
        return eAfterScope;
    }

    public void seteAfterScope(Integer eAfterScope) {
        this.eAfterScope = eAfterScope;
    }

    /** The take-card mode (TaskCardModeEnum code) of this point. */
    public String getTakeCardRule() {
        // Boolean.TRUE.equals keeps a null signOn from unboxing into a NullPointerException, so
        // both null and false select the off-duty rule.
        return Boolean.TRUE.equals(signOn) ? sTakeCardRule : eTakeCardRule;
    }

    /** "1" takes the first of equally near cards. */
    public String getTakeCardSameLen() {
        return Boolean.TRUE.equals(signOn) ? sTakeCardSameLen : eTakeCardSameLen;
    }

    /**
     * Reads the s-field whatever signOn says; for example, absoluteSignUtc 08:00 with sBeforeScope
     * 30 gives 07:30.
     */
    public LocalDateTime getStartBeforeScope() {
        return plusMinutes(sBeforeScope, -1);
    }

    /**
     * With a point at 08:00 and sAfterScope 45 this gives 08:45; a null sAfterScope returns 08:00
     * unchanged.
     */
    public LocalDateTime getStartAfterScope() {
        return plusMinutes(sAfterScope, 1);
    }

    /**
     * Like the start bounds, the end bounds read the e-fields directly rather than going through
     * signOn.
     */
    public LocalDateTime getEndBeforeScope() {
        return plusMinutes(eBeforeScope, -1);
    }

    public LocalDateTime getEndAfterScope() {
        return plusMinutes(eAfterScope, 1);
    }

    /**
     * sign is -1 for a before-bound and 1 for an after-bound, and the cast widens to long before
     * the multiply. A negative stored count moves the bound to the other side of the point. The
     * result is null only when absoluteSignUtc is null.
     */
    private LocalDateTime plusMinutes(Integer minutes, int sign) {
        if (absoluteSignUtc == null) {
            return null;
        }
        return minutes == null ? absoluteSignUtc : absoluteSignUtc.plusMinutes((long) sign * minutes);
    }
}
