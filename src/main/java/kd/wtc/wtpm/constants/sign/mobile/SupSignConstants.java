package kd.wtc.wtpm.constants.sign.mobile;

/**
 * Constants of the mobile supplementary sign forms.
 */
public interface SupSignConstants {

    /** The inte_timezone id used when the file has no time-zone schedule for the date. */
    long DEFAULT_TIME_ZONE = 1L;
}
