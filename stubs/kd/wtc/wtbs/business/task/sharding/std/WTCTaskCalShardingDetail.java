// Stand-in for the base library's sharding detail: one attendance file of a shard.
package kd.wtc.wtbs.business.task.sharding.std;

public class WTCTaskCalShardingDetail {
    private final Long attPersonId;
    private final Long attFileId;
    private final Long attFileBoId;

    public WTCTaskCalShardingDetail(long attPersonId, long attFileId, long attFileBoId) {
        this.attPersonId = attPersonId;
        this.attFileId = attFileId;
        this.attFileBoId = attFileBoId;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public Long getAttFileId() {
        return attFileId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }
}
