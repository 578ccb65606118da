// Stand-in for the attendance base library's date type (workday, rest day, holiday) of a duty day.
package kd.wtc.wtbs.common.model.evaluation;

public class DateTypeModel {

    /** Date type BO id. */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
