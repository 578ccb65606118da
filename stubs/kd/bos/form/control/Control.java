// Stand-in for the platform's form control (kd.bos.form.control): a keyed control that keeps what is set on it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;
    private Boolean visible;
    private Boolean enable;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Set by the view the control is added to. */
    public void setView(IFormView view) {
        this.view = view;
    }

    /** The last visibility set through the view, or null when never set. */
    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /** The last enable state set through the view, or null when never set. */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
