// Stand-in for the platform's list view (kd.bos.mvc.list): a form view that lists the bills of one bill form.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private final String billFormId;
    private String entityTypeId;

    /** The list's entity type is the bill form's unless set otherwise (query lists map onto bills). */
    public ListView(String formId, String billFormId) {
        super(formId);
        this.billFormId = billFormId;
        this.entityTypeId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
