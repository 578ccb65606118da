// Stand-in for the attendance base library's attendance-file query interface.
package kd.wtc.wtbs.business.web.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public interface IAttFileQueryService {

    List<DynamicObject> queryAttFiles(AttFileQueryParam param);

    List<DynamicObject> queryAttFileByIds(String properties, List<Long> ids);

    List<DynamicObject> queryAttFilesByCustomAuth(AttFileF7QueryParam param);
}
