package renretia.task;

/**
 * Runs tasks in the background and keeps track of them by their id.
 */
public interface TaskExecutorService {

    /**
     * Starts the task and returns its id.
     */
    String start(Task task);

    /**
     * Starts the task, which hands its outcome to the callback, and returns its id.
     */
    String start(Task task, Callback<?> callback);

    /**
     * Stops the task with the given id.
     */
    void stop(String taskId);

    /**
     * Stops and deletes the task with the given id.
     */
    void delete(String taskId);

    /**
     * The status of the task with the given id.
     */
    Task.Status status(String taskId);

    /**
     * Stops running tasks.
     */
    void shutdown();
}
