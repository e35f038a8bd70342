/*
 * A checked exception, so every call to start, stop or delete must handle it or declare it.
 */
package renretia.task;

/**
 * A task failed to run, stop or be deleted.
 */
public class TaskException extends Exception {

    public TaskException(String message) {
        super(message);
    }
}
