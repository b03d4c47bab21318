package selveria.cfmu.chmi.task;

import java.util.EventListener;

/**
 * Generic listener for a task status changed
 *
 */
public interface TaskStatusListener extends EventListener {

    /**
     * Called when a task switches to RUNNING, before its work begins.
     */
    void taskStarted(final long taskId, String taskName);

    /**
     * Called for every final status, cancellation included.
     */
    void taskFinished(final long taskId);

}
