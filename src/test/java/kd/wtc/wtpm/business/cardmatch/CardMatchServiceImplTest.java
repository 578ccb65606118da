/*
 * Unit test of CardMatchServiceImpl.getEffectiveCard on a split day shift with one time sequence.
 * It checks which punches become effective points and that a missing shift yields no entries.
 */
package kd.wtc.wtpm.business.cardmatch;

import static kd.wtc.wtpm.business.cardmatch.SignCardServiceTest.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.model.evaluation.ShiftDetail;
import kd.wtc.wtbs.common.model.sign.MultiCardEntryDTO;
import kd.wtc.wtbs.common.model.sign.SignCardDTO;
import kd.wtc.wtbs.common.model.sign.TakeCardRule;
import kd.wtc.wtbs.common.model.sign.TimeSeq;

class CardMatchServiceImplTest {

    /**
     * Start and end are seconds from midnight, with both reference days set to "0": 32400 / 3600
     * is 09:00 and 64800 is 18:00. The flags mark which details open and close the work time.
     */
    private static ShiftDetail detail(String type, int start, int end, boolean workStart, boolean workEnd) {
        ShiftDetail detail = new ShiftDetail();
        detail.setOutWorkType(type);
        detail.setRefStartDay("0");
        detail.setShiftStartDate(start);
        detail.setRefEndDay("0");
        detail.setShiftEndDate(end);
        detail.setWorkTimeStart(workStart);
        detail.setWorkTimeEnd(workEnd);
        return detail;
    }

    private static SignCardDTO punch(String time) {
        SignCardDTO dto = new SignCardDTO();
        dto.setSignDateTimeUtc(d(time));
        return dto;
    }

    @Test
    void effectiveCardForGivenPunches() {
        // 09:00-12:00 work, 12:00-13:00 break, 13:00-18:00 work
        Shift shift = new Shift();
        shift.setShiftDetailList(Arrays.asList(detail("S", 32400, 43200, true, false), detail("B", 43200, 46800, false, false),
                detail("S", 46800, 64800, false, true)));
        // Scopes are minutes around each must-sign point. Start rule "1" keeps the earliest punch
        // and end rule "2" the latest, as the expected points below show.
        TimeSeq seq = new TimeSeq();
        seq.setTimeSeq(1);
        seq.setStartBeforeScope(60);
        seq.setStartAfterScope(30);
        seq.setStartTakeCardRule("1");
        seq.setEndBeforeScope(30);
        seq.setEndAfterScope(120);
        seq.setEndTakeCardRule("2");
        TakeCardRule rule = new TakeCardRule();
        rule.setTimeSeqList(Arrays.asList(seq));
        LocalDate day = LocalDate.of(2026, 3, 2);

        // Of the seven punches, 07:30 lies before the sign-on window and 20:30 after the sign-off
        // window, and 12:05 is near no must-sign point. That leaves 08:10 and 08:45 for sign-on,
        // where the earliest is 08:10, and 18:20 and 19:40 for sign-off, where the latest is
        // 19:40.
        List<MultiCardEntryDTO> entries = CardMatchServiceImpl.getEffectiveCard(Arrays.asList(punch("2026-03-02 07:30:00"),
                punch("2026-03-02 08:10:00"), punch("2026-03-02 08:45:00"), punch("2026-03-02 12:05:00"), punch("2026-03-02 18:20:00"),
                punch("2026-03-02 19:40:00"), punch("2026-03-02 20:30:00")), shift, rule, day);
        // one entry per must-sign point (09:00, 18:00): earliest punch in 08:00-09:30, latest in 17:30-20:00
        assertEquals(Arrays.asList(d("2026-03-02 08:10:00"), d("2026-03-02 19:40:00")),
                entries.stream().map(MultiCardEntryDTO::getEffectivePoint).collect(Collectors.toList()));

        // With a null shift the method returns an empty list instead of throwing, even though the
        // punch lies inside what would have been the sign-on window.
        assertTrue(CardMatchServiceImpl.getEffectiveCard(Arrays.asList(punch("2026-03-02 08:45:00")), null, rule, day).isEmpty());
    }
}
