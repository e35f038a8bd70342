/*
 * Builds a RenretiaContext from what is already known about the request. It first copies the
 * session, user agent and referrer attributes that earlier filters set on the request. It then
 * falls back to the session cookie for the session id alone.
 */
package renretia.http.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.http.CookieUtils;
import renretia.http.model.RenretiaContext;

/**
 * Builds the context of a request: what the activity filters left on the request (the activity
 * session id, the user agent and the page the caller comes from), else the activity session id
 * from the session cookie, when the request carries one.
 */
public class RenretiaContextProvider {

    public static final String SESSION = "session";

    public static final String USER_AGENT = "user_agent";

    public static final String REFERRER = "referrer";

    public static final String SESSION_COOKIE = "tk.session";

    private static final String[] ACTIVITY_ATTRIBUTES = {SESSION, USER_AGENT, REFERRER};

    public RenretiaContext getContext(HttpServletRequest request, HttpServletResponse response) {
        RenretiaContext context = new RenretiaContext();
        // An attribute that is absent, or null, leaves no key behind, rather than a key with a
        // null value.
        for (String name : ACTIVITY_ATTRIBUTES) {
            if (request.getAttribute(name) != null) {
                context.put(name, request.getAttribute(name));
            }
        }
        // The cookie is used only when no session attribute was copied and its value is not empty.
        // An attribute set by a filter therefore always wins over the cookie.
        String session = CookieUtils.getCookie(SESSION_COOKIE, request);
        if (!context.containsKey(SESSION) && session != null && !session.isEmpty()) {
            context.put(SESSION, session);
        }
        return context;
    }
}
