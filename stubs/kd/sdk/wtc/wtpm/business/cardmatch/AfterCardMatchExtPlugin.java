// Stand-in for the extension SDK's after-card-match plug-in point (kd.sdk).
package kd.sdk.wtc.wtpm.business.cardmatch;

public interface AfterCardMatchExtPlugin {
    /** Lets the plug-in adjust the matched multi-punch data; it may leave an extension map on the event. */
    void adjustMultiCard(AfterCardMatchEvent event);
}
