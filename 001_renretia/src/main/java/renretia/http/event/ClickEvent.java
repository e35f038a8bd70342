/*
 * Holds the details of one followed link for listeners on the event bus. The link and the user are
 * fixed when the event is made, while the optional details are filled in later through setters.
 * The request context map goes to the Event base class.
 */
package renretia.http.event;

import java.util.Map;

import renretia.event.Event;
import renretia.model.Query;
import renretia.model.auth.User;

/**
 * Posted when a user follows a link, e.g. a search result. The event's attributes are those of
 * the request's context plus whatever the caller puts; the link and what is known about it (the
 * result's offset and position on the page, its type, id, label and platform, the query shown)
 * are kept apart from the attributes. Offset and position are -1 while unknown.
 */
public class ClickEvent extends Event {

    private final String url;

    private final User user;

    /**
     * -1 marks that the result's offset is not known; a setter replaces it once the caller knows
     * it.
     */
    private long offset = -1;

    /**
     * -1 until the position on the page is known, just like offset.
     */
    private long pos = -1;

    private String type;

    private String id;

    private String label;

    private String platform;

    private Query query;

    /**
     * The context map is handed to Event, while url and user are kept here apart from the
     * attributes.
     */
    public ClickEvent(String url, User user, Map<String, Object> context) {
        super(context);
        this.url = url;
        this.user = user;
    }

    public String getUrl() {
        return url;
    }

    public User getUser() {
        return user;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }
}
