// Stand-in for the extension SDK's before-intersection event (kd.sdk): task, match, next-day punches and the plug-in's flag.
package kd.sdk.wtc.wtpm.business.cardmatch;

import java.util.List;

import kd.sdk.wtc.wtpm.model.cardmatch.CardMatchTaskVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.MatchVoExt;
import kd.sdk.wtc.wtpm.model.cardmatch.SignCardExt;

public class BeforeCardMatchIntersectionEvent {
    private final CardMatchTaskVoExt taskVoExt;
    private final MatchVoExt matchVoExt;
    private final List<SignCardExt> signCardExts;
    private boolean needIntersection;

    public BeforeCardMatchIntersectionEvent(CardMatchTaskVoExt taskVoExt, MatchVoExt matchVoExt, List<SignCardExt> signCardExts) {
        this.taskVoExt = taskVoExt;
        this.matchVoExt = matchVoExt;
        this.signCardExts = signCardExts;
    }

    public CardMatchTaskVoExt getTaskVoExt() {
        return taskVoExt;
    }

    public MatchVoExt getMatchVoExt() {
        return matchVoExt;
    }

    public List<SignCardExt> getSignCardExts() {
        return signCardExts;
    }

    /** False unless a plug-in sets it. */
    public boolean isNeedIntersection() {
        return needIntersection;
    }

    public void setNeedIntersection(boolean needIntersection) {
        this.needIntersection = needIntersection;
    }
}
