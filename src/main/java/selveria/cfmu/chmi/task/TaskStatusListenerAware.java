package selveria.cfmu.chmi.task;

/**
 *
 * Something that task status listeners can subscribe to.
 *
 */
public interface TaskStatusListenerAware {

    /**
     * Adds the specified listener
     *
     * @param taskStatusListener the listener to be notified of task status changes
     */
    public void addTaskStatusListener(final TaskStatusListener taskStatusListener);

    /**
     * Removes the specified listener
     *
     * @param taskStatusListener the listener to be removed
     */
    public void removeTaskStatusListener(final TaskStatusListener taskStatusListener);

}
