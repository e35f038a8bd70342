/*
 * Subclasses the shared reply body without adding anything and passes the message straight to the
 * parent constructor.
 */
package renretia.editor.service.rest;

/**
 * The editor's name for the reply body {@link renretia.service.rest.WebServiceMessage}: a message
 * for the client, e.g. why a request failed.
 */
public class WebServiceMessage extends renretia.service.rest.WebServiceMessage {

    public WebServiceMessage(String message) {
        super(message);
    }
}
