package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.controller.ControllerStub;
import selveria.cfmu.chmi.controller.TaskStatusListenerStub;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract task class
 *
 */
public abstract class AbstractTask<C extends ControllerStub> {

    /**
     * Marks a task with no id yet. Only TaskController assigns ids, and it starts at 1.
     */
    public static final long TASK_ID_NOT_STARTED = -1;
    /* Immutable */
    private final String name;
    private final UsageContext context;
    /* Set at start */
    private C controller;
    private TaskController taskController;
    /*
     * Starts at IDLE, and is set to RUNNING on start
     * Either finishes with success or failure, or is set to CANCELLED by cancel()
     */
    private TaskStatus status;
    private long id = TASK_ID_NOT_STARTED;
    /* Listeners: need to be synchronized */
    private final List<TaskStatusListenerStub> listeners;

    /**
     * The controllers stay null until TaskController.launch sets them, before start.
     */
    protected AbstractTask(UsageContext context, String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null or empty");
        }
        this.context = context;
        this.name = name;
        this.status = TaskStatus.IDLE;
        this.listeners = new ArrayList<TaskStatusListenerStub>();
    }

    /**
     * Clear message from the main console if necessary
     */
    public boolean clearMessage() {
        return true;
    }

    protected final String getContextualString() {
        return context.toContextualString();
    }

    protected final UsageContext getContext() {
        return context;
    }

    /**
     * Called by the controller
     *
     */
    void setResponsibleController(C controller) {
        this.controller = controller;
    }

    /**
     * Called by the TaskController
     *
     */
    void setTaskController(final TaskController controller) {
        this.taskController = controller;
    }

    /**
     * Called by the TaskController
     *
     */
    final void setId(long id) {
        // Any id of zero or more counts as assigned, so a task takes exactly one id in its life.
        if (this.id >= 0) {
            throw new IllegalStateException("Task already has an ID");
        }
        this.id = id;
    }

    /**
     * Adds a listener to be notified of status changes, unless it is null or already registered
     *
     * @param listener the listener to add
     */
    final void addTaskStatusListener(final TaskStatusListenerStub listener) {
        // Guarded by the list itself; fireStatusChanged and cleanup lock the same object.
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /*
     * Cannot be public
     * Also cannot be protected, otherwise overriding methods would be able to
     * make them public...
     */
    private final void execute() {
        // Runs only from start, right after the switch to RUNNING. Any Throwable, Errors included,
        // ends the task as FINISHED_ERROR with its message, which may be null.
        if (getStatus() == TaskStatus.RUNNING) {
            try {
                doExecute();
            } catch (Throwable t) {
                LoggerAccess.getLogger().log("Error in task [" + getName() + "]", t);
                final String msg = t.getMessage();
                setStatus(TaskStatus.FINISHED_ERROR, msg);
            }
        }
        // A final status set inside doExecute, such as warnings or CANCELLED, is kept. Only a task
        // still RUNNING here is marked successful.
        if (getStatus() == TaskStatus.RUNNING) {
            setStatus(TaskStatus.FINISHED_SUCCESS, null);
        }
    }

    /**
     * Called when the task has to actually run
     *
     * @throws Throwable
     */
    protected abstract void doExecute() throws Throwable;

    /**
     * Tries to cancel the task, assuming the TaskController has allowed this
     * operation. If called, it is guaranteed that the initial status is RUNNING.
     *
     * @return true if cancel was allowed to proceed
     */
    protected boolean attemptCancel() {
        return false;
    }

    /**
     * @return true if this task can be forgotten when the login is cancelled,
     * false if it should be forced to stop before login is cancelled.
     */
    public boolean canBeForgotten() {
        return false;
    }

    /**
     * @return the current task status.
     */
    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Convenience method for setStatus(TaskStatus.FINISHED_ERROR, message)
     *
     * @param message the message to attach to the status
     */
    protected final void setStatusFinishedError(String message) {
        setStatus(TaskStatus.FINISHED_ERROR, message);
    }

    /**
     * Convenience method for setStatus(TaskStatus.FINISHED_SUCCESS, message)
     *
     * @param message the message to attach to the status
     */
    protected final void setStatusFinishedSuccess(String message) {
        setStatus(TaskStatus.FINISHED_SUCCESS, message);
    }

    /**
     * Convenience method for setStatus(TaskStatus.FINISHED_WARNINGS, message)
     *
     * @param message the message to attach to the status
     */
    protected final void setStatusFinishedWarning(String message) {
        setStatus(TaskStatus.FINISHED_WARNINGS, message);
    }

    /**
     * Convenience method for setStatus(TaskStatus.CANCELLED, message)
     *
     * @param message the message to attach to the status
     */
    protected final void setStatusCancelled(String message) {
        setStatus(TaskStatus.CANCELLED, message);
    }

    /**
     * Sets the status for this task or throws an exception if the requested new
     * status does not make sense for the existing one.<br/>
     * <ul/>
     * <li>IDLE to RUNNING: OK
     * <li>finished or cancelled to RUNNING or IDLE: exception
     * <li>RUNNING to * : OK
     * <ul/>
     *
     * @param message the message to attach to the status
     */
    private final void setStatus(final TaskStatus status, final String message) {
        // Setting the current status again is a no-op: no listeners fire and no cleanup runs.
        if (status == this.status) {
            return;
        }

        // From a final status, only another final status is accepted, so FINISHED_SUCCESS to
        // CANCELLED passes. From IDLE or RUNNING any status is accepted.
        switch (this.status) {
            case FINISHED_ERROR:
            case FINISHED_SUCCESS:
            case FINISHED_WARNINGS:
            case CANCELLED:
                /* Cannot make an non-running task IDLE or RUNNING */
                if (status == TaskStatus.IDLE || status == TaskStatus.RUNNING) {
                    throw new IllegalStateException("Cannot make task IDLE or RUNNING when it has already completed");
                }
                break;
            default:
                // otherwise OK
                break;
        }
        // The status is stored before listeners fire, so callbacks reading getStatus see the new
        // value.
        this.status = status;
        fireStatusChanged(message);
        switch (status) {
            case FINISHED_ERROR:
            case FINISHED_SUCCESS:
            case FINISHED_WARNINGS:
            case CANCELLED:
                // Listeners are cleared only after they have been told of the final status.
                cleanup();
            default:
                // otherwise OK
                break;
        }
    }

    /**
     * Cleanup the resources allocated by this task
     */
    private void cleanup() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * @return the controller responsible for this task
     */
    protected final C getResponsibleController() {
        return this.controller;
    }

    /**
     * @return the name of this task
     */
    public final String getName() {
        return name;
    }

    /**
     *
     * @return TRUE if the cancellation was successful, FALSE otherwise
     */
    final boolean cancel() {
        // Only a RUNNING task can be cancelled. Any other status returns false without calling
        // attemptCancel.
        boolean success = false;
        switch (getStatus()) {
            case RUNNING:
                success = attemptCancel();
                if (success) {
                    this.setStatus(TaskStatus.CANCELLED, null);
                }
                break;
            default:
        }
        return success;
    }

    /**
     * Returns the id of the task. The task must have been added to the status
     * map of TaskController.getInstance before its id can be retrieved (because the
     * id is assigned by the TaskController when the task is added)
     *
     * @return the id of the task
     */
    public final long getId() {
        return this.id;
    }

    /**
     * Starts the task
     *
     * @throws NullPointerException if the controller has not been set
     * @throws IllegalStateException if this is not the first start of this
     * object, or if no ID has been assigned
     */
    final void start() {
        if (controller == null) {
            throw new NullPointerException("Null controller");
        }

        // Rejects both the unassigned -1 and zero.
        if (getId() <= 0) {
            throw new IllegalStateException("Task must be assigned an ID");
        }

        switch (getStatus()) {
            case IDLE:
                // The task runs in the calling thread. Listeners learn of RUNNING before doExecute
                // begins.
                setStatus(TaskStatus.RUNNING, null);
                execute();
                break;
            default:
                /* Any other start is not OK */
                throw new IllegalStateException("Cannot start a task whose status is " + getStatus().toString());
        }

    }

    private void fireStatusChanged(final String message) {
        List<TaskStatusListenerStub> listenerList = new ArrayList<TaskStatusListenerStub>();
        /* Makes a copy so that listener can remove themselves from the list during callback */
        synchronized (listeners) {
            listenerList.addAll(listeners);
        }
        // The responsible controller is told first, then TaskController, which drops finished
        // tasks from its maps, then the registered listeners. None of these calls holds the
        // listener lock, and both controllers must already be set.
        controller.taskStatusChanged(getId(), status, message);
        taskController.taskStatusChanged(getId(), status);
        for (TaskStatusListenerStub l : listenerList) {
            l.taskStatusChanged(getId(), status, message);
        }
    }

    protected final void displayError(final String title,final String primaryText,final String secondaryText) {
        getResponsibleController().notifyMessage(MessageLevel.ERROR,title,primaryText,secondaryText,PromptOptions.OK);
    }

    protected final PromptChoices displayWarning(final String title,final String primaryText,final String secondaryText,final PromptOptions options) {
        return getResponsibleController().notifyMessage(MessageLevel.WARNING,title,primaryText,secondaryText,options);
    }

    protected final void displayMessage(final String msg) {
        getResponsibleController().showMessage(msg);
    }

    protected final PromptChoices displayInfo(final String title,final String primaryText,final String secondaryText,final PromptOptions options) {
        return getResponsibleController().notifyMessage(MessageLevel.INFO,title,primaryText,secondaryText,options);
    }

}
