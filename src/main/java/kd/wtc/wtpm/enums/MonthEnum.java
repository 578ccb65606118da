/*
 * Maps the month numbers 1 to 12 to constants whose getName loads a localized name keyed
 * "MonthEnum_" plus the number. The method of scans all twelve values and throws
 * IllegalArgumentException for any other number, such as 0 or 13.
 */
package kd.wtc.wtpm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Months of the year, numbered 1 to 12, with their localized names.
 */
public enum MonthEnum {

    JANUARY(1, "January"),
    FEBRUARY(2, "February"),
    MARCH(3, "March"),
    APRIL(4, "April"),
    MAY(5, "May"),
    JUNE(6, "June"),
    JULY(7, "July"),
    AUGUST(8, "August"),
    SEPTEMBER(9, "September"),
    OCTOBER(10, "October"),
    NOVEMBER(11, "November"),
    DECEMBER(12, "December");

    private final int month;
    private final String name;

    MonthEnum(int month, String name) {
        this.month = month;
        this.name = name;
    }

    public static MonthEnum of(int month) {
        for (MonthEnum value : values()) {
            if (value.month == month) {
                return value;
            }
        }
        throw new IllegalArgumentException("month " + month);
    }

    public String getName() {
        // For example, MAY looks up key "MonthEnum_5" with "May" as its text.
        return ResManager.loadKDString(name, "MonthEnum_" + month, "wtc-wtpm-business");
    }
}
