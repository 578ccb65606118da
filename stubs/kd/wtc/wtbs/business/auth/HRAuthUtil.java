// Stand-in for the attendance base library's authorization helper: the file properties and per-file maps used to shard tasks.
package kd.wtc.wtbs.business.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

public class HRAuthUtil {

    /** Attendance-file properties of queries whose rows are sharded into task details. */
    public static final String ATT_FILE_SHARD_TASK_PROPERTY = "id,boid,bsed,bsled,attperson.id,attperson.name,org.id,affiliateadminorg.id";

    private HRAuthUtil() {
    }

    /** One map per file: attPersonId, attFileId (version id), attFileBoId, orgId. */
    public static List<Map<String, Object>> getAuthFieldByAttFileDynBatch(List<DynamicObject> attFiles) {
        List<Map<String, Object>> result = new ArrayList<>(attFiles == null ? 0 : attFiles.size());
        if (attFiles == null) {
            return result;
        }
        for (DynamicObject attFile : attFiles) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("attPersonId", WTCDynamicObjectUtils.getBaseDataId(attFile, "attperson"));
            map.put("attFileId", attFile.getLong("id"));
            map.put("attFileBoId", attFile.getLong("boid"));
            map.put("orgId", WTCDynamicObjectUtils.getBaseDataId(attFile, "org"));
            result.add(map);
        }
        return result;
    }
}
