package renretia.activity.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds or starts the activity session of a caller, so the signals of one visit can be told apart
 * from those of another.
 */
public interface SessionService {

    /**
     * @param id the caller's id, under which a new session is kept
     * @return the caller's current session
     */
    Session get(HttpServletRequest request, HttpServletResponse response, String id);
}
