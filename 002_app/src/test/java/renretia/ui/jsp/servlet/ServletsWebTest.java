/*
 * Tests the servlets under /renretia/services, the RSS search service and the REST web service
 * client against a running Solr server and a small HTTP server started in the same JVM. start
 * writes overlay configurations, renders a 40x20 PNG and registers fixed and scripted handlers on
 * the local server before building the harness; stop deletes the document the migration adds, then
 * stops both servers and removes the overlay. local builds URLs to the local server, encode puts
 * them into query strings or paths, and get sends GETs to the harness. EchoServlet and request
 * drive one servlet directly from two threads to show that per-request values stay apart.
 */
package renretia.ui.jsp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.http.StatusLine;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.app.WebHarness;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.search.solr.suggestions.util.SolrSuggestionsRetriever;
import renretia.ui.jsp.io.JsonFieldParser;
import renretia.ui.jsp.io.XMLFieldParser;
import renretia.ui.jsp.service.RSSSearchService;
import renretia.ui.jsp.util.http.RestfulResponse;
import renretia.ui.jsp.util.http.RestfulWebServiceClient;
import renretia.util.FigUtils;
import renretia.util.ObjectMapperFactory;

/**
 * The servlets under /renretia/services (proxy, redirect, migration, CSV export, image resizing),
 * the RSS feed of a search and the REST client of RestfulWebserviceTag (and the tag, on a test
 * page), on the web harness against the Solr server of -Dsolr.url and a local HTTP server for the
 * documents and the image. A
 * configuration overlay points "platforms.solr" at that server, adds "platforms.writable" (the
 * empty collection renretia2, emptied again of what the migration adds), lets the proxy reach
 * example.org and 127.0.0.1 only and keeps the original images in a temporary folder.
 */
public class ServletsWebTest {

    private static final String SOLR_URL = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");
    /**
     * Served at /data.json; the proxy test compares the proxied body with it exactly, and the
     * client test reads nested and list fields out of it.
     */
    private static final String JSON = "{\"title\":\"Moby Dick\",\"author\":{\"name\":\"Melville\"},\"tags\":[\"sea\",\"whale\"]}";
    /**
     * Served at /data.xml: year is numeric, tag repeats, and author sits in a field element with a
     * name attribute.
     */
    private static final String XML = "<book><title>Moby Dick</title><year>1851</year><tag>sea</tag><tag>whale</tag>"
        + "<field name=\"author\">Melville</field></book>";
    /**
     * A reply shaped like a Solr suggester answer for the dictionary titles and the text mo, with
     * two terms.
     */
    private static final String SUGGESTIONS = "<response><lst name=\"suggest\"><lst name=\"titles\"><lst name=\"mo\">"
        + "<int name=\"numFound\">2</int><arr name=\"suggestions\">"
        + "<lst><str name=\"term\">moby dick</str><long name=\"weight\">0</long></lst>"
        + "<lst><str name=\"term\">moonstone</str><long name=\"weight\">0</long></lst>"
        + "</arr></lst></lst></lst></response>";

