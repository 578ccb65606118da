/*
 * Loads the localized card-matching texts through ResManager.loadKDString, each under its own key
 * and the shared project name. Two methods take a start and an end that fill the %s slots in
 * order; the others return fixed text. The private constructor keeps the class static-only.
 */
package kd.wtc.wtpm.constants.sign;

import kd.bos.dataentity.resource.ResManager;

/**
 * Localized messages of card matching.
 */
public class CardMatchKDString {

    /**
     * Shared by every loadKDString call below as the resource project.
     */
    private static final String PROJECT = "wtc-wtpm-business";

    private CardMatchKDString() {
    }

    public static String sysExceptionTips() {
        return ResManager.loadKDString("A system exception occurred. Please contact the administrator.", "CardMatchKDString_0", PROJECT);
    }

    public static String underTask() {
        return ResManager.loadKDString("The attendance file is being matched by another running task.", "CardMatchKDString_1", PROJECT);
    }

    /** Suffix placed after a "start~end" date range. */
    public static String notInAttFileEffectiveDate() {
        // Begins with a space so that appending it to "start~end" reads "start~end is not within
        // ...".
        return ResManager.loadKDString(" is not within the effective period of the attendance file.", "CardMatchKDString_2", PROJECT);
    }

    public static String depEmpJobTips(String start, String end) {
        // start fills the first %s and end the second, giving "start~end: the person ...".
        return ResManager.loadKDString("%s~%s: the person is not in employment during this period.", "CardMatchKDString_3", PROJECT, start, end);
    }

    public static String empPosOrgRelTips(String start, String end) {
        return ResManager.loadKDString("%s~%s: the person has no work experience (position and organization relation) during this period.",
            "CardMatchKDString_4", PROJECT, start, end);
    }

    public static String attFileUseDiscardTips() {
        return ResManager.loadKDString("The attendance file has been discarded.", "CardMatchKDString_5", PROJECT);
    }

    public static String notAuthAttFiles() {
        return ResManager.loadKDString("No attendance file that you may match was found.", "CardMatchKDString_6", PROJECT);
    }

    public static String stopNotRun() {
        return ResManager.loadKDString("The task was stopped before it ran.", "CardMatchKDString_7", PROJECT);
    }
}
