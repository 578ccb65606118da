// Stand-in for the extension SDK's view of a multi-punch entry (kd.sdk), as handed to card-match plug-ins.
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

public interface MultiCardEntryExtStd {
    Long getSourceId();

    Long getDeviceId();

    String getAccessTag();

    String getPointTag();

    long getPointDescId();

    Long getTimeZoneId();

    LocalDateTime getEffectivePoint();

    LocalDateTime getMustPointUtc();

    LocalDateTime getMultiPointUtc();

    LocalDateTime getMustPoint();

    Long getAttPersonId();

    LocalDate getMatchDate();

    long getSignCardId();

    long getApplyReasonId();

    String getPresetBiz1();

    String getPresetBiz2();
}
