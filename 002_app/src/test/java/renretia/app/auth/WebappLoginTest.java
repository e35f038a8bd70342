/*
 * Builds its own Guice injector from four modules, with security switched to Spring through
 * settings added to the shared configuration in memory, and serves it through GuiceFilter on an
 * embedded Jetty server on the loopback address. start must post the reload event after
 * injectorReady so that the Fusion authenticator takes up the session host; stop reloads the
 * configuration to drop the added settings. The tests share the server, the cookie-less client and
 * the injector's FusionSessionStore, and each one logs in afresh. idle() backdates the stored
 * admin session so that the next request treats it as timed out.
 */
package renretia.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.InitializerModule;
import renretia.RenreTiaApplication;
import renretia.RenreTiaModule;
import renretia.Start;
import renretia.conf.event.FigReloadedEvent;
import renretia.event.InjectorReady;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.http.HttpModule;
import renretia.security.SecurityModule;
import renretia.security.fusion.FusionSessionModule;
import renretia.util.FigUtils;

/**
 * Signing in through Spring Security against the Fusion stand-in (system property fusion.url,
 * default http://127.0.0.1:8764, user admin:password123), the Fusion session idle timeout, and the
 * web-app session kept under the lw.waid cookie. Security is turned on (security.type spring) in
 * this test's own injector, on a synchronous event bus.
 */
public class WebappLoginTest {

    /**
     * The current-user service: 401 without a signed-in session, 200 with one.
     */
    private static final String USER_URL = "/renretia/api/core/services/security/user";
    /**
     * A header name and its value, passed as a name, value pair to call, as a proxy serving the
     * app under /webapps/app would send them.
     */
    private static final String[] FUSION_PROXY = {"X-Forwarded-Prefix", "/webapps/app"};

    private static Server server;
    private static final HttpClient client = HttpClient.newHttpClient();
    private static Injector injector;

    /** The module loader over the modules of this test, with a synchronous event bus. */
    static class SecurityStart extends Start {
        SecurityStart() {
            // A plain Guava EventBus delivers on the posting thread, so handlers have run by the
            // time post returns, which start relies on.
            setEventBus(new EventBus());
        }

        @Override
        protected List<RenreTiaModule> loadModules() {
            // Only these four modules are loaded into the test's injector.
            return Arrays.asList(new FusionSessionModule(), new SecurityModule(), new HttpModule(), new WebappSessionModule());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        // Built in memory and added to the shared configuration; the reload in stop drops them
        // again.
        Config security = new Config("security");
        security.set("type", "spring");
        security.set("webservice-enabled", "true");
        Config fusion = new Config("fusion");
        // Same property and default as AppWebServicesTest, so both reach one Fusion server.
        fusion.set("session-host", System.getProperty("fusion.url", "http://127.0.0.1:8764"));
        security.extend_with(fusion);
        fig.add(security);

        SecurityStart start = new SecurityStart();
        // The injector is set on the application singleton before injectorReady is called, keeping
        // the order injector, singleton, then ready event.
        injector = Guice.createInjector(new InitializerModule(start, null));
        RenreTiaApplication.getInstance().setInjector(injector);
        start.injectorReady(new InjectorReady());
        // The Fusion authenticator keeps its settings statically: hand it this configuration.
        injector.getInstance(EventBus.class).post(new FigReloadedEvent(fig));

        // Port 0 on the loopback address; call builds its URLs from the same address and the bound
        // port.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // SESSIONS gives the context an HTTP session handler, which supplies the JSESSIONID the
        // tests pass back.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // GuiceFilter sends every request to the servlets and filters that the loaded modules
        // bound.
        context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Reloading rebuilds the configuration from its sources, dropping the security settings
        // added in start.
        Fig.getInstance(FigUtils.getApplicationLoader()).reload();
    }

