/*
 * Carries a call's outcome: an unchanging status and content, plus a cookie map that can be filled
 * after construction.
 */
package renretia.ui.jsp.util.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of a RestfulWebServiceClient call: its status, its content (the parsed tree or the
 * text on success, the status line or "" on error) and the cookies the client held afterwards.
 */
public class RestfulResponse {

    public enum Status {
        SUCCESS, ERROR
    }

    private final Status status;
    /**
     * Typed as Object, so callers check the status before casting the content to the tree or the
     * text.
     */
    private final Object content;
    /**
     * The map keeps insertion order. Adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    public RestfulResponse(final Status status, final Object content) {
        this.status = status;
        this.content = content;
    }

    public Status getStatus() {
        return status;
    }

    public Object getContent() {
        return content;
    }

    public void addCookie(final String name, final String value) {
        cookies.put(name, value);
    }
}
