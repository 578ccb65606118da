// Stand-in for the platform's form view (kd.bos.mvc): holds model, page cache, show parameter and controls, and records
// the forms shown, notifications and operations instead of drawing anything.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Only "deleteentry" changes the model here; the platform runs any form operation with its own
 * configured logic, which this view does not.
 */
public class FormView implements IFormView {
    private static final Log LOG = LogFactory.getLog(FormView.class);
    private final FormShowParameter formShowParameter;
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private String entityId;

    /** A view of a new, empty object of the entity with the form's id. */
    public FormView(String formId) {
        this(formId, new DynamicObject(formId));
    }

    public FormView(String formId, DynamicObject dataEntity) {
        this(newParameter(formId), dataEntity);
    }

    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(newPageId());
        }
        this.model = new FormDataModel(dataEntity);
        this.entityId = formShowParameter.getFormId();
    }

    private static FormShowParameter newParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    private static String newPageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Adds (or replaces) the control under its key and binds it to this view. */
    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    /** Records the parameter as a form opened from this page. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(newPageId());
        }
        shownForms.add(parameter);
        LOG.info("FormView {} showForm {}", formShowParameter.getFormId(), parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The parameter of the last form shown, or null when none was shown. */
    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
        LOG.info("FormView {} tip: {}", formShowParameter.getFormId(), message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
        LOG.info("FormView {} error: {}", formShowParameter.getFormId(), message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
        LOG.info("FormView {} message: {}", formShowParameter.getFormId(), message);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** Keys with no control yet (panels, fields) get a plain control that keeps the state. */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            keyedControl(key).setEnable(enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            keyedControl(key).setVisible(visible);
        }
    }

    private Control keyedControl(String key) {
        Control control = controls.get(key);
        return control != null ? control : addControl(new Control(key));
    }

    /** Records the operation; "deleteentry" removes the selected rows of the card entries from the model. */
    @Override
    public void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
        if (!"deleteentry".equals(operationKey)) {
            return;
        }
        for (Control control : controls.values()) {
            if (control instanceof CardEntry) {
                CardEntry entry = (CardEntry) control;
                DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(entry.getKey());
                for (int row : entry.getSelectedRows().descendingSet()) {
                    if (row < rows.size()) {
                        rows.remove(row);
                    }
                }
                entry.getSelectedRows().clear();
                if (model.getEntryCurrentRowIndex(entry.getKey()) >= rows.size()) {
                    model.setEntryCurrentRowIndex(entry.getKey(), Math.max(rows.size() - 1, 0));
                }
            }
        }
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
