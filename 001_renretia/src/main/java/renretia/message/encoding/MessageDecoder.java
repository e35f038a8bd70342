/*
 * Turns encoded text back into a message; decoding failures propagate to the caller as exceptions.
 */
package renretia.message.encoding;

/**
 * Reads a message back from its encoded form.
 *
 * @param <T> the type of message read
 */
public interface MessageDecoder<T> {

    T decode(String data) throws Exception;
}
