/*
 * End-to-end test of activity tracking on a WebHarness. Before all tests it writes configuration
 * files into a temporary overlay, starts the harness on a free port and hands the configuration to
 * the Fusion authenticator. It then logs in once, and every later request reuses that session
 * cookie. Each test triggers an event over HTTP, then polls the signals list of this run's
 * collection on the Fusion server until a matching signal appears. All tests share the login and
 * the collection, so a signal is picked out by its params, not by being the only one.
 */
package renretia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.activity.subscribers.AnnotationEventSubscriber;
import renretia.app.WebHarness;
import renretia.conf.event.FigReloadedEvent;
import renretia.crypto.TextEncryptor;
import renretia.fig.Fig;
import renretia.message.MessageProducer;
import renretia.model.DataObject;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.security.fusion.FusionAuthenticator;
import renretia.social.event.LinkCreated;
import renretia.social.model.Annotation;
import renretia.util.FigUtils;

/**
 * Activity tracking on the web harness: clicks, search responses and logins reach the Fusion
 * stand-in (-Dfusion.url) as signals, read back from its signals list. A configuration overlay
 * turns on the Fusion login (security.type spring), sends signals to a collection of this run,
 * names the app, tracks only logins, clicks and responses and sets the session interval to 30
 * minutes; "platforms.solr" points at -Dsolr.url.
 */
public class ActivityTrackingTest {

    /**
     * Both servers come from system properties, with local addresses as defaults.
     */
    private static final String SOLR_URL = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");
    private static final URI FUSION = URI.create(System.getProperty("fusion.url", "http://127.0.0.1:8764"));
    /**
     * A random name per run keeps signals from earlier runs out of the lists read here.
     */
    private static final String COLLECTION = "activity-" + UUID.randomUUID();

