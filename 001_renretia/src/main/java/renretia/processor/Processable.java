/*
 * Gives read and write access to a payload of any type, held as Object.
 */
package renretia.processor;

/**
 * Holds the payload that nested processors run on.
 */
public interface Processable {

    Object getPayload();

    void setPayload(Object payload);

}
