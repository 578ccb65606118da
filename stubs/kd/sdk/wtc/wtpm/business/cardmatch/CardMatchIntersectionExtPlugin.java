// Stand-in for the extension SDK's intersection plug-in point of card matching (kd.sdk).
package kd.sdk.wtc.wtpm.business.cardmatch;

public interface CardMatchIntersectionExtPlugin {
    /** Lets the plug-in decide, through the event's flag, whether the intersection is taken. */
    void beforeIntersection(BeforeCardMatchIntersectionEvent event);
}
