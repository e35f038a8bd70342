/*
 * Drives SecurityModule through its own GuiceFilter chain for each security.type, with servlet
 * objects built from maps of method answers. injector() configures the given modules followed by
 * SecurityModule from one "security" config. request() sends a GET through the filter and records
 * whether the request got through and which user the application saw. The response map and the
 * passed and user fields live across requests within a test, so each check resets what it reads.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;

import renretia.AbstractRenreTiaModule;
import renretia.activity.ActivityTrackerModule;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.User;
import renretia.security.fusion.FusionSessionModule;

/**
 * security.type through the module's own filter chain, as Guice servlet runs it.
 */
public class SecurityModuleTest {

    /**
     * Answers for the response proxy. sendError and addCookie store their arguments here, so a
     * status or cookie from an earlier request stays until it is removed.
     */
    private final Map<String, Object> response = new HashMap<String, Object>();

    /**
     * Set only by the chain at the end of the filters, that is, when every filter passed the
     * request on.
     */
    private boolean passed;

    /** The request's user, as the application behind the filters sees it. */
    private User user;

    @After
    public void forgetTheUser() {
        SecurityContext.setUser(null);
    }

    @Test
    public void withoutATypeSecurityIsOffAndEveryRequestPasses() throws Exception {
        // A "security" config with no type set.
        Injector injector = injector(new Config("security"));

        request(injector, null);

        assertTrue(passed);
        assertNull(user);
    }

    @Test
    public void genericTakesTheUserFromTheRemoteUser() throws Exception {
        Config security = new Config("security");
        security.set("type", "generic");
        Injector injector = injector(security);

        // The Java literal is a domain, a single backslash and an id. The generic type splits the
        // remote user at the backslash into the domain and the id.
        request(injector, "CORP\\jdoe");

        assertTrue(passed);
        assertEquals("jdoe", user.getId());
        assertEquals("CORP", user.getDomain());

        // Without a remote user the request stops with a 401.
        passed = false;
        request(injector, null);

        assertFalse(passed);
        assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.get("sendError"));
        // Outside any request, the provider reports no user after the rejected one.
        assertNull(injector.getInstance(SecurityProvider.class).getUser());
    }

    @Test
    public void genericLetsARemoteUserThroughTheFusionSessionModule() throws Exception {
        Config security = new Config("security");
        security.set("type", "generic");
        // The session module is listed before SecurityModule, matching the order the module loader
        // gives by priority.
        Injector injector = injector(security, new FusionSessionModule());

        request(injector, "alice");

        assertTrue(passed);
        assertNull(response.get("sendError"));
    }

    @Test
    public void twoUsersInTurnKeepTheirOwnActivitySession() throws Exception {
        Config security = new Config("security");
        security.set("type", "generic");
        Injector injector = injector(security, new ActivityTrackerModule());

        // Each user's requests come from an HTTP session named after that user. So the same user
        // should get the same tk.session cookie back, even with the other user's requests in
        // between.
        String alice = activitySession(injector, "alice");
        assertEquals(alice, activitySession(injector, "alice"));
        String bob = activitySession(injector, "bob");
        assertNotEquals(alice, bob);
        assertEquals(bob, activitySession(injector, "bob"));
        assertEquals(alice, activitySession(injector, "alice"));
    }

    /**
     * The given modules, then the security module (the order the module loader gives them by
     * priority), all configured with this security config.
     */
    private static Injector injector(Config security, AbstractRenreTiaModule... before) {
        // Every module gets its own EventBus and is configured from the same Fig before the
        // injector is built. Fig itself is bound as an instance so the modules can inject it.
        Fig fig = Fig.with(security);
        List<AbstractRenreTiaModule> modules = new ArrayList<AbstractRenreTiaModule>(Arrays.asList(before));
        modules.add(new SecurityModule());
        for (AbstractRenreTiaModule module : modules) {
            module.setEventBus(new EventBus());
            fig.configure(module);
        }
        List<Module> all = new ArrayList<Module>(modules);
        all.add(binder -> binder.bind(Fig.class).toInstance(fig));
        return Guice.createInjector(all);
    }

    /**
     * The activity session (tk.session cookie) handed to a request of this user, from a browser
     * that holds the user's own HTTP session.
     */
    private String activitySession(Injector injector, String remoteUser) throws Exception {
        // Clears the previous request's result and cookie so that only what this request records
        // is read.
        passed = false;
        response.remove("addCookie");
        request(injector, remoteUser);
        assertTrue(passed);
        return ((Cookie) response.get("addCookie")).getValue();
    }

    private void request(Injector injector, String remoteUser) throws Exception {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("getRemoteUser", remoteUser);
        request.put("getRequestURI", "/renretia/page");
        request.put("getServletPath", "/renretia/page");
        request.put("getContextPath", "");
        request.put("getMethod", "GET");
        // The HTTP session id is derived from the remote user, so a request with no user gets the
        // session "session-of-null".
        request.put("getSession", servlet(HttpSession.class, Collections.<String, Object>singletonMap("getId", "session-of-" + remoteUser)));
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("getServletContext", servlet(ServletContext.class, new HashMap<String, Object>()));

        GuiceFilter filter = injector.getInstance(GuiceFilter.class);
        // A new filter life cycle for every request: init, doFilter and destroy, with destroy in a
        // finally block so it runs even when doFilter throws.
        filter.init(servlet(FilterConfig.class, config));
        try {
            filter.doFilter(servlet(HttpServletRequest.class, request), servlet(HttpServletResponse.class, response),
                    (req, res) -> {
                        passed = true;
                        user = injector.getInstance(SecurityProvider.class).getUser();
                    });
        } finally {
            filter.destroy();
        }
    }

    /**
     * A servlet object answering each call with the value under the method's name (null, false or
     * 0 by default); sendError(status) and addCookie(cookie) are recorded under their names.
     */
    @SuppressWarnings("unchecked")
    private static <T> T servlet(Class<T> type, Map<String, Object> answers) {
        // A dynamic proxy of the interface that answers every call from the map by method name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("sendError") || method.getName().equals("addCookie")) {
                // Stored before the lookup, so these calls also return their own argument, which
                // callers of the void methods ignore.
                answers.put(method.getName(), args[0]);
            }
            Object answer = answers.get(method.getName());
            // A proxy that returns null for a primitive return type makes the call throw
            // NullPointerException, so boolean and int get false and 0.
            if (answer == null && method.getReturnType() == boolean.class) {
                return false;
            }
            if (answer == null && method.getReturnType() == int.class) {
                return 0;
            }
            return answer;
        });
    }
}
