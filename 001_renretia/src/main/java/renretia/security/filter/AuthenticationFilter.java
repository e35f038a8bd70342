/*
 * Contract for filters that set up a request's user: init and destroy wrap a filter call made for
 * each request, which may end that request.
 */
package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Establishes the user of a request. Run in binding order by SecurityFilterExecutionModule; a
 * filter that returns false stops the request and writes any response itself.
 */
public interface AuthenticationFilter {

    void init();

    /**
     * @return true to let the request go on
     */
    boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

    void destroy();
}
