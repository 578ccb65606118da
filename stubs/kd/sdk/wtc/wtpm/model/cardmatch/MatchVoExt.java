// Stand-in for the extension SDK's view of one person-day match (kd.sdk), as handed to card-match plug-ins.
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.time.LocalDate;
import java.time.LocalDateTime;

public interface MatchVoExt {
    Long getAttPersonId();

    LocalDate getLocalDate();

    boolean isNextOffShift();

    LocalDateTime getNextMustSignFirst();
}