    /**
     * Static because the setup and teardown methods are static and all tests share this state.
     */
    private static File root;
    private static WebHarness harness;
    private static String login;
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("activity").toFile().getCanonicalFile();
        write("security.conf", "type: spring");
        write("security/fusion.conf", "session-host: " + FUSION);
        // Protocol, host and port are taken from the same URI the signals are read from, so
        // tracking and reading reach the same server.
        write("services/api/fusion.conf", "protocol: " + FUSION.getScheme(), "host: " + FUSION.getHost(), "port: " + FUSION.getPort());
        write("message/service/fusion.conf", "collection: " + COLLECTION);
        // The names carry uneven spaces around the commas; onlyTheTrackedEventsAreSent expects
        // exactly these three types, so each name must be read trimmed.
        write("activity/tracking/tracker.conf", "events: login, click , response");
        // 30 minutes; theSessionCookieIsSetThenReused expects Max-Age=1800, that is 30 × 60
        // seconds.
        write("activity.conf", "max-session-event-interval: 30");
        // Checked again as app_id in the login signal.
        write("renretia.conf", "app-id: activity-test");
        // The Solr base URL gets the "renretia" core appended; the searches below go through this
        // platform.
        write("platforms/solr.conf", "url: " + SOLR_URL + "/renretia");
        // Set after the files are written and before the harness starts, so the harness loads its
        // configuration with this overlay.
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + new File(root, "conf"));
        // Port 0 lets the harness pick a free port; harness.url builds addresses on it.
        harness = new WebHarness(0);

        // The Fusion authenticator keeps its settings statically, from the first injector of this
        // JVM: hand it this configuration (not through the shared event bus, which would hand it
        // to the message producers of earlier injectors too).
        Method getInstance = FusionAuthenticator.class.getDeclaredMethod("getInstance");
        // getInstance is not public, so it is reached by reflection with access turned on.
        getInstance.setAccessible(true);
        ((FusionAuthenticator) getInstance.invoke(null)).configurationChanged(new FigReloadedEvent(Fig.getInstance(FigUtils.getApplicationLoader())));

        // Form login; on success the response redirects to "/" and sets the session cookie taken
        // just below.
        HttpResponse<String> signIn = send(HttpRequest.newBuilder(URI.create(harness.url("/login")))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=password123")));
        assertEquals("/", URI.create(signIn.headers().firstValue("Location").get()).getPath());
        login = cookie(signIn, "JSESSIONID");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start failed before the harness was built.
        if (harness != null) {
            harness.stop();
        }
        // Cleared so later test classes in the same JVM do not load this overlay.
        System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
        FileUtils.deleteDirectory(root);
    }

    @Test
    public void aLoginIsASignal() throws Exception {
        // The login signal was sent during start(); it is found by its user_id.
        JsonNode signal = signal("login", params -> "admin".equals(params.path("user_id").asText()));
        assertEquals("activity-test", signal.get("params").get("app_id").asText());
        assertTrue(signal.get("timestamp").asLong() > 0);
    }

    @Test
    public void aTrackedRedirectIsAClickSignal() throws Exception {
        // Parameters starting with '_' describe the clicked result; q and f carry the search
        // state. Target URL and query are given with capitals on purpose.
        HttpResponse<String> redirect = get("/renretia/secure/services/url?url=" + encode("http://Example.org/Moby-Dick")
            + "&_pos=3&_offset=20&_id=doc-2&_label=Moby+Dick&_platform=platforms.solr&_shelf=sea&q=Whale&f=category:Adventure",
            "Cookie", login, "Referer", "http://127.0.0.1/search", "User-Agent", "activity-test-agent");
        assertEquals(302, redirect.statusCode());
        // The redirect keeps the target exactly as given, capitals included.
        assertEquals("http://Example.org/Moby-Dick", redirect.headers().firstValue("Location").get());

        // The signal's url is lowercased, unlike the Location header, so it is matched in lower
        // case; the query "Whale" likewise becomes "whale".
        JsonNode params = signal("click", p -> p.path("url").asText().equals("http://example.org/moby-dick")).get("params");
        assertEquals(3, params.get("res_pos").asLong());
        assertEquals(20, params.get("res_offset").asLong());
        assertEquals("doc-2", params.get("doc_id").asText());
        assertEquals("Moby Dick", params.get("label").asText());
        assertEquals("platforms.solr", params.get("platform").asText());
        assertEquals("sea", params.get("shelf").asText());
        assertEquals("whale", params.get("query").asText());
        // f=category:Adventure is split at the colon: the field list gets "category" and the
        // filter list "category/Adventure".
        assertEquals("[\"category\"]", params.get("filter_field").toString());
        assertEquals("[\"category/Adventure\"]", params.get("filter").toString());
        assertEquals("admin", params.get("user_id").asText());
        assertEquals("activity-test-agent", params.get("user_agent").asText());
        // user_agent and referrer are copied from the request headers sent above.
        assertEquals("http://127.0.0.1/search", params.get("referrer").asText());
        assertFalse(params.get("session").asText().isEmpty());

        // Elsewhere only from this site's pages; to this site from anywhere
        assertEquals(400, get("/renretia/secure/services/url?url=" + encode("http://Example.org/Moby-Dick"),
            "Cookie", login, "Referer", "http://example.net/mail").statusCode());
        assertEquals(302, get("/renretia/secure/services/url?url=" + encode("/search/?q=whale"), "Cookie", login).statusCode());
    }

    @Test
    public void aSearchIsAResponseSignal() throws Exception {
        // Expects exactly one hit for "whale", so the Solr core must hold exactly one matching
        // document.
        assertEquals(200, get("/renretia/api/core/services/platform/search/platforms.solr?q=Whale", "Cookie", login).statusCode());

        JsonNode params = signal("response", p -> p.path("query").asText().equals("whale")).get("params");
        assertEquals(1, params.get("hits").asLong());
        assertEquals(1, params.get("page").asLong());
        assertTrue(params.has("time"));
        assertEquals("admin", params.get("user_id").asText());
        // No f parameter was sent, so the filter list is an empty JSON array rather than missing.
        assertEquals("[]", params.get("filter").toString());
    }

    @Test
    public void theSessionCookieIsSetThenReused() throws Exception {
        // No tk.session cookie is sent yet, so the server must create a session and set the
        // cookie.
        HttpResponse<String> first = get("/renretia/services/activity/click?url=/pages/one&pos=1", "Cookie", login);
        assertEquals(200, first.statusCode());
        // cookie returns "tk.session=<id>", which is why the signal's session is compared with
        // that prefix added.
        String session = cookie(first, "tk.session");
        assertTrue(first.headers().allValues("Set-Cookie").toString(), first.headers().allValues("Set-Cookie").stream()
            .anyMatch(c -> c.startsWith(session + ";") && c.contains("Path=/") && c.contains("Max-Age=1800")));
        JsonNode params = signal("click", p -> p.path("url").asText().equals("/pages/one")).get("params");
        assertEquals(1, params.get("res_pos").asLong());
        assertEquals(session, "tk.session=" + params.get("session").asText());

        // Sending the cookie back must bring no new tk.session cookie, and the second signal must
        // carry the same session.
        HttpResponse<String> second = get("/renretia/services/activity/click?url=/pages/two", "Cookie", login + "; " + session);
        assertFalse(second.headers().allValues("Set-Cookie").toString().contains("tk.session"));
        assertEquals(session, "tk.session=" + signal("click", p -> p.path("url").asText().equals("/pages/two")).get("params").get("session").asText());
    }

    @Test
    public void aLinkIsAnAnnotationSignalOfTypeLink() {
        // Annotations are not tracked here: the signal is kept, not sent
        Injector injector = RenreTiaApplication.getInstance().getInjector();
        List<DataObject> sent = new ArrayList<>();
        Annotation link = new Annotation();
        link.setTarget("/pages/one");
        new AnnotationEventSubscriber(injector.getInstance(TextEncryptor.class), (MessageProducer<DataObject>) sent::add,
            injector.getInstance(ProcessorService.class), injector.getInstance(ConfiguredSequenceProvider.class))
            .annotation(new LinkCreated(null, link));
        assertEquals("annotation", sent.get(0).get("type"));
        assertEquals("link", sent.get(0).get("annotation_type"));
    }

    @Test
    public void onlyTheTrackedEventsAreSent() throws Exception {
        // Page views and result pages reported by the page are request events, not tracked here.
        assertEquals(204, post("/renretia/api/core/services/activity/request?path=/search&page_title=Search").statusCode());
        assertEquals(204, post("/renretia/api/core/services/activity/query?path=/search&page_title=Search&q=kraken").statusCode());
        // A click without a url is refused with 400.
        assertEquals(400, post("/renretia/api/core/services/activity/click?pos=1").statusCode());
        assertEquals(204, post("/renretia/api/core/services/activity/click?url=http://example.org/kraken&pos=2&q=kraken").statusCode());

        JsonNode params = signal("click", p -> p.path("url").asText().equals("http://example.org/kraken")).get("params");
        assertEquals("kraken", params.get("query").asText());
        assertEquals("admin", params.get("user_id").asText());
        // Every signal in the collection, from any test run so far, must be one of the three
        // tracked types.
        for (JsonNode signal : signals()) {
            assertTrue(signal.toString(), Arrays.asList("login", "click", "response").contains(signal.get("type").asText()));
        }
    }

    /** Waits for the signal of the type whose params match. */
    private static JsonNode signal(String type, Predicate<JsonNode> params) throws Exception {
        // Up to 100 rounds 100 ms apart, about ten seconds, before failing with the whole list in
        // the message.
        for (int i = 0; i < 100; i++) {
            for (JsonNode signal : signals()) {
                if (type.equals(signal.get("type").asText()) && params.test(signal.get("params"))) {
                    return signal;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " signal as expected in " + signals());
    }

    private static JsonNode signals() throws Exception {
        // Reads the collection's full signal list as JSON; any status other than 200 fails the
        // calling test.
        HttpResponse<String> response = send(HttpRequest.newBuilder(FUSION.resolve("/api/apollo/signals/" + COLLECTION)));
        assertEquals(200, response.statusCode());
        return mapper.readTree(response.body());
    }

    private static String cookie(HttpResponse<String> response, String name) {
        List<String> cookies = response.headers().allValues("Set-Cookie");
        // Keeps only the name=value part before the first ';', dropping attributes such as Path; a
        // missing cookie fails the test.
        return cookies.stream().filter(c -> c.startsWith(name + "=")).map(c -> c.split(";")[0]).findFirst()
            .orElseThrow(() -> new AssertionError("no cookie " + name + " in " + cookies));
    }

    private static HttpResponse<String> get(String path, String... headers) throws Exception {
        // Headers are passed as alternating name and value pairs.
        return send(HttpRequest.newBuilder(URI.create(harness.url(path))).headers(headers));
    }

    private static HttpResponse<String> post(String path) throws Exception {
        // Every post carries the login cookie and an empty body.
        return send(HttpRequest.newBuilder(URI.create(harness.url(path))).header("Cookie", login).POST(HttpRequest.BodyPublishers.noBody()));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String encode(String value) {
        // Form encoding in UTF-8, so spaces become '+' and ':' and '/' are escaped.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void write(String path, String... lines) throws Exception {
        // Files go under conf/ of the temporary root, the directory the overlay property points
        // at; commons-io creates missing parent directories.
        FileUtils.writeLines(new File(root, "conf/" + path), StandardCharsets.UTF_8.name(), Arrays.asList(lines));
    }
}
