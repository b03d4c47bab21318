/*
 * Exercises the controller from TaskController.getInstance with a controllable task: each task
 * blocks on a latch until released, may throw a preset failure, and answers cancel and forget
 * requests with fixed flags. A dynamic proxy plays the owner and records the status changes it is
 * told about into the same list as a status listener, so tests can check the order of
 * notifications. The tests cover launching, rejecting bad launches, cancelling and listing tasks
 * per owner.
 */
package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import selveria.cfmu.chmi.controller.ControllerStub;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskControllerTest {

    private final TaskController tasks = TaskController.getInstance();
    /* What the owner and the TaskStatusListeners hear, in order */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    /**
     * Ids of finished tasks, filled by the listener so a test can wait for completion with a
     * timeout.
     */
    private final BlockingQueue<Long> finished = new LinkedBlockingQueue<Long>();
    private final ControllerStub owner = controller();

    /**
     * Builds an owner as a proxy whose hashCode and equals are identity based, so two proxies are
     * never equal and per-owner lists can tell them apart. taskStatusChanged records its second
     * and third arguments, the status and the message; any other call returns null.
     */
    private ControllerStub controller() {
        return (ControllerStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ControllerStub.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "taskStatusChanged":
                            heard.add("owner " + args[1] + " " + args[2]);
                            return null;
                        default:
                            return null;
                    }
                });
    }

    /** Runs until released; the action may throw or set a status. */
    private static class Task extends AbstractTask<ControllerStub> {
        /**
         * Counted down by the test or by attemptCancel to let doExecute return.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final boolean agreesToCancel;
        final boolean forgettable;
        /**
         * Written on the task thread and read by the test thread, hence volatile.
         */
        volatile String threadName;
        /**
         * Set by the test before release; doExecute then throws it so the task ends in error.
         */
        volatile Throwable failure;

        Task(String name, boolean agreesToCancel, boolean forgettable) {
            super(new UsageContext("test"), name);
            this.agreesToCancel = agreesToCancel;
            this.forgettable = forgettable;
        }

        @Override
        protected void doExecute() throws Throwable {
            threadName = Thread.currentThread().getName();
            // The wait is bounded at ten seconds, so a task never released still returns instead
            // of holding its thread.
            release.await(10, TimeUnit.SECONDS);
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        protected boolean attemptCancel() {
            release.countDown();
            return agreesToCancel;
        }

        @Override
        public boolean canBeForgotten() {
            return forgettable;
        }
    }

    /**
     * Fails unless the listener reports this id as finished within ten seconds.
     */
    private void await(long id) throws InterruptedException {
        assertEquals(Long.valueOf(id), finished.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void runsOnItsOwnThreadAndTellsOwnerThenListeners() throws Exception {
        tasks.addTaskStatusListener(new TaskStatusListener() {
            @Override
            public void taskStarted(long taskId, String taskName) {
                heard.add("started " + taskName);
            }

            @Override
            public void taskFinished(long taskId) {
                heard.add("finished");
                finished.add(taskId);
            }
        });
        Task task = new Task("runner", false, false);
        // Launching returns a positive id; launching the same task object again while it runs must
        // throw IllegalStateException.
        long id = tasks.launch(task, owner);
        assertTrue(id > 0);
        try {
            tasks.launch(task, owner);
            fail();
        } catch (IllegalStateException again) {
        }
        // The failure is set before the release so doExecute sees it; its message becomes the
        // message of the FINISHED_ERROR status.
        task.failure = new IllegalArgumentException("broken");
        task.release.countDown();
        await(id);
        // The task ran on a thread named after the task.
        assertEquals("runner", task.threadName);
        // For both start and finish, the owner hears the status before the listener does.
        assertEquals(Arrays.asList("owner RUNNING null", "started runner", "owner FINISHED_ERROR broken", "finished"),
                heard);

        try {
            // A null task and a null owner are both rejected with NullPointerException.
            tasks.launch(null, owner);
            fail();
        } catch (NullPointerException nullTask) {
        }
        try {
            tasks.launch(new Task("no owner", false, false), null);
            fail();
        } catch (NullPointerException nullOwner) {
        }
    }

    @Test
    public void cancelsOnlyWhenTheTaskAgrees() throws Exception {
        Task refusing = new Task("refusing", false, false);
        long refusingId = tasks.launch(refusing, owner);
        // Cancel is tried only once the task is running, polling every ten milliseconds.
        while (tasks.getStatus(refusingId) != TaskStatus.RUNNING) {
            Thread.sleep(10);
        }
        // The refusing task says no, so cancel returns false; attemptCancel already released its
        // latch, and counting down again has no effect.
        assertFalse(tasks.cancel(refusingId));
        refusing.release.countDown();

        Task agreeing = new Task("agreeing", true, false);
        long agreeingId = tasks.launch(agreeing, owner);
        while (tasks.getStatus(agreeingId) != TaskStatus.RUNNING) {
            Thread.sleep(10);
        }
        // An agreeing task is cancelled at once: cancel returns true, the controller no longer
        // knows the id, the owner heard CANCELLED, and cancelling that unknown id again still
        // returns true.
        assertTrue(tasks.cancel(agreeingId));
        assertNull(tasks.getStatus(agreeingId));
        assertTrue(heard.contains("owner CANCELLED null"));
        assertTrue(tasks.cancel(agreeingId));
    }

    @Test
    public void listsTheTasksInProgress() throws Exception {
        ControllerStub other = controller();
        Task kept = new Task("kept", false, false);
        Task forgettable = new Task("forgettable", false, true);
        Task elsewhere = new Task("elsewhere", false, false);
        tasks.launch(kept, owner);
        tasks.launch(forgettable, owner);
        tasks.launch(elsewhere, other);
        assertTrue(tasks.getTasksInProgress().containsAll(Arrays.asList(kept, forgettable, elsewhere)));
        // Per-owner lists keep launch order and leave out other owners' tasks; the not-forgettable
        // list also drops tasks whose canBeForgotten is true.
        assertEquals(Arrays.asList(kept, forgettable), tasks.getTasksInProgress(owner));
        assertEquals(Arrays.asList(kept), tasks.getNotForgettableTasksInProgress(owner));

        long id = kept.getId();
        kept.release.countDown();
        // The kept task's status turns null once it ends, and only then is it gone from the
        // owner's list.
        while (tasks.getStatus(id) != null) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(forgettable), tasks.getTasksInProgress(owner));
        // The remaining tasks are released so their threads do not wait out the ten second
        // timeout.
        forgettable.release.countDown();
        elsewhere.release.countDown();
    }
}
