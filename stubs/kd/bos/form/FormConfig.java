// Stand-in for the platform's form configuration (kd.bos.form): the entity type the form is bound to.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
