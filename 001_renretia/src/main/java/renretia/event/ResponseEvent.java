/*
 * Copies the context's attributes into the event map, then adds the user, so a user given here
 * replaces one the context already held under that key; response and query stay fields.
 */
package renretia.event;

import renretia.http.model.RenretiaContext;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.auth.User;

/**
 * Posted once a search has been answered. The event's attributes are those of the request's
 * context plus the "user" who searched; the response and the query as it was asked, before the
 * platform changed it, are kept apart from the attributes.
 */
public class ResponseEvent extends Event {

    private final Response response;

    private final Query query;

    public ResponseEvent(RenretiaContext context, Response response, User user, Query originalQuery) {
        // The context is passed as the attribute map, so the event copies its entries rather than
        // keeping the context.
        super(context);
        // A null user leaves any user attribute the context already had.
        if (user != null) {
            put(RenretiaContext.USER, user);
        }
        this.response = response;
        this.query = originalQuery;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * @return the query as it was asked
     */
    public Query getQuery() {
        return query;
    }
}
