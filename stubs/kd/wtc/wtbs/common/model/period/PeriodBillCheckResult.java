// Stand-in for the attendance base library's attendance periods per person, answered for a batch of bill checks.
package kd.wtc.wtbs.common.model.period;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.wtc.wtbs.common.util.Tuples;

public class PeriodBillCheckResult {

    /** Person id to its attendance periods (start, end), in date order. */
    private Map<Long, List<Tuples.Tuple2<LocalDate, LocalDate>>> personPeriods = new HashMap<>();

    public Map<Long, List<Tuples.Tuple2<LocalDate, LocalDate>>> getPersonPeriods() {
        return personPeriods;
    }

    public void setPersonPeriods(Map<Long, List<Tuples.Tuple2<LocalDate, LocalDate>>> personPeriods) {
        this.personPeriods = personPeriods;
    }
}
