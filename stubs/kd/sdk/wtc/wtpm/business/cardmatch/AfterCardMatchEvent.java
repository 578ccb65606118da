// Stand-in for the extension SDK's after-card-match event (kd.sdk): the task and the plug-in's extension map.
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.util.Map;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;

public class AfterCardMatchEvent {
    private final CardMatchTaskVoExt taskVoExt;
    private Map<String, Object> mulTiCardExtMap;

    public AfterCardMatchEvent(CardMatchTaskVoExt taskVoExt) {
        this.taskVoExt = taskVoExt;
    }

    public CardMatchTaskVoExt getTaskVoExt() {
        return taskVoExt;
    }

    /** Null until a plug-in sets it. */
    public Map<String, Object> getMulTiCardExtMap() {
        return mulTiCardExtMap;
    }

    public void setMulTiCardExtMap(Map<String, Object> mulTiCardExtMap) {
        this.mulTiCardExtMap = mulTiCardExtMap;
    }
}
