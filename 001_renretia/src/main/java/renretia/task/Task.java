/*
 * Sets out the contract between a task and the executor. The executor owns the status and the
 * start and finish times through the setters. The task does the work in start and handles stop and
 * delete.
 */
package renretia.task;

import java.time.Instant;

/**
 * A piece of work run by a {@link TaskExecutorService}, which sets its status and when it started
 * and finished.
 */
public interface Task {

    /**
     * STOPPED is kept apart from ERROR, so a task ended on request is not reported as a failure.
     */
    enum Status {
        RUNNING,
        COMPLETE,
        ERROR,
        STOPPED
    }

    String getId();

    Status getStatus();

    void setStatus(Status status);

    void setStarted(Instant started);

    void setFinished(Instant finished);

    /**
     * Does the work. A task that is stopped is interrupted.
     */
    void start() throws TaskException;

    /**
     * Does the work and hands its outcome to the callback.
     */
    void start(Callback<?> callback) throws TaskException;

    /**
     * Cleans up after the task has been interrupted.
     */
    void stop() throws TaskException;

    /**
     * Removes whatever the task keeps.
     */
    void delete() throws TaskException;
}
