/*
 * Holds one message string, set once at construction, and is sent as the reply body of a web
 * service call.
 */
package renretia.service.rest;

/**
 * The JSON body of a web service reply that carries only a message for the client, e.g. why a
 * request failed.
 */
public class WebServiceMessage {

    private final String message;

    public WebServiceMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
