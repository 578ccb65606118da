/*
 * Carries the working state of one shard of a bill-apply task between steps: the task and sub-task
 * ids, the shard details, the bill and its loaded entity, the file BO ids in scope and those that
 * passed checking, the check records and the card history. Every field is null until set. The
 * setters store the given collections themselves, so changes one step makes to a returned list,
 * set or map are seen by every later reader of this object.
 */
package kd.wtc.wtpm.vo.suppleapply;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * State of one bill-apply shard. cardMap holds card history keyed by file BO id.
 */
public class BillTaskProcessVo {

    private Long taskId;
    private Long subTaskId;
    /**
     * Typed as List<Object>, so readers must cast each element to the shard detail type they
     * expect.
     */
    private List<Object> shardingDetails;
    private String dataChanged;
    private Long billId;
    private String taskCategory;
    private String opType;
    private Set<Long> attFileBoIds;
    /**
     * Nothing here keeps this set a subset of attFileBoIds.
     */
    private Set<Long> checkPassAttFileBoIds;
    private DynamicObject billDataEntity;
    private List<AdCheckVo> adCheckVoList;
    /**
     * Map.get returns null for a file id with no entry, so readers must handle a missing list.
     */
    private Map<Long, List<DynamicObject>> cardMap;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public List<Object> getShardingDetails() {
        return shardingDetails;
    }

    public void setShardingDetails(List<Object> shardingDetails) {
        this.shardingDetails = shardingDetails;
    }

    public void setDataChanged(String dataChanged) {
        this.dataChanged = dataChanged;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public Set<Long> getCheckPassAttFileBoIds() {
        return checkPassAttFileBoIds;
    }

    public void setCheckPassAttFileBoIds(Set<Long> checkPassAttFileBoIds) {
        this.checkPassAttFileBoIds = checkPassAttFileBoIds;
    }

    public DynamicObject getBillDataEntity() {
        return billDataEntity;
    }

    public void setBillDataEntity(DynamicObject billDataEntity) {
        this.billDataEntity = billDataEntity;
    }

    public List<AdCheckVo> getAdCheckVoList() {
        return adCheckVoList;
    }

    public void setAdCheckVoList(List<AdCheckVo> adCheckVoList) {
        this.adCheckVoList = adCheckVoList;
    }

    public Map<Long, List<DynamicObject>> getCardMap() {
        return cardMap;
    }

    public void setCardMap(Map<Long, List<DynamicObject>> cardMap) {
        this.cardMap = cardMap;
    }
}