    private static File root;
    private static HttpServer server;
    private static WebHarness harness;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("servlets").toFile().getCanonicalFile();
        write(new File(root, "conf/platforms/solr.conf"), "url: " + SOLR_URL + "/renretia");
        write(new File(root, "conf/platforms/writable.conf"), "name: renretia.search.solr.Solr", "url: " + SOLR_URL + "/renretia2", "readOnly: false");
        write(new File(root, "conf/services/proxy.conf"), "domains: example.org, 127.0.0.1");
        // The originals of resized images go under root/images, the folder resizesImages counts.
        write(new File(root, "conf/renretia.conf"), "services.images.offline.path: " + new File(root, "images"));
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + new File(root, "conf"));

        // 40 by 20 pixels, so a resize to width 10 that keeps the ratio gives height 20 × 10 / 40
        // = 5.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // Port 0 lets the system pick a free port, which local reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/data.json", "application/json", JSON.getBytes(StandardCharsets.UTF_8));
        serve("/data.xml", "application/xml", XML.getBytes(StandardCharsets.UTF_8));
        serve("/suggest.xml", "application/xml", SUGGESTIONS.getBytes(StandardCharsets.UTF_8));
        serve("/image.png", "image/png", png.toByteArray());
        server.createContext("/hop", exchange -> {
            // Redirects to the same data on localhost, a host the proxy does not allow.
            exchange.getResponseHeaders().set("Location", local("/data.json").replace("127.0.0.1", "localhost"));
            // A length of -1 means no body is sent.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // 204 with no body, for the empty-reply cases of both the proxy and the client.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/headers", exchange -> {
            // Echoes the X-Test request header back as JSON, so a caller can see which header
            // value was sent.
            byte[] body = ("{\"test\":\"" + exchange.getRequestHeaders().getFirst("X-Test") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        harness = new WebHarness(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // Removes the document with id 2 that migratesTheResultsIntoAnotherPlatform copies
            // into renretia2.
            client.send(HttpRequest.newBuilder(URI.create(SOLR_URL + "/renretia2/update?commit=true"))
                .header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<delete><query>id:2</query></delete>")).build(),
                HttpResponse.BodyHandlers.ofString());
        } finally {
            if (harness != null) {
                harness.stop();
            }
            // The local server is stopped at once, with a delay of 0 seconds for open exchanges.
            server.stop(0);
            System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    public void proxiesAllowedDomainsOnly() throws Exception {
        HttpResponse<String> proxied = get("/renretia/services/proxy?url=" + encode(local("/data.json")));
        assertEquals(200, proxied.statusCode());
        assertEquals(JSON, proxied.body());
        assertTrue(proxied.headers().firstValue("Content-Type").get().startsWith("application/json"));

        // localhost reaches the same server but is not an allowed domain, so the proxy answers
        // 404.
        assertEquals(404, get("/renretia/services/proxy?url=" + encode(local("/data.json").replace("127.0.0.1", "localhost"))).statusCode());
        // An allowed domain's redirect to another domain is handed back, not followed
        HttpResponse<String> redirect = get("/renretia/services/proxy?url=" + encode(local("/hop")));
        // The 302 and its Location come back as the target sent them.
        assertEquals(302, redirect.statusCode());
        assertEquals(local("/data.json").replace("127.0.0.1", "localhost"), redirect.headers().firstValue("Location").get());
    }

    @Test
    public void proxiesEmptyResponsesAndClosesItsConnections() throws Exception {
        assertEquals(204, get("/renretia/services/proxy?url=" + encode(local("/empty"))).statusCode());

        // The sockets of the proxied requests (both ends are in this JVM) are closed again
        int before = openFiles();
        // 20 proxied requests: if each one left its sockets open, the count of open files would
        // rise by far more than the 10 allowed below.
        for (int i = 0; i < 20; i++) {
            assertEquals(JSON, get("/renretia/services/proxy?url=" + encode(local("/data.json"))).body());
        }
        // Waits up to 5 seconds (50 × 100 ms) for closed sockets to be released before the final
        // check.
        for (int i = 0; i < 50 && openFiles() > before + 10; i++) {
            Thread.sleep(100);
        }
        assertTrue(openFiles() + " open files, " + before + " before", openFiles() <= before + 10);
    }

    @Test
    public void redirectsToTheDecodedPath() throws Exception {
        // The target URL is the encoded last path segment; the servlet decodes it and redirects
        // there.
        HttpResponse<String> redirect = get("/renretia/services/redirect/" + encode(local("/data.json?a=1")));
        assertEquals(302, redirect.statusCode());
        assertEquals(local("/data.json?a=1"), redirect.headers().firstValue("Location").get());
        // Only to this host
        assertEquals(400, get("/renretia/services/redirect/" + encode("http://example.org/data.json")).statusCode());
    }

    @Test
    public void keepsThePathValuesAndTheRequestOfEachRequest() throws Exception {
        // One request waits in the hook while a second one runs through the same servlet
        EchoServlet servlet = new EchoServlet();
        // injectMembers and init prepare the directly built servlet before any doGet.
        injector().injectMembers(servlet);
        servlet.init();
        // The first request blocks in the hook until the second request enters it, so both are
        // inside the servlet at the same time.
        Thread first = new Thread(() -> {
            try {
                servlet.doGet(request("/renretia/services/echo/first"), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        first.start();
        // Waits until the first thread is inside the hook before sending the second request.
        assertTrue(servlet.entered.await(10, TimeUnit.SECONDS));
        servlet.doGet(request("/renretia/services/echo/second"), null);
        // Joined so that both entries in seen are written before they are checked.
        first.join(10000);
        // Each request saw its own name value and its own request, even though they overlapped.
        assertEquals("first /renretia/services/echo/first", servlet.seen.get("/renretia/services/echo/first"));
        assertEquals("second /renretia/services/echo/second", servlet.seen.get("/renretia/services/echo/second"));
        // The base path alone has no values
        servlet.doGet(request("/renretia/services/echo"), null);
        assertEquals("null /renretia/services/echo", servlet.seen.get("/renretia/services/echo"));

        // A path of more values than the servlet names has none, not those of an earlier request
        assertEquals(200, get("/renretia/services/media/export/csv/platforms.solr?q=whale&fields=id,title").statusCode());
        // With one segment too many, the path has no values, so the export answers 404 rather than
        // reusing platforms.solr from the request before.
        assertEquals(404, get("/renretia/services/media/export/csv/platforms.solr/more?q=whale&fields=id,title").statusCode());
    }

    @Test
    public void migratesTheResultsIntoAnotherPlatform() throws Exception {
        // Copies the whale results from platforms.solr into platforms.writable.
        assertEquals(200, get("/renretia/services/migrate/platforms.solr/platforms.writable/?q=whale").statusCode());

        Platform writable = injector().getInstance(ConfiguredPlatformProvider.class).get("platforms.writable");
        Query whale = new Query();
        whale.setValue("whale");
        // Searched directly through the platform object rather than through the services.
        Response response = writable.search(whale);
        assertEquals(1L, (long) response.getHits().getActual());
        assertEquals("2", response.getResults().get(0).getId());
        assertEquals("Moby Dick", response.getResults().get(0).getFields().get("title").getValue().getActual());
    }

    @Test
    public void exportsTheResultsAsCsv() throws Exception {
        // Five of the novels, three a page
        HttpResponse<String> csv = get("/renretia/services/media/export/csv/platforms.solr?q=novel&fields=id,title&rpp=3&max=5");
        // rpp=3 with max=5 fetches two pages, 3 rows and then 2; the HashSet check shows the five
        // rows are distinct, so no page was repeated.
        assertEquals(200, csv.statusCode());
        assertTrue(csv.headers().firstValue("Content-Type").get().startsWith("text/csv"));
        // Rows end in CRLF, and the first row is the header built from the fields parameter.
        List<String> rows = Arrays.asList(csv.body().split("\r\n"));
        assertEquals("id,title", rows.get(0));
        assertEquals(5, new HashSet<>(rows.subList(1, rows.size())).size());

        HttpResponse<String> offline = get("/renretia/services/media/export/offline/csv/platforms.solr?q=whale&fields=id,title");
        // The offline variant names the attachment after the platform id.
        assertEquals("id,title\r\n2,Moby Dick\r\n", offline.body());
        assertEquals("attachment; filename=\"platforms.solr.csv\"", offline.headers().firstValue("Content-Disposition").get());
        // delimiter=; replaces the comma in both the header and the rows.
        assertEquals("id;title\r\n2;Moby Dick\r\n", get("/renretia/services/media/export/offline/csv/platforms.solr?q=whale&fields=id,title&delimiter=;").body());
        // An empty delimiter means none was given
        assertEquals("id,title\r\n2,Moby Dick\r\n", get("/renretia/services/media/export/offline/csv/platforms.solr?q=whale&fields=id,title&delimiter=").body());

        // An unknown platform gives 404 here too.
        assertEquals(404, get("/renretia/services/media/export/csv/platforms.nosuch?q=novel").statusCode());
    }

    @Test
    public void resizesImages() throws Exception {
        // Width 10 on the 40x20 image; the reply carries Last-Modified for the conditional request
        // below, and cacheOriginal keeps the downloaded original under root/images.
        String path = "/renretia/services/images/resize/?width=10&useHeaders=true&cacheOriginal=true&url=" + encode(local("/image.png"));
        // Read as bytes, because the body is a PNG.
        HttpResponse<byte[]> resized = client.send(HttpRequest.newBuilder(URI.create(harness.url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, resized.statusCode());
        assertEquals("image/png", resized.headers().firstValue("Content-Type").get());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(resized.body()));
        assertEquals(10, image.getWidth());
        assertEquals(5, image.getHeight());
        // The original is kept
        assertEquals(1, new File(root, "images").list().length);

        HttpResponse<byte[]> unchanged = client.send(HttpRequest.newBuilder(URI.create(harness.url(path)))
            .header("If-Modified-Since", resized.headers().firstValue("Last-Modified").get()).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The same request with If-Modified-Since set to the earlier Last-Modified answers 304 and
        // sends no image.
        assertEquals(304, unchanged.statusCode());
    }

    @Test
    public void searchesAsRss() {
        RSSSearchService rss = injector().getInstance(RSSSearchService.class);
        // The service takes its platform, link, date field and content field from parameters set
        // before search is called.
        rss.setParameterValue("platform", "platforms.solr");
        rss.setParameterValue(RSSSearchService.LINK, "http://127.0.0.1/search");
        rss.setParameterValue(RSSSearchService.DATE_FIELD, "published");
        rss.setParameterValue(RSSSearchService.CONTENT_FIELD, "text");
        Query whale = new Query();
        whale.setValue("whale");

        SyndFeed feed = rss.search(whale);
        // The feed title holds the query value between slashes.
        assertEquals("Search/whale/", feed.getTitle());
        assertTrue(feed.getLink(), feed.getLink().startsWith("http://127.0.0.1/search?") && feed.getLink().contains("q=whale"));
        assertEquals(1, feed.getEntries().size());
        SyndEntry entry = (SyndEntry) feed.getEntries().get(0);
        assertEquals("Moby Dick", entry.getTitle());
        assertNotNull(entry.getPublishedDate());
        assertTrue(entry.getDescription().getValue().contains("white whale"));

        // With an unknown platform, search returns null rather than throwing.
        rss.setParameterValue("platform", "platforms.nosuch");
        assertNull(rss.search(whale));
    }

    @Test
    public void readsJsonAndXmlWebServices() throws Exception {
        // JsonFieldParser turns objects into maps of Field, joins nested names with dots
        // (author.name) and turns arrays into lists.
        Map<String, Object> json = (Map<String, Object>) new RestfulWebServiceClient(local("/data.json"), new JsonFieldParser(false)).get().getContent();
        assertEquals("Moby Dick", ((Field) json.get("title")).getValue().getActual());
        assertEquals("author.name", ((Field) ((Map<String, Object>) json.get("author")).get("name")).getName());
        assertEquals(2, ((List<?>) json.get("tags")).size());

        // XMLFieldParser reads the year as a Long, repeated tag elements as a list, and the named
        // field element under the key field$$name, mapped by its name attribute.
        Map<String, Object> xml = (Map<String, Object>) new RestfulWebServiceClient(local("/data.xml"), new XMLFieldParser()).get().getContent();
        assertEquals(1851L, ((Field) xml.get("year")).getValue().getActual());
        assertEquals("whale", ((Field) ((List<?>) xml.get("tag")).get(1)).getValue().getActual());
        assertEquals("Melville", ((Field) ((Map<String, Object>) xml.get("field$$name")).get("author")).getValue().getActual());

        // The REST tag sends its headers, and hands the text on unparsed for the type "unformatted"
        assertTrue(get("/tags/rest.jsp?url=" + encode(local("/headers"))).body().contains("[1][{\"test\":\"2\"}\n]"));

        // A 404 from the server gives the status ERROR, with the StatusLine as the content.
        RestfulResponse missing = new RestfulWebServiceClient(local("/nosuch"), new XMLFieldParser()).get();
        assertEquals(RestfulResponse.Status.ERROR, missing.getStatus());
        assertEquals(404, ((StatusLine) missing.getContent()).getStatusCode());
        // A reply without a body is a success
        assertEquals(RestfulResponse.Status.SUCCESS, new RestfulWebServiceClient(local("/empty"), new XMLFieldParser()).get().getStatus());

        // The suggestions of a Solr suggester, read through the same XML parser
        Platform solr = injector().getInstance(ConfiguredPlatformProvider.class).get("platforms.solr");
        Query mo = new Query();
        mo.setValue("mo");
        // The suggestion reply is read from the local server, not from Solr, and is grouped by
        // dictionary name.
        assertEquals(Map.of("titles", Arrays.asList("moby dick", "moonstone")),
            new SolrSuggestionsRetriever(solr, "titles").query(mo, local("/suggest.xml")));
    }

    @Test
    public void suggestsFromTheConfiguredService() throws Exception {
        // The example service of the search form: the facet values of platforms.solr that start with the text
        HttpResponse<String> suggested = get("/renretia/services/query-suggestion-service/services.suggest?q=sc");
        // services.suggest names a configured suggestion service; its first group is the tags
        // facet, led by science with 5 documents.
        assertEquals(200, suggested.statusCode());
        JsonNode tags = ObjectMapperFactory.get().readTree(suggested.body()).get(0);
        assertEquals("tags", tags.get("name").asText());
        assertEquals("science", tags.get("values").get(0).get("value").asText());
        assertEquals(5, tags.get("values").get(0).get("count").asInt());

        // An unknown service id answers 404.
        assertEquals(404, get("/renretia/services/query-suggestion-service/services.nosuch?q=sc").statusCode());
    }

    /** Records the path value and the request seen by the hook; the value "first" waits there for a second request. */
    @ServletPath(path = "/echo/{name}")
    static class EchoServlet extends RenreTiaServlet {

        /**
         * Opened when the first request enters the hook.
         */
        private final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Opened when any other request enters, which releases the waiting first one; the wait
         * times out after 10 seconds, so a failure cannot hang the test.
         */
        private final CountDownLatch second = new CountDownLatch(1);
        /**
         * Concurrent, because the two requests write from different threads.
         */
        private final Map<String, String> seen = new ConcurrentHashMap<>();

        /**
         * Holds the {name} path value of the current request, and null for the bare base path.
         */
        @Configure.Value
        private String name;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config conf) {
            // Only the value first waits, so that request is still inside the hook while the
            // second one runs.
            if ("first".equals(name)) {
                entered.countDown();
                try {
                    second.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and carries on to record what was seen.
                    Thread.currentThread().interrupt();
                }
            } else {
                second.countDown();
            }
            // Keyed by the URI of the request passed in; getRequest must return that same request,
            // so a mix-up between threads shows up as a mismatch.
            seen.put(req.getRequestURI(), name + " " + getRequest().getRequestURI());
        }
    }

    /** A request of the URI, without parameters. */
    private static HttpServletRequest request(String uri) {
        // A dynamic proxy that answers only getRequestURI, getContextPath (empty) and
        // getParameterMap (empty); every other method returns null, which throws a
        // NullPointerException for any method with a primitive return type.
        return (HttpServletRequest) Proxy.newProxyInstance(ServletsWebTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> method.getName().equals("getRequestURI") ? uri : method.getName().equals("getContextPath") ? ""
                : method.getName().equals("getParameterMap") ? Collections.emptyMap() : null);
    }

    private static int openFiles() {
        // Counts this process's open file descriptors through /proc/self/fd, so it needs a
        // Linux-style /proc file system.
        return new File("/proc/self/fd").list().length;
    }

    private static Injector injector() {
        return RenreTiaApplication.getInstance().getInjector();
    }

    private static void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is given up front, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static String local(String path) {
        // The port is read from the running server, so start must have created the server first.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String encode(String value) {
        // Form-encodes the value, so a whole URL can travel as a single parameter or path segment.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void write(File file, String... lines) throws Exception {
        FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), Arrays.asList(lines));
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(harness.url(path))).GET().build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
