/*
 * Runs AbstractTaskExecutorService through a subclass that keeps tasks in a map and a TestTask
 * whose start can block on a latch. Tests start tasks and poll for the status the service sets:
 * COMPLETE, ERROR or STOPPED. They also check that stop and delete still reach a task after it has
 * finished and after the service has shut down. The running and ended latches let a test wait
 * until the task thread has entered or left start. tearDown shuts the service down after every
 * test.
 */
package renretia.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import renretia.fig.Fig;
import renretia.fig.loader.PropertiesLoader;

public class AbstractTaskExecutorServiceTest {

    /**
     * Keeps the tasks in memory.
     */
    static class InMemoryTaskExecutorService extends AbstractTaskExecutorService {

        /**
         * Service threads store and update tasks while the test thread looks them up, so the map
         * is concurrent.
         */
        private final Map<String, Task> tasks = new ConcurrentHashMap<>();

        InMemoryTaskExecutorService(Fig fig) {
            super(fig);
        }

        @Override
        public boolean registered(String id) {
            return tasks.containsKey(id);
        }

        @Override
        public Task lookup(String id) {
            // A null id returns null before reaching the map, because ConcurrentHashMap.get
            // rejects null keys.
            return id == null ? null : tasks.get(id);
        }

        @Override
        public Task store(Task task) {
            tasks.put(task.getId(), task);
            return task;
        }
    }

    /**
     * Waits until released, fails, or finishes at once.
     */
    static class TestTask implements Task {

        private final String id;
        private final boolean fails;
        /**
         * A count of 0 lets start return at once; a count of 1 is never counted down here, so
         * start then returns only when interrupted.
         */
        private final CountDownLatch release;
        /**
         * Counted down as soon as start begins, before any failure or wait.
         */
        final CountDownLatch running = new CountDownLatch(1);
        /**
         * Counted down in the finally block, so it fires on every way out of start: return,
         * exception or interrupt.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * These fields are written on service or task threads and read by the test thread, so they
         * are volatile to keep the writes visible.
         */
        volatile boolean stopped;
        volatile boolean deleted;
        private volatile Status status;
        volatile Instant started;
        volatile Instant finished;

        TestTask(String id, boolean fails, CountDownLatch release) {
            this.id = id;
            this.fails = fails;
            this.release = release;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public void setStarted(Instant started) {
            this.started = started;
        }

        @Override
        public void setFinished(Instant finished) {
            this.finished = finished;
        }

        @Override
        public void start() throws TaskException {
            running.countDown();
            try {
                if (fails) {
                    // Thrown after running has been counted down, so the service sees a task that
                    // started and then failed.
                    throw new TaskException("failed");
                }
                release.await();
            } catch (InterruptedException e) {
                // Sets the interrupt flag again after await cleared it, then start returns
                // normally; the service must still report STOPPED.
                Thread.currentThread().interrupt();
            } finally {
                ended.countDown();
            }
        }

        @Override
        public void start(Callback<?> callback) throws TaskException {
            start();
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public void delete() {
            deleted = true;
        }
    }

    /**
     * Each test instance gets its own service, configured from the properties under conf.
     */
    private final InMemoryTaskExecutorService service = new InMemoryTaskExecutorService(Fig.getInstance(new PropertiesLoader("conf")));

    @After
    public void tearDown() {
        service.shutdown();
    }

    @Test
    public void tasksRunToCompleteOrError() throws Exception {
        TestTask done = new TestTask("done", false, new CountDownLatch(0));
        TestTask failing = new TestTask("failing", true, new CountDownLatch(0));

        // start returns the task id straight away; the task runs on another thread, which is why
        // the tests poll for status.
        assertEquals("done", service.start(done));
        assertEquals("failing", service.start(failing));

        awaitStatus(done, Task.Status.COMPLETE);
        assertNotNull(done.started);
        assertNotNull(done.finished);
        awaitStatus(failing, Task.Status.ERROR);
    }

    @Test
    public void stoppedTaskEndsStopped() throws Exception {
        TestTask task = new TestTask("long", false, new CountDownLatch(1));
        service.start(task);
        assertTrue(task.running.await(10, TimeUnit.SECONDS));
        assertEquals(Task.Status.RUNNING, service.status("long"));

        // Only an interrupt can free the thread waiting on the latch, so the ended check below
        // shows that stop both calls task.stop and interrupts the thread.
        service.stop("long");

        assertTrue(task.ended.await(10, TimeUnit.SECONDS));
        assertTrue(task.stopped);
        // The interrupted task thread must not mark the task complete.
        Thread.sleep(100);
        // The status is read after the pause, so STOPPED must survive start returning normally.
        assertEquals(Task.Status.STOPPED, service.status("long"));
    }

    @Test
    public void finishedTasksCanStillBeStoppedAndDeleted() throws Exception {
        TestTask toStop = new TestTask("to-stop", false, new CountDownLatch(0));
        TestTask toDelete = new TestTask("to-delete", false, new CountDownLatch(0));
        service.start(toStop);
        service.start(toDelete);
        awaitStatus(toStop, Task.Status.COMPLETE);
        awaitStatus(toDelete, Task.Status.COMPLETE);
        // Waits for the task threads to end.
        service.shutdown();

        // The service has shut down and the tasks are finished, but stop and delete still find
        // them through lookup and reach the task.
        service.stop("to-stop");
        service.delete("to-delete");

        assertTrue(toStop.stopped);
        assertTrue(toDelete.deleted);
    }

    private void awaitStatus(Task task, Task.Status status) throws InterruptedException {
        // Polls every 10 ms for up to 10 s; the final assert reads service.status, so a timeout
        // shows as a failed comparison instead of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != status && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(status, service.status(task.getId()));
    }
}
