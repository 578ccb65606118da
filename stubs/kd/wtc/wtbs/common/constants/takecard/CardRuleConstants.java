// Stand-in for the attendance base library's take-card rule constants.
package kd.wtc.wtbs.common.constants.takecard;

public interface CardRuleConstants {

    /** 24:00 in seconds: offsets referring to the previous or next day are shifted by one day. */
    int TAKE_CARD_END_TIME_DEFAULT = 86400;
}
