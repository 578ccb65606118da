// Stand-in for the extension SDK's off-shift take-card range plug-in point (kd.sdk).
package kd.sdk.wtc.wtpm.business.cardmatch;

public interface CardMatchOffShiftExtPlugin {
    /** Lets the plug-in change the range held by the event. */
    void afterOffShiftTakeCardRange(OffShiftTakeCardRangeEvent event);
}
