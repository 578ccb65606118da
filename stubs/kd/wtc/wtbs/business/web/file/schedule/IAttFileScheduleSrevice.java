// Stand-in for the attendance base library's attendance-file schedule interface (the name's spelling is the real one).
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;

public interface IAttFileScheduleSrevice {

    /** All schedule rows of the files, keyed by file boid; load fills the referenced objects. */
    Map<Long, List<DynamicObject>> queryAttFileSchedule(List<Long> attFileBoIds, AttFileScheduleEnum kind, boolean load);

    /** The schedule rows of the files in effect within begin..end, keyed by file boid. */
    Map<Long, List<DynamicObject>> queryFileScheduleByFileBoidAndDate(List<Long> attFileBoIds, AttFileScheduleEnum kind, Date begin, Date end);
}
