/*
 * Turns a message into text; an implementation may throw any exception when it cannot encode it.
 */
package renretia.message.encoding;

/**
 * Writes a message in an encoded form; the counterpart of {@link MessageDecoder}.
 *
 * @param <T> the type of message written
 */
public interface MessageEncoder<T> {

    String encode(T msg) throws Exception;
}
