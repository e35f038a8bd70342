/*
 * Path and title are fields, not attributes, so they are not part of the map copied from the
 * context.
 */
package renretia.event;

import java.util.Map;

/**
 * Posted when a page of the application is requested. The event's attributes are those of the
 * request's context.
 */
public class RequestEvent extends Event {

    private final String path;

    private final String pageTitle;

    public RequestEvent(Map<String, Object> context, String path, String pageTitle) {
        // A null context is allowed and leaves the attributes empty.
        super(context);
        this.path = path;
        this.pageTitle = pageTitle;
    }

    public String getPath() {
        return path;
    }

    public String getPageTitle() {
        return pageTitle;
    }
}
