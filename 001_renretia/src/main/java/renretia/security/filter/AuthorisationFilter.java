/*
 * Contract for filters that check a request's authenticated user: init and destroy wrap a filter
 * call made for each request, and a false answer refuses the request.
 */
package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks or enriches the user of a request once it is authenticated. Run in binding order by
 * SecurityFilterExecutionModule; the first filter that returns false ends the request with a 403.
 */
public interface AuthorisationFilter {

    void init();

    /**
     * @return true to let the request go on
     */
    boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

    void destroy();
}
