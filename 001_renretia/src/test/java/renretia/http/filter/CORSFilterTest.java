/*
 * Runs CORSFilter against request and response proxies that implement only the methods the filter
 * is expected to call. An Outcome records the headers, the status and whether the chain ran. The
 * tests configure allowed origins, methods and headers through init parameters and check preflight
 * answers, refusals and ordinary requests.
 */
package renretia.http.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class CORSFilterTest {

    /**
     * What the filter did to the response and whether it passed the request on.
     */
    static class Outcome {
        /**
         * setHeader and addHeader both write here, so a repeated header keeps only its last value.
         */
        final Map<String, String> headers = new HashMap<>();
        /**
         * Starts at 200, so a preflight that never sets a status still reads as OK.
         */
        int status = HttpServletResponse.SC_OK;
        boolean chained;
    }

    /**
     * Init parameters come only from the map, and the config returns no servlet context, so the
     * filter is initialised without one.
     */
    private static CORSFilter filter(Map<String, String> parameters) throws Exception {
        CORSFilter filter = new CORSFilter();
        filter.init(new FilterConfig() {
            public String getFilterName() {
                return "cors";
            }

            public ServletContext getServletContext() {
                return null;
            }

            public String getInitParameter(String name) {
                return parameters.get(name);
            }

            public java.util.Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(parameters.keySet());
            }
        });
        return filter;
    }

    private static Outcome run(CORSFilter filter, String method, Map<String, String> requestHeaders) throws Exception {
        Outcome outcome = new Outcome();
        // Any request method other than getMethod or getHeader throws, so the test fails if the
        // filter reads anything else. getHeader returns null for names not in the map.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CORSFilterTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getHeader":
                            return requestHeaders.get(args[0]);
                        default:
                            throw new UnsupportedOperationException(m.getName());
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(CORSFilterTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "setHeader":
                        case "addHeader":
                            outcome.headers.put((String) args[0], (String) args[1]);
                            return null;
                        case "setStatus":
                        case "sendError":
                            // setStatus and sendError both record only the code in the first
                            // argument, ignoring any message.
                            outcome.status = (Integer) args[0];
                            return null;
                        default:
                            throw new UnsupportedOperationException(m.getName());
                    }
                });
        // The chain only records that it ran, and no request reaches a servlet.
        FilterChain chain = (req, res) -> outcome.chained = true;
        filter.doFilter(request, response, chain);
        return outcome;
    }

    private static Map<String, String> headers(String... namesAndValues) {
        Map<String, String> headers = new HashMap<>();
        // Reads names and values in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    @Test
    public void preflightIsAnsweredWithTheConfiguredHeaders() throws Exception {
        // The lists are comma separated with spaces after the commas.
        CORSFilter filter = filter(headers("allowed-origins", "http://a.test, http://b.test",
                "allowed-methods", "GET, PUT", "allowed-headers", "Content-Type, X-Requested-With"));

        Outcome preflight = run(filter, "OPTIONS", headers("Origin", "http://b.test", "Access-Control-Request-Method", "PUT"));
        // An allowed preflight is answered 200 by the filter itself and not passed on.
        assertEquals(HttpServletResponse.SC_OK, preflight.status);
        assertFalse(preflight.chained);
        // The response echoes the request's Origin, b.test, rather than the whole configured list.
        assertEquals("http://b.test", preflight.headers.get("Access-Control-Allow-Origin"));
        // Methods and headers come back as the configured text, spaces included.
        assertEquals("GET, PUT", preflight.headers.get("Access-Control-Allow-Methods"));
        assertEquals("Content-Type, X-Requested-With", preflight.headers.get("Access-Control-Allow-Headers"));

        Outcome refused = run(filter, "OPTIONS", headers("Origin", "http://c.test", "Access-Control-Request-Method", "PUT"));
        // An origin not in the list gets 403, no allow-origin header and no chain.
        assertEquals(HttpServletResponse.SC_FORBIDDEN, refused.status);
        assertFalse(refused.chained);
        assertNull(refused.headers.get("Access-Control-Allow-Origin"));
    }

    @Test
    public void otherRequestsGoOnWithTheAllowedOrigin() throws Exception {
        CORSFilter filter = filter(headers("allowed-origins", "http://a.test"));

        Outcome allowed = run(filter, "GET", headers("Origin", "http://a.test"));
        assertTrue(allowed.chained);
        // A request from an allowed origin that is not a preflight is passed on with the
        // allow-origin header.
        assertEquals("http://a.test", allowed.headers.get("Access-Control-Allow-Origin"));

        Outcome other = run(filter, "GET", headers("Origin", "http://c.test"));
        assertTrue(other.chained);
        // A disallowed origin on a GET is still passed on, only without any CORS header.
        assertTrue(other.headers.isEmpty());

        // With no parameters and no Origin header, even OPTIONS is passed on untouched.
        Outcome sameOrigin = run(filter(headers()), "OPTIONS", headers());
        assertTrue(sameOrigin.chained);
        assertTrue(sameOrigin.headers.isEmpty());
    }
}
