/*
 * Plain holder for the final counts of a bill-apply task, kept twice: once per attendance file and
 * once per card. Each count is a primitive int that starts at 0, and its setter replaces it rather
 * than adding to it.
 */
package kd.wtc.wtpm.vo.suppleapply;

/**
 * Result counts of a bill-apply task, per attendance file and per card.
 */
public class BillTaskResultVo {

    /**
     * Nothing here derives totals from their parts or checks them. For example, 5 files split as 3
     * success, 1 partial, 0 all-failed and 1 not-run add up, but a caller must keep that true
     * itself.
     */
    private int totalAttFile;
    private int totalCard;
    private int successAttFile;
    private int successCard;
    /**
     * Files split into success, partial success, all failed and not run. Cards also have
     * partFailCard, so the two breakdowns do not line up field for field.
     */
    private int partSuccessAttFile;
    private int partSuccessCard;
    private int partFailCard;
    private int allFailAttFile;
    private int allFailCard;
    private int notRunAttFile;
    private int notRunCard;

    public int getTotalAttFile() {
        return totalAttFile;
    }

    public void setTotalAttFile(int totalAttFile) {
        this.totalAttFile = totalAttFile;
    }

    public int getTotalCard() {
        return totalCard;
    }

    public void setTotalCard(int totalCard) {
        this.totalCard = totalCard;
    }

    public int getSuccessAttFile() {
        return successAttFile;
    }

    public void setSuccessAttFile(int successAttFile) {
        this.successAttFile = successAttFile;
    }

    public int getSuccessCard() {
        return successCard;
    }

    public void setSuccessCard(int successCard) {
        this.successCard = successCard;
    }

    public int getPartSuccessAttFile() {
        return partSuccessAttFile;
    }

    public void setPartSuccessAttFile(int partSuccessAttFile) {
        this.partSuccessAttFile = partSuccessAttFile;
    }

    public int getPartSuccessCard() {
        return partSuccessCard;
    }

    public void setPartSuccessCard(int partSuccessCard) {
        this.partSuccessCard = partSuccessCard;
    }

    public int getPartFailCard() {
        return partFailCard;
    }

    public void setPartFailCard(int partFailCard) {
        this.partFailCard = partFailCard;
    }

    public int getAllFailAttFile() {
        return allFailAttFile;
    }

    public void setAllFailAttFile(int allFailAttFile) {
        this.allFailAttFile = allFailAttFile;
    }

    public int getAllFailCard() {
        return allFailCard;
    }

    public void setAllFailCard(int allFailCard) {
        this.allFailCard = allFailCard;
    }

    public int getNotRunAttFile() {
        return notRunAttFile;
    }

    public void setNotRunAttFile(int notRunAttFile) {
        this.notRunAttFile = notRunAttFile;
    }

    public int getNotRunCard() {
        return notRunCard;
    }

    public void setNotRunCard(int notRunCard) {
        this.notRunCard = notRunCard;
    }
}