    @Test
    public void signingInOpensAFusionSessionAndMakesTheCurrentUser() throws Exception {
        FusionSessionStore sessions = injector.getInstance(FusionSessionStore.class);
        // Removes any session an earlier test left, so the 401 and null checks start clean.
        sessions.remove("admin");
        assertEquals("web services need a user", 401, call("GET", USER_URL, null).statusCode());

        // A failed form login redirects to the login page with error, and no Fusion session is
        // stored for the user.
        String refused = call("POST", "/login", "username=admin&password=wrong").headers().firstValue("Location").orElse(null);
        assertTrue(refused, refused.endsWith("/login?error"));
        assertNull(sessions.get("admin"));

        HttpResponse<String> login = call("POST", "/login", "username=admin&password=password123");
        assertEquals(302, login.statusCode());
        // A successful login stores the session Fusion returned, whose cookie is named id.
        assertEquals("id", sessions.get("admin").getCookie().getName());

        // The client keeps no cookies, so the sign-in travels only in the JSESSIONID copied from
        // the login response.
        HttpResponse<String> user = call("GET", USER_URL, null, "Cookie", cookie(login, "JSESSIONID"));
        assertEquals(200, user.statusCode());
        assertTrue(user.body(), user.body().contains("\"id\":\"admin\""));
    }

    @Test
    public void anIdleSessionIsLoggedOut() throws Exception {
        String cookie = cookie(call("POST", "/login", "username=admin&password=password123"), "JSESSIONID");
        assertEquals(200, call("GET", USER_URL, null, "Cookie", cookie).statusCode());

        // Backdates the stored session by 11 minutes.
        idle();

        // The first request after the idle time is refused with 403 and ends the Fusion session,
        // which leaves the store empty for admin.
        assertEquals(403, call("GET", USER_URL, null, "Cookie", cookie).statusCode());
        assertNull(injector.getInstance(FusionSessionStore.class).get("admin"));
        // The same cookie now gets 401, as a request with no user does.
        assertEquals("the HTTP session is gone", 401, call("GET", USER_URL, null, "Cookie", cookie).statusCode());
    }

    @Test
    public void throughFusionsProxyTheWebappCookieCarriesTheSession() throws Exception {
        // With the forwarded prefix header set, the login also sets the web-app session cookie.
        HttpResponse<String> login = call("POST", "/login", "username=admin&password=password123", FUSION_PROXY);
        String webappCookie = cookie(login, WebappConstants.WEB_APP_SESSION_COOKIE_NAME);
        FusionSession session = injector.getInstance(FusionSessionStore.class).get("admin");
        // The web-app cookie's value is the Fusion session cookie's value.
        assertEquals(WebappConstants.WEB_APP_SESSION_COOKIE_NAME + "=" + session.getCookie().getValue(), webappCookie);
        List<String> cookies = login.headers().allValues("Set-Cookie");
        // The cookie's Path contains /webapps, the leading part of the forwarded prefix.
        assertTrue(cookies.toString(), cookies.stream().anyMatch(c -> c.startsWith(webappCookie + ";") && c.contains("Path=/webapps")));

        // Only the web-app cookie is sent, with no JSESSIONID, so the session must be found
        // through it.
        String[] proxied = {FUSION_PROXY[0], FUSION_PROXY[1], "Cookie", webappCookie};
        assertEquals(200, call("GET", USER_URL, null, proxied).statusCode());

        idle();
        assertEquals(403, call("GET", USER_URL, null, proxied).statusCode());

        // After the 403 logout, the same web-app cookie no longer finds a session.
        assertEquals("the logout removed the web-app session", 401, call("GET", USER_URL, null, proxied).statusCode());
    }

    private static void idle() {
        // Sets the last request 11 minutes back from now; it throws NullPointerException when
        // admin has no stored session, so it must follow a login.
        injector.getInstance(FusionSessionStore.class).get("admin")
                .setLastRequestTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11));
    }

    private static HttpResponse<String> call(String method, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path));
        // The guard skips the call when no headers are given, because HttpRequest.Builder.headers
        // rejects an empty array as well as an odd count.
        if (headers.length > 0) {
            request.headers(headers);
        }
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // A null form sends no body and no form content type.
        request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        // The default client follows no redirects, so a login's 302 and its Location header come
        // back as they are.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The name=value part of the cookie set with this name. */
    private static String cookie(HttpResponse<String> response, String name) {
        List<String> cookies = response.headers().allValues("Set-Cookie");
        // Takes the first Set-Cookie that starts with name= and cuts it at the first semicolon,
        // e.g. "JSESSIONID=abc; Path=/" gives "JSESSIONID=abc"; when none matches, the test fails
        // with every cookie listed.
        return cookies.stream().filter(c -> c.startsWith(name + "=")).map(c -> c.split(";")[0]).findFirst()
                .orElseThrow(() -> new AssertionError("no cookie " + name + " in " + cookies));
    }
}
