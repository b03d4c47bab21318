package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.TaskStatus;

/**
 * Hears the status changes of a task.
 */
public interface TaskStatusListenerStub {

    /**
     * @param taskId the id of the task
     * @param status its new status
     * @param message the message attached to the status, may be null
     */
    void taskStatusChanged(long taskId, TaskStatus status, String message);

}
