package kd.wtc.wtpm.constants.sign;

/**
 * Constants of card matching.
 */
public interface CardMatchConstants {

    /** Source id of the sign cards generated automatically for hire and leave days. */
    long SOURCE_AUTO_ID = 1040L;
}
