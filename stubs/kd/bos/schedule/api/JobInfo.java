// Stand-in for the platform's scheduler job description (kd.bos.schedule.api): which task class to run with which params.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the name, app, task class and params; the platform's JobInfo has more settings, such
 * as the job type.
 */
public class JobInfo {
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "JobInfo[name=" + name + ", appId=" + appId + ", taskClassname=" + taskClassname
                + ", params=" + params + "]";
    }
}
