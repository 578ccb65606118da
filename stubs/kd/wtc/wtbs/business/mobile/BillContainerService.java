// Stand-in for the attendance base library's mobile bill container: opens a mobile change form.
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.IFormView;

public class BillContainerService {

    private static final BillContainerService INSTANCE = new BillContainerService();

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    /** Shows the mobile form with the given parameters as custom parameters ("id" = the bill id). */
    public void openChangePage(IFormView view, String formId, Map<String, Object> params) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        if (params != null) {
            params.forEach(showParameter::setCustomParam);
        }
        view.showForm(showParameter);
    }
}
