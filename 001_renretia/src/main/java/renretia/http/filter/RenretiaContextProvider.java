package renretia.http.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.http.CookieUtils;
import renretia.http.model.RenretiaContext;

/**
 * Builds the context of a request: the activity session id from the session cookie, when the
 * request carries one.
 */
public class RenretiaContextProvider {

    public static final String SESSION = "session";

    public static final String SESSION_COOKIE = "tk.session";

    public RenretiaContext getContext(HttpServletRequest request, HttpServletResponse response) {
        RenretiaContext context = new RenretiaContext();
        String session = CookieUtils.getCookie(SESSION_COOKIE, request);
        if (session != null && !session.isEmpty()) {
            context.put(SESSION, session);
        }
        return context;
    }
}
