package renretia.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    private static final String USER_URL = "/renretia/api/core/services/security/user";
    private static final String FUSION_PROXY = "X-Forwarded-Prefix: /webapps/app";

    private static Server server;
    private static Injector injector;

    /** The module loader over the modules of this test, with a synchronous event bus. */
    static class SecurityStart extends Start {
        SecurityStart() {
            setEventBus(new EventBus());
        }

        @Override
        protected List<RenreTiaModule> loadModules() {
            return Arrays.asList(new FusionSessionModule(), new SecurityModule(), new HttpModule(), new WebappSessionModule());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        Config security = new Config("security");
        security.set("type", "spring");
        security.set("webservice-enabled", "true");
        Config fusion = new Config("fusion");
        fusion.set("session-host", System.getProperty("fusion.url", "http://127.0.0.1:8764"));
        security.extend_with(fusion);
        fig.add(security);

        SecurityStart start = new SecurityStart();
        injector = Guice.createInjector(new InitializerModule(start, null));
        RenreTiaApplication.getInstance().setInjector(injector);
        start.injectorReady(new InjectorReady());
        // The Fusion authenticator keeps its settings statically: hand it this configuration.
        injector.getInstance(EventBus.class).post(new FigReloadedEvent(fig));

        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        Fig.getInstance(FigUtils.getApplicationLoader()).reload();
    }

    @Test
    public void signingInOpensAFusionSessionAndMakesTheCurrentUser() throws Exception {
        FusionSessionStore sessions = injector.getInstance(FusionSessionStore.class);
        sessions.remove("admin");
        assertEquals("web services need a user", 401, call("GET", USER_URL, null).status);

        Reply refused = call("POST", "/login", "username=admin&password=wrong");
        assertTrue(refused.header("Location"), refused.header("Location").endsWith("/login?error"));
        assertNull(sessions.get("admin"));

        Reply login = call("POST", "/login", "username=admin&password=password123");
        assertEquals(302, login.status);
        assertEquals("id", sessions.get("admin").getCookie().getName());

        Reply user = call("GET", USER_URL, null, "Cookie: " + login.cookie("JSESSIONID"));
        assertEquals(200, user.status);
        assertTrue(user.body, user.body.contains("\"id\":\"admin\""));
    }

    @Test
    public void anIdleSessionIsLoggedOut() throws Exception {
        Reply login = call("POST", "/login", "username=admin&password=password123");
        String cookie = "Cookie: " + login.cookie("JSESSIONID");
        assertEquals(200, call("GET", USER_URL, null, cookie).status);

        idle();

        assertEquals(403, call("GET", USER_URL, null, cookie).status);
        assertNull(injector.getInstance(FusionSessionStore.class).get("admin"));
        assertEquals("the HTTP session is gone", 401, call("GET", USER_URL, null, cookie).status);
    }

    @Test
    public void throughFusionsProxyTheWebappCookieCarriesTheSession() throws Exception {
        Reply login = call("POST", "/login", "username=admin&password=password123", FUSION_PROXY);
        String webappCookie = login.cookie(WebappConstants.WEB_APP_SESSION_COOKIE_NAME);
        FusionSession session = injector.getInstance(FusionSessionStore.class).get("admin");
        assertEquals(WebappConstants.WEB_APP_SESSION_COOKIE_NAME + "=" + session.getCookie().getValue(), webappCookie);
        assertTrue(login.cookies.toString(), login.cookies.stream().anyMatch(c -> c.startsWith(webappCookie + ";") && c.contains("Path=/webapps")));

        String cookie = "Cookie: " + webappCookie;
        assertEquals(200, call("GET", USER_URL, null, FUSION_PROXY, cookie).status);

        idle();
        assertEquals(403, call("GET", USER_URL, null, FUSION_PROXY, cookie).status);

        assertEquals("the logout removed the web-app session", 401, call("GET", USER_URL, null, FUSION_PROXY, cookie).status);
    }

    private static void idle() {
        injector.getInstance(FusionSessionStore.class).get("admin")
                .setLastRequestTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11));
    }

    private static class Reply {
        int status;
        String body;
        List<String> cookies = new ArrayList<String>();
        HttpURLConnection connection;

        String header(String name) {
            return connection.getHeaderField(name);
        }

        /** The name=value part of the cookie set with this name. */
        String cookie(String name) {
            for (String cookie : cookies) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.split(";")[0];
                }
            }
            throw new AssertionError("no cookie " + name + " in " + cookies);
        }
    }

    private static Reply call(String method, String path, String form, String... headers) throws IOException {
        URL url = new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (String header : headers) {
            String[] nameAndValue = header.split(": ", 2);
            connection.setRequestProperty(nameAndValue[0], nameAndValue[1]);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }

        Reply reply = new Reply();
        reply.connection = connection;
        reply.status = connection.getResponseCode();
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            reply.cookies.addAll(cookies);
        }
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        reply.body = body.toString("UTF-8");
        return reply;
    }
}
