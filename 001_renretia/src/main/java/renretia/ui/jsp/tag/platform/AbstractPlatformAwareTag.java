/*
 * Base for tags that may search a platform themselves. The page sets a Platform, and search runs a
 * query on it or returns null when none was set, so subclasses must allow for a null response.
 */
package renretia.ui.jsp.tag.platform;

import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.ui.jsp.tag.AbstractTag;

/**
 * Base of the tags that may run searches of their own on a platform they are given.
 */
public abstract class AbstractPlatformAwareTag extends AbstractTag {

    private Platform platform;

    protected AbstractPlatformAwareTag(String defaultCssClass, Class context) {
        super(defaultCssClass, context);
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * @return the platform's response to the query, or null when no platform was given
     */
    protected Response search(Query query) {
        return platform != null ? platform.search(query) : null;
    }
}
