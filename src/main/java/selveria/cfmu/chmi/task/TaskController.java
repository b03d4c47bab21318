package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.controller.ControllerStub;
import selveria.cfmu.chmi.model.TaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Adds a status to running task. Fires TaskStatusListenerEvents
 *
 */
public final class TaskController implements TaskStatusListenerAware {

    private static long taskIdCounter = 0l;

    /**
     * Ids start at 1. On long overflow the counter wraps back to 1, so ids stay positive as
     * AbstractTask.start requires.
     */
    private static synchronized long nextTaskId() {
        taskIdCounter++;
        if (taskIdCounter <= 0) {
            taskIdCounter = 1l;
        }
        return taskIdCounter;
    }

    /* The singleton */
    private static TaskController instance;

    /* All tasks, keyed by Id => synchronized on map */
    private final Map<Long, AbstractTask<?>> taskMapById = new HashMap<Long, AbstractTask<?>>();

    /* All tasks, keyed by controller => synchronized on map */
    private final Map<ControllerStub, List<AbstractTask<?>>> taskMapByController = new HashMap<ControllerStub, List<AbstractTask<?>>>();

    /* Listeners */
    private final EventListenerList eventListenerList = new EventListenerList();

    @Override
    public void addTaskStatusListener(TaskStatusListener taskStatusListener) {
        eventListenerList.add(TaskStatusListener.class, taskStatusListener);
    }

    @Override
    public void removeTaskStatusListener(TaskStatusListener taskStatusListener) {
        eventListenerList.remove(TaskStatusListener.class, taskStatusListener);
    }

    /* Lazy instantiation of the singleton */
    public static synchronized TaskController getInstance() {
        if (instance == null) {
            instance = new TaskController();
        }
        return instance;
    }

    /* cannot be instantiated outside the class */
    private TaskController() {
    }

    /**
     * If communication where done by serialization/deserialization, would be
     * better to just pass the ID of a task to a remote controller, since the
     * task itself would be gone
     *
     * @param taskId
     * @return true if the task was successfully cancelled
     */
    public final boolean cancel(final long taskId) {
        // An unknown id, whether never launched or already finished and removed, counts as
        // cancelled. The cancel and the listener callbacks it triggers run while holding the map
        // lock.
        boolean success = false;
        synchronized (taskMapById) {
            AbstractTask<?> task = taskMapById.get(new Long(taskId));
            if (task == null) {
                // No such task: treat this case as a success
                success = true;
            } else {
                success = task.cancel();
            }
        }
        return success;
    }

    public TaskStatus getStatus(final long taskId) {
        TaskStatus status = null;
        synchronized (taskMapById) {
            AbstractTask<?> task = taskMapById.get(new Long(taskId));
            if (task != null) {
                status = task.getStatus();
            }
        }
        return status;
    }

    /**
     * Launches a task
     *
     * @param task
     * @param owner
     * @return the Id of the task that was created
     * @throws NullPointerException if task or owner is null
     */
    public final <C extends ControllerStub> long launch(final AbstractTask<C> task, final C owner) {

        if (owner == null || task == null) {
            throw new NullPointerException("Null task or owner controller");
        }

        // The id is set before the task enters the maps. A task launched a second time fails here
        // with IllegalStateException.
        task.setId(nextTaskId());

        /* Add to the maps */
        synchronized (taskMapById) {
            Long taskId = new Long(task.getId());
            if (!taskMapById.containsKey(taskId)) {
                task.setTaskController(this);
                task.setResponsibleController(owner);
                taskMapById.put(taskId, task);
                List<AbstractTask<?>> list = taskMapByController.get(owner);
                if (list == null) {
                    list = new ArrayList<AbstractTask<?>>();
                    taskMapByController.put(owner, list);
                }
                if (!list.contains(task)) {
                    list.add(task);
                }
            }
        }
        /* The thread cannot run the task until the id has been read below */
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole task runs holding the task's monitor, so any other code locking on the
                // task waits until it has finished.
                synchronized (task) {
                    task.start();
                }
            }
        }, task.getName());
        // Holding the task lock while starting the thread makes start() wait until this thread has
        // read the id and left the block.
        synchronized (task) {
            thread.start();
            return task.getId();
        }
    }

    /**
     * @return the task currently running.
     */
    public List<AbstractTask<?>> getTasksInProgress() {
        // Returns a copy. It includes registered tasks whose thread has not started them yet.
        List<AbstractTask<?>> list = new ArrayList<AbstractTask<?>>();
        synchronized (taskMapById) {
            list.addAll(taskMapById.values());
        }
        return list;
    }

    /**
     *
     * @param controller
     * @return the tasks currently running for the specified controller.
     */
    public List<AbstractTask<?>> getTasksInProgress(final ControllerStub controller) {
        List<AbstractTask<?>> list = new ArrayList<AbstractTask<?>>();
        // Both maps are guarded by the lock on taskMapById.
        synchronized (taskMapById) {
            List<AbstractTask<?>> taskList = taskMapByController.get(controller);
            if (taskList != null) {
                list.addAll(taskList);
            }
        }
        return list;
    }

    /**
     *
     * @param controller
     * @return the tasks currently running that cannot be forgotten when the
     * controller is cancelled.
     */
    public List<AbstractTask<?>> getNotForgettableTasksInProgress(final ControllerStub controller) {
        List<AbstractTask<?>> list = new ArrayList<AbstractTask<?>>();
        synchronized (taskMapById) {
            List<AbstractTask<?>> taskList = taskMapByController.get(controller);
            if (taskList != null) {
                for (AbstractTask<?> task : taskList) {
                    if (!task.canBeForgotten()) {
                        list.add(task);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Called by the task when its status is changed: notifies the listeners
     * and removes all references to finished tasks
     */
    void taskStatusChanged(final long taskId, final TaskStatus newStatus) {
        /* Remove finished tasks from lists */
        switch (newStatus) {
            // Listeners are called while the map lock is held. The task sits in at most one
            // controller list. A list left empty is removed, so the controller key does not
            // linger.
            case FINISHED_ERROR:
            case FINISHED_SUCCESS:
            case FINISHED_WARNINGS:
            case CANCELLED:
                synchronized (taskMapById) {
                    AbstractTask<?> task = taskMapById.remove(new Long(taskId));
                    for (TaskStatusListener taskStatusListener : eventListenerList.getListeners(TaskStatusListener.class)) {
                        taskStatusListener.taskFinished(taskId);
                    }
                    Iterator<List<AbstractTask<?>>> listIt = taskMapByController.values().iterator();
                    while (listIt.hasNext()) {
                        List<AbstractTask<?>> list = listIt.next();
                        if (list.remove(task)) {
                            if (list.isEmpty()) {
                                listIt.remove();
                            }
                            break;
                        }
                    }
                }
                break;
            case RUNNING:
                synchronized (taskMapById) {
                    // RUNNING is fired from start(), after launch has registered the task, so the
                    // lookup finds it.
                    AbstractTask<?> task = taskMapById.get(taskId);
                    for (TaskStatusListener taskStatusListener : eventListenerList.getListeners(TaskStatusListener.class)) {
                        taskStatusListener.taskStarted(taskId, task.getName());
                    }
                }
                break;
            default:
                break;
        }
    }

}
