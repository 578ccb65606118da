// Stand-in for the attendance base library's mobile common service: the current user of the request.
package kd.wtc.wtbs.business.mobile;

import kd.bos.context.RequestContext;

public class MobileCommonServiceHelper {

    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
