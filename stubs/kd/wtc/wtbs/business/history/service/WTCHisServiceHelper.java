// Stand-in for the attendance base library's history-data filters (versioned base data: boid, datastatus, iscurrentversion, status, enable).
package kd.wtc.wtbs.business.history.service;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * History rows: each boid has dated versions (bsed/bsled) with "iscurrentversion" false or empty
 * and "datastatus" ("1" in effect, "2" expired, "0" pending, "-1"/"-2" discarded/deleted; empty
 * counts as in effect). Base data rows may carry "status" ("A" saved, "B" submitted, "C" audited)
 * and "enable" ("0" disabled); empty values count as valid.
 */
public class WTCHisServiceHelper {

    private WTCHisServiceHelper() {
    }

    /** Versions that are in effect or expired, not pending or discarded. */
    public static QFilter dataStatusValidQFilter() {
        return new QFilter("datastatus", "not in", Arrays.asList("0", "-1", "-2"));
    }

    public static QFilter isCurrentVersion(boolean current) {
        return new QFilter("iscurrentversion", "=", current);
    }

    /** Audited and enabled base data. */
    public static QFilter statusValidQFilter() {
        return new QFilter("status", "not in", Arrays.asList("A", "B")).and(new QFilter("enable", "!=", "0"));
    }

    /** The valid dated versions of the given boids, whatever their audit/enable status. */
    public static QFilter validQFilterByBoNoStatus(Collection<Long> boIds) {
        return new QFilter("boid", "in", boIds).and(dataStatusValidQFilter()).and(isCurrentVersion(false));
    }
}
