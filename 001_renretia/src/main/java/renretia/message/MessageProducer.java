package renretia.message;

/**
 * Sends messages, such as activity signals, to a messaging service.
 *
 * @param <T> the type of message sent
 */
public interface MessageProducer<T> {

    /**
     * Sends the message. Failures are handled by the producer; nothing is thrown to the caller.
     */
    void send(T msg);
}
