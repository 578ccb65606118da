// Stand-in for the attendance base library's common bill service: bill parameters (row of wtbs_billsysparam) and form helpers.
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.MemoryStore;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuples;

/**
 * Bill parameters are read from the first row of wtbs_billsysparam: authcheckstrict (Boolean),
 * checkbustypeonop (Boolean), workexpopkeys (String, comma separated operation keys).
 */
public class BillCommonService {

    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** Whether bill checks also run the permission-filtered attendance-file query. */
    public static boolean billAuthCheckIsStrict() {
        DynamicObject param = billParam();
        return param != null && param.getBoolean("authcheckstrict");
    }

    /** The app of the form: its "appId" custom parameter, else the prefix of its form id. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        Object appId = view.getFormShowParameter().getCustomParam("appId");
        if (appId != null && !appId.toString().isEmpty()) {
            return appId.toString();
        }
        String formId = view.getFormShowParameter().getFormId();
        if (formId == null) {
            return null;
        }
        int index = formId.indexOf('_');
        return index > 0 ? formId.substring(0, index) : formId;
    }

    /** Whether the bill on the view comes from a workflow. */
    public boolean sourceWF(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        return bill != null && bill.getBoolean("isexistsworkflow");
    }

    /** The self variant on a self-service view, or for a self bill ("0") seen elsewhere; the for-others variant otherwise. */
    public String getOpenChangeViewEntity(IFormView view, DynamicObject bill, String formIdForOthers, String formIdForSelf) {
        String entityId = view.getEntityId();
        if (entityId == null || entityId.isEmpty()) {
            entityId = view.getFormShowParameter().getFormId();
        }
        if (entityId != null && entityId.contains("self")) {
            return formIdForSelf;
        }
        if (entityId == null && bill != null && "0".equals(bill.getString("applytyperadio"))) {
            return formIdForSelf;
        }
        return formIdForOthers;
    }

    public boolean isCheckBillBusTypeOnOp() {
        DynamicObject param = billParam();
        return param != null && param.getBoolean("checkbustypeonop");
    }

    /** Operation keys for which the work experience is checked. */
    public Set<String> getWorkExpOpKey() {
        DynamicObject param = billParam();
        String keys = param == null ? null : param.getString("workexpopkeys");
        if (keys == null || keys.trim().isEmpty()) {
            return new HashSet<>(0);
        }
        return Arrays.stream(keys.split(",")).map(String::trim).filter(k -> !k.isEmpty()).collect(Collectors.toSet());
    }

    /** "2024-01-01~2024-01-03、2024-01-09~2024-01-09" */
    public String handleTimePariInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> periods) {
        if (periods == null) {
            return "";
        }
        return periods.stream().map(p -> p.item1 + "~" + p.item2).collect(Collectors.joining("、"));
    }

    private static DynamicObject billParam() {
        List<DynamicObject> rows = MemoryStore.rows(SystemParamQueryUtil.BILL_SYSTEM_PARAM_ENTITY);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
