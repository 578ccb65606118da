/*
 * Checks that the default bill query keeps supplementary-sign bills by the shift-belong date of
 * their entries rather than by the raw sign date, using the property, filter and date-range
 * parameters for one file.
 */
package kd.wtc.wtpm.business.signcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.bill.SupSignBillQueryParam;
import kd.wtc.wtpm.business.StoreFixture;

class SignCardBillUnifyQueryServiceTest {

    private static Date day(String text) {
        // Local midnight in the JVM default zone, to compare with date-only bill fields.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Bills kept when an entry's shift-belong date (sign date moved by the point tag) is in the range. */
    @Test
    void keepsBillsByShiftBelongDate() {
        StoreFixture.load("fm-supsign.json");
        SupSignBillQueryParam param = new SupSignBillQueryParam();
        param.setProperties("id,billno,attfile");
        param.setqFilter(new QFilter("attfile", "=", 101L));
        param.setStartDate(day("2026-03-10"));
        param.setEndDate(day("2026-03-12"));

        // Bills of file 101 in the three-day range.
        List<DynamicObject> bills = new SignCardBillUnifyQueryService(param).getBillOfDefault();

        // 3001 signed 03-05; 3005 signed 03-09 for the shift of 03-08; 3004 signed 03-13 for the shift of 03-12
        assertEquals(Arrays.asList(3002L, 3003L, 3004L), bills.stream().map(b -> b.getLong("id")).sorted().collect(Collectors.toList()));
        // Requested properties are loaded, so billno is filled.
        assertEquals("B4", bills.stream().filter(b -> b.getLong("id") == 3004L).findFirst().get().getString("billno"));
    }
}
