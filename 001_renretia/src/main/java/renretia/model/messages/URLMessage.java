/*
 * Adds a url to Message that this class exposes only through getUrl.
 */
package renretia.model.messages;

/**
 * A message that links to a URL.
 */
public class URLMessage<T> extends Message<T> {

    private String url;

    public String getUrl() {
        return url;
    }
}
