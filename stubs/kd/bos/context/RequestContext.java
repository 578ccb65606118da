// Stand-in for the platform's request context (kd.bos): the current user and organisation, settable by tests and the start.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
