// Stand-in for the platform's form view interface (kd.bos.form): model, page cache, show parameter, controls; no UI.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control with this key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void invokeOperation(String operationKey);
}
