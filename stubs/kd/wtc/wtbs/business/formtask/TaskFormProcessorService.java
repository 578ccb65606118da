// Stand-in for the base library's task-form processor: builds the task form that the platform then dispatches.
package kd.wtc.wtbs.business.formtask;

public interface TaskFormProcessorService {

    void beforeGenTaskForm(Object param);

    /** @param param the WTCTaskForm; returns it filled with the task request and its sub-task dispatch list */
    WTCTaskForm genTaskForm(Object param);

    void afterGenTaskForm(Object param);
}
