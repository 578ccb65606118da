/*
 * Returns the localized texts of supplementary sign bills. Nearly all go through load, which
 * builds the key "SupSignKDString_" plus the given suffix under the shared project. Most texts
 * carry {n} MessageFormat slots that callers fill after loading, so the slot numbers in each text
 * must match the order of the arguments callers pass. The key suffixes run 0 to 13, then 20 to 27
 * for count checks and 30 to 42 for quota descriptions.
 */
package kd.wtc.wtpm.constants.suppleapply;

import kd.bos.dataentity.resource.ResManager;

/**
 * Localized messages of supplementary sign bills. Most are MessageFormat patterns, so the texts
 * hold no single quotes.
 */
public class SupSignKDString {

    private static final String PROJECT = "wtc-wtpm-business";

    private SupSignKDString() {
    }

    /**
     * For example, suffix "7" becomes key "SupSignKDString_7"; changing a suffix points the method
     * at another resource entry.
     */
    private static String load(String text, String key) {
        return ResManager.loadKDString(text, "SupSignKDString_" + key, PROJECT);
    }

    public static String stopNotRun() {
        // Same English text as CardMatchKDString.stopNotRun but stored under its own key, so the
        // two are translated separately.
        return load("The task was stopped before it ran.", "0");
    }

    /** {0} person name, {1} sign date. */
    public static String outPerm() {
        return load("{0}: you have no permission on the attendance file valid on {1}.", "1");
    }

    /** {0} sign date. */
    public static String outPermSelf() {
        return load("You have no permission on the attendance file valid on {0}.", "2");
    }

    public static String workExpChange() {
        return load("The work experience of the person has changed.", "3");
    }

    public static String workExpChangeSingle(String periodsText) {
        // The only method that formats at load time: periodsText fills %s through loadKDString.
        // Its key is written out in full instead of being built by load.
        return ResManager.loadKDString("The person has no work experience in %s.", "SupSignKDString_4", PROJECT, periodsText);
    }

    /** {0} date. */
    public static String workExpNotInDate() {
        return load("There is no same work experience on {0}.", "5");
    }

    public static String attFileDiscard() {
        return load("The attendance file has been discarded.", "6");
    }

    /** {0} sign date. */
    public static String reasonMust() {
        return load("{0}: a reason is required.", "7");
    }

    public static String cannotFuture() {
        return load("Supplementary signs for dates after today are not allowed.", "8");
    }

    /** {0} date. */
    public static String noShift() {
        return load("{0}: no shift is scheduled on this date.", "9");
    }

    /** {0} sign date, {1} begin, {2} end. */
    public static String timeSetOut() {
        return load("{0} is outside the period {1}~{2} in which supplementary signs may be applied.", "10");
    }

    /** {0} date. */
    public static String noRule() {
        return load("{0}: no supplementary sign rule applies on this date.", "11");
    }

    /** {0} date. */
    public static String noPlan() {
        return load("{0}: no supplementary sign plan applies on this date.", "12");
    }

    /** {0} date. */
    public static String frozenDate() {
        return load("{0}: the attendance data of this date is frozen.", "13");
    }

    // Count checks: the quota is insufficient. {month} or {begin}~{end}, optional reason, then usable and remaining times.

    public static String countCheckAbove() {
        // Trace: the arguments "March", 3, 1, 2, 0 give "Not enough supplementary signs left in
        // March: normal times 3, 1 left; excess times 2, 0 left."
        return load("Not enough supplementary signs left in {0}: normal times {1}, {2} left; excess times {3}, {4} left.", "20");
    }

    public static String countCheckAboveRange() {
        // Range variants put begin and end in {0} and {1}, so every later slot's index grows by
        // one.
        return load("Not enough supplementary signs left in {0}~{1}: normal times {2}, {3} left; excess times {4}, {5} left.", "21");
    }

    public static String countCheckAboveReason() {
        // Reason variants place the reason at {1}, or at {2} when a range is given, ahead of the
        // counts.
        return load("Not enough supplementary signs with reason {1} left in {0}: normal times {2}, {3} left; excess times {4}, {5} left.", "22");
    }

    public static String countCheckAboveReasonRange() {
        return load("Not enough supplementary signs with reason {2} left in {0}~{1}: normal times {3}, {4} left; excess times {5}, {6} left.", "23");
    }

    public static String countCheckNotAbove() {
        // The NotAbove texts drop the excess pair and show a single count with its remainder.
        return load("Not enough supplementary signs left in {0}: times {1}, {2} left.", "24");
    }

    public static String countCheckNotAboveRange() {
        return load("Not enough supplementary signs left in {0}~{1}: times {2}, {3} left.", "25");
    }

    public static String countCheckNotAboveReason() {
        return load("Not enough supplementary signs with reason {1} left in {0}: times {2}, {3} left.", "26");
    }

    public static String countCheckNotAboveReasonRange() {
        return load("Not enough supplementary signs with reason {2} left in {0}~{1}: times {3}, {4} left.", "27");
    }

    // Quota descriptions: "used" counts used and frozen times.

    public static String countDescAbove() {
        // Each count is followed by used and left, and the text does no arithmetic. For example,
        // {1}=5, {2}=2 and {3}=3 read "normal times 5, used 2, 3 left", so the caller must compute
        // left.
        return load("{0}: normal times {1}, used {2}, {3} left; excess times {4}, used {5}, {6} left.", "30");
    }

    public static String countDescAbove0() {
        // The variants ending in 0 close with the excess used count alone, with no excess quota or
        // remainder.
        return load("{0}: normal times {1}, used {2}, {3} left; excess used {4}.", "31");
    }

    public static String countDescNotAbove() {
        return load("{0}: times {1}, used {2}, {3} left.", "32");
    }

    public static String countDescAboveRange() {
        return load("{0}~{1}: normal times {2}, used {3}, {4} left; excess times {5}, used {6}, {7} left.", "33");
    }

    public static String countDescAboveRange0() {
        return load("{0}~{1}: normal times {2}, used {3}, {4} left; excess used {5}.", "34");
    }

    public static String countDescNotAboveRange() {
        return load("{0}~{1}: times {2}, used {3}, {4} left.", "35");
    }

    public static String countDescAboveReason() {
        return load("{0}, reason {1}: normal times {2}, used {3}, {4} left; excess times {5}, used {6}, {7} left.", "36");
    }

    public static String countDescAboveReason0() {
        return load("{0}, reason {1}: normal times {2}, used {3}, {4} left; excess used {5}.", "37");
    }

    public static String countDescNotAboveReason() {
        return load("{0}, reason {1}: times {2}, used {3}, {4} left.", "38");
    }

    public static String countDescAboveReasonRange() {
        // The longest pattern here, with nine slots {0} to {8}.
        return load("{0}~{1}, reason {2}: normal times {3}, used {4}, {5} left; excess times {6}, used {7}, {8} left.", "39");
    }

    public static String countDescAboveReasonRange0() {
        return load("{0}~{1}, reason {2}: normal times {3}, used {4}, {5} left; excess used {6}.", "40");
    }

    public static String countDescNotAboveReasonRange() {
        return load("{0}~{1}, reason {2}: times {3}, used {4}, {5} left.", "41");
    }

    /** {0} begin, {1} end, {2} total used; the pool has no count limit. */
    public static String defaultCountTip() {
        return load("{0}~{1}: no limit on times, used {2}.", "42");
    }
}
