/*
 * A one-method receiver that a task hands its outcome to when it is started with a callback.
 */
package renretia.task;

/**
 * Receives the outcome of a task.
 *
 * @param <T> the type of the outcome
 */
public interface Callback<T> {

    void call(T result);
}
