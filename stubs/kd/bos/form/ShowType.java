// Stand-in for the platform's show types (kd.bos.form).
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
