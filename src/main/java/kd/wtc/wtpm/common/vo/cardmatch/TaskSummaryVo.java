/*
 * Gathers the ids of the attendance files and persons handled by a card-match run, the ids that
 * failed, and a status with a message. The id sets start empty, so callers can add to them at
 * once. The getters return the live sets, while a setter replaces a set wholesale.
 */
package kd.wtc.wtpm.common.vo.cardmatch;

import java.util.HashSet;
import java.util.Set;

/**
 * Summary of a card-match run; status "ERROR" marks a failure.
 */
public class TaskSummaryVo {

    /**
     * HashSet drops duplicates, so an id added twice is counted once.
     */
    private Set<Long> attFileBoIds = new HashSet<>();
    private Set<Long> attPersonIds = new HashSet<>();
    private Set<Long> failAttFileBoIds = new HashSet<>();
    private Set<Long> failAttPersonIds = new HashSet<>();
    private String status;
    private String message;

    public Set<Long> getAttFileBoIds() {
        return attFileBoIds;
    }

    public void setAttFileBoIds(Set<Long> attFileBoIds) {
        this.attFileBoIds = attFileBoIds;
    }

    public void setAttPersonIds(Set<Long> attPersonIds) {
        this.attPersonIds = attPersonIds;
    }

    public Set<Long> getFailAttFileBoIds() {
        return failAttFileBoIds;
    }

    public Set<Long> getFailAttPersonIds() {
        return failAttPersonIds;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
