// Stand-in for the attendance base library's time sequence of a take-card rule: scopes (minutes) and take-card rules around a segment start and end.
package kd.wtc.wtbs.common.model.sign;

public class TimeSeq {

    private int timeSeq;
    private int startBeforeScope;
    private int startAfterScope;
    /** TaskCardModeEnum code. */
    private String startTakeCardRule;
    /** "1": on a tie the first card is taken. */
    private String startTakeCardSameLen;
    private int endBeforeScope;
    private int endAfterScope;
    private String endTakeCardRule;
    private String endTakeCardSameLen;

    public int getTimeSeq() {
        return timeSeq;
    }

    public void setTimeSeq(int timeSeq) {
        this.timeSeq = timeSeq;
    }

    public int getStartBeforeScope() {
        return startBeforeScope;
    }

    public void setStartBeforeScope(int startBeforeScope) {
        this.startBeforeScope = startBeforeScope;
    }

    public int getStartAfterScope() {
        return startAfterScope;
    }

    public void setStartAfterScope(int startAfterScope) {
        this.startAfterScope = startAfterScope;
    }

    public String getStartTakeCardRule() {
        return startTakeCardRule;
    }

    public void setStartTakeCardRule(String startTakeCardRule) {
        this.startTakeCardRule = startTakeCardRule;
    }

    public String getStartTakeCardSameLen() {
        return startTakeCardSameLen;
    }

    public void setStartTakeCardSameLen(String startTakeCardSameLen) {
        this.startTakeCardSameLen = startTakeCardSameLen;
    }

    public int getEndBeforeScope() {
        return endBeforeScope;
    }

    public void setEndBeforeScope(int endBeforeScope) {
        this.endBeforeScope = endBeforeScope;
    }

    public int getEndAfterScope() {
        return endAfterScope;
    }

    public void setEndAfterScope(int endAfterScope) {
        this.endAfterScope = endAfterScope;
    }

    public String getEndTakeCardRule() {
        return endTakeCardRule;
    }

    public void setEndTakeCardRule(String endTakeCardRule) {
        this.endTakeCardRule = endTakeCardRule;
    }

    public String getEndTakeCardSameLen() {
        return endTakeCardSameLen;
    }

    public void setEndTakeCardSameLen(String endTakeCardSameLen) {
        this.endTakeCardSameLen = endTakeCardSameLen;
    }
}
