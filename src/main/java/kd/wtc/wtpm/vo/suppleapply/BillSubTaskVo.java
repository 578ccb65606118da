/*
 * Plain counter holder for one sub-task. It keeps one card count and, for attendance persons and
 * attendance files alike, a total with its failed, successful and not-run parts.
 */
package kd.wtc.wtpm.vo.suppleapply;

/**
 * Counts of one bill-apply sub-task.
 */
public class BillSubTaskVo {

    /**
     * Only successful cards are counted; this class has no total or failure figure for cards.
     */
    private int successCard;
    /**
     * All counts start at 0, and each setter replaces its count rather than adding to it, so a
     * caller that accumulates must read, add and set. Nothing here checks that the total equals
     * failed plus successful plus not-run. For example, 10 total with 2 failed, 7 successful and 1
     * not run is consistent, but nothing enforces it.
     */
    private int totalAttPerson;
    private int failAttPerson;
    private int successAttPerson;
    private int notRunAttPerson;
    private int totalAttFile;
    private int failAttFile;
    private int successAttFile;
    private int notRunAttFile;

    public int getSuccessCard() {
        return successCard;
    }

    public void setSuccessCard(int successCard) {
        this.successCard = successCard;
    }

    public int getTotalAttPerson() {
        return totalAttPerson;
    }

    public void setTotalAttPerson(int totalAttPerson) {
        this.totalAttPerson = totalAttPerson;
    }

    public int getFailAttPerson() {
        return failAttPerson;
    }

    public void setFailAttPerson(int failAttPerson) {
        this.failAttPerson = failAttPerson;
    }

    public int getSuccessAttPerson() {
        return successAttPerson;
    }

    public void setSuccessAttPerson(int successAttPerson) {
        this.successAttPerson = successAttPerson;
    }

    public int getNotRunAttPerson() {
        return notRunAttPerson;
    }

    public void setNotRunAttPerson(int notRunAttPerson) {
        this.notRunAttPerson = notRunAttPerson;
    }

    public int getTotalAttFile() {
        return totalAttFile;
    }

    public void setTotalAttFile(int totalAttFile) {
        this.totalAttFile = totalAttFile;
    }

    public int getFailAttFile() {
        return failAttFile;
    }

    public void setFailAttFile(int failAttFile) {
        this.failAttFile = failAttFile;
    }

    public int getSuccessAttFile() {
        return successAttFile;
    }

    public void setSuccessAttFile(int successAttFile) {
        this.successAttFile = successAttFile;
    }

    public int getNotRunAttFile() {
        return notRunAttFile;
    }

    public void setNotRunAttFile(int notRunAttFile) {
        this.notRunAttFile = notRunAttFile;
    }
}
