// Stand-in for the attendance base library's bill tip texts.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public class BillUnifyKDStringHelper {

    private BillUnifyKDStringHelper() {
    }

    public static String changeRepeat(String billName) {
        return String.format(ResManager.loadKDString("该%s已变更过，不能重复变更。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business"), billName);
    }
}
