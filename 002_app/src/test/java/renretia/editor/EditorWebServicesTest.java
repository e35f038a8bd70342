/*
 * Runs the editor's file, config and platform web services over real HTTP against a temporary copy
 * of the app, and checks both the JSON answers and the files the services leave on disk. start
 * copies the app into a temporary root, points the configuration overlay at the copy's conf folder
 * before the harness is built, and registers a subscriber whose queue collects configuration
 * events; stop undoes these steps. All tests share one harness, root and queue, so each test
 * writes its own files, and the config test clears the queue before it starts. Requests go through
 * send, or through multipart for form uploads, on uri's paths under /renretia/api.
 */
package renretia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.app.WebHarness;
import renretia.conf.event.ConfigurationAdded;
import renretia.conf.event.ConfigurationEvent;
import renretia.conf.event.ConfigurationModified;
import renretia.event.EventBusContext;
import renretia.util.FigUtils;

/**
 * The editor's web services (/renretia/api/admin/files, /config, /platforms) through HTTP on the
 * web harness. The editor's roots point at a temporary copy of the app's web app and
 * configuration: the copy of the configuration is laid over the app's (renretia.config.overlay),
 * with the bases of services.content.file and services.content.config set to the copies.
 */
public class EditorWebServicesTest {

    /**
     * Canonical temporary folder that holds the copied app; nextChange compares event roots
     * against its path as a prefix, and the config test compares whole paths, so both sides must
     * be canonical.
     */
    private static File root;
    private static File webapp;
    private static File conf;
    private static WebHarness harness;
    /**
     * A single subscriber shared by all tests; its queue keeps events across tests, which is why
     * the config test clears it first.
     */
    private static final Events events = new Events();
    private static final HttpClient client = HttpClient.newHttpClient();

    public static class Events {
        /**
         * Unbounded and thread-safe, because events may be handed over on the event bus' threads
         * while a test waits in poll.
         */
        final BlockingQueue<ConfigurationEvent> changes = new LinkedBlockingQueue<>();

        @Subscribe
        public void changed(ConfigurationEvent event) {
            // add never blocks on an unbounded queue, so delivering an event does not wait for a
            // test to take it.
            changes.add(event);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("editor").toFile().getCanonicalFile();
        webapp = new File(root, "webapp");
        conf = new File(root, "conf");
        // copyApp is expected to lay out the webapp and conf folders under root, the two folders
        // named just above.
        WebHarness.copyApp(root);
        // The overlay property is set before the harness exists, and stop clears it only after the
        // harness has stopped, so the two stay in step.
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + conf);
        harness = new WebHarness(0);
        // Registered after the harness is up, so events posted while it starts never reach the
        // queue.
        EventBusContext.getInstance().register(events);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Unregistered before anything else, so later events no longer reach the shared queue.
        EventBusContext.getInstance().unregister(events);
        // The finally block clears the property and deletes the root even when stopping the
        // harness throws.
        try {
            if (harness != null) {
                harness.stop();
            }
        } finally {
            System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    public void readsAFileWithTheFactsOfItsAnalysers() throws Exception {
        // The page includes a header and declares a platform, which gives both analysers something
        // to report.
        FileUtils.writeStringToFile(new File(webapp, "views/search.html"),
                "<layout:include file=\"views/parts/header.html\"></layout:include>\n"
                        + "<search:platform var=\"solr\" conf=\"platforms.solr\"></search:platform>\n", StandardCharsets.UTF_8);

        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/admin/files/views/search.html")).GET());
        assertEquals(200, response.statusCode());
        String body = compact(response.body());
        // The body is compacted first, so these checks hold whatever spacing the serializer puts
        // around colons.
        assertTrue(body, body.contains("\"path\":\"views/search.html\"") && body.contains("\"suffix\":\"html\""));
        assertTrue(body, body.contains("layout:include"));
        // IncludesAnalyser: the included file's name and path.
        assertTrue(body, body.contains("\"includes\"") && body.contains("header.html") && body.contains("views/parts/header.html"));
        // PlatformConfigAnalyser: the variable, the conf and its path.
        assertTrue(body, body.contains("\"platforms\"") && body.contains("\"solr\"") && body.contains("platforms/solr"));

        // A path with no file behind it answers 404, with a message that names the path.
        response = send(HttpRequest.newBuilder(uri("/admin/files/views/missing.html")).GET());
        assertEquals(404, response.statusCode());
        assertTrue(response.body(), response.body().contains("We couldn't find any file at views/missing.html"));
    }

    @Test
    public void writesAndCreatesFiles() throws Exception {
        FileUtils.writeStringToFile(new File(webapp, "styles/theme.less"), "@color: red;", StandardCharsets.UTF_8);

        // PUT on an existing path replaces the whole content with the uploaded part named file.
        HttpResponse<String> response = multipart("PUT", "/admin/files/styles/theme.less", part("file", "@color: blue;"));
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("OK"));
        assertEquals("@color: blue;", read(new File(webapp, "styles/theme.less")));

        // POST builds the new file's path from parent_path, name and suffix: views/parts + header
        // + html gives views/parts/header.html under the web app copy.
        response = multipart("POST", "/admin/files",
                part("file", "<h1>Header</h1>"), part("parent_path", "views/parts"), part("name", "header"), part("suffix", "html"));
        assertTrue(response.body(), response.body().contains("OK"));
        assertEquals("<h1>Header</h1>", read(new File(webapp, "views/parts/header.html")));
    }

    @Test
    public void writesAndCreatesConfigsAndPostsTheirEvents() throws Exception {
        // Cleared so that events left over from earlier tests cannot be taken for this test's
        // events.
        events.changes.clear();
        // No suffix part is sent here, yet the file is named theme.conf, as the next check shows.
        HttpResponse<String> response = multipart("POST", "/admin/config",
                part("file", "colour: red\n"), part("parent_path", "editor"), part("name", "theme"));
        assertTrue(response.body(), response.body().contains("OK"));
        File file = new File(conf, "editor/theme.conf");
        assertEquals("colour: red\n", read(file));
        // A new folder gets its own (empty) node file.
        assertTrue(new File(conf, "editor/editor.conf").isFile());
        // The add is taken before the modification because nextChange returns events in the order
        // they arrived.
        ConfigurationEvent event = nextChange();
        assertTrue(event instanceof ConfigurationAdded);
        // The event names the file written.
        assertEquals(file.getPath(), event.getConfigRoot() + File.separator + event.getConfigName());

        // PUT addresses the config by its folder and name, without the .conf suffix.
        response = multipart("PUT", "/admin/config/editor/theme", part("file", "colour: blue\n"));
        assertTrue(response.body(), response.body().contains("OK"));
        assertEquals("colour: blue\n", read(file));
        event = nextChange();
        assertTrue(event instanceof ConfigurationModified);
        assertEquals(file.getPath(), event.getConfigRoot() + File.separator + event.getConfigName());
    }

    @Test
    public void refusesPathsOutsideTheRoots() throws Exception {
        // views/../.. resolves from the web app copy to root itself, so a write would land at
        // root/outside.txt; the service must answer 500 and write nothing.
        HttpResponse<String> response = multipart("POST", "/admin/files",
                part("file", "x"), part("parent_path", "views/../.."), part("name", "outside"), part("suffix", "txt"));
        assertEquals(500, response.statusCode());
        assertTrue(response.body(), response.body().contains("INTERNAL_SERVER_ERROR"));
        assertFalse(new File(root, "outside.txt").exists());

        // .. resolves from the conf copy to root as well, so the check looks for
        // root/outside.conf.
        response = multipart("POST", "/admin/config",
                part("file", "x: y\n"), part("parent_path", ".."), part("name", "outside"));
        assertTrue(response.body(), response.body().contains("INTERNAL_SERVER_ERROR"));
        assertFalse(new File(root, "outside.conf").exists());

        // A folder is not overwritten by a file.
        response = multipart("PUT", "/admin/files/views", part("file", "x"));
        // After the refused write, the folder is still a folder.
        assertEquals(500, response.statusCode());
        assertTrue(new File(webapp, "views").isDirectory());
    }

    @Test
    public void readsAndSavesAPlatformConfiguration() throws Exception {
        // Before any save, the platform reads as the app configures it.
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/admin/platforms/platforms.solr")).GET());
        assertEquals(200, response.statusCode());
        String body = compact(response.body());
        // The app's Solr platform, as configured.
        assertTrue(body, body.contains("\"id\":\"platforms.solr\"") && body.contains("\"collection\":"));

        // The label holds non-ASCII characters, so the read-back at the end also checks that the
        // text keeps its encoding through the save and the reload.
        String platform = "{\"id\":\"platforms.solr\",\"name\":\"renretia.search.solr.Solr\",\"host\":\"127.0.0.1\",\"collection\":\"editor-test\",\"label\":\"B\u00fccher \u6771\u4eac\"}";
        response = send(HttpRequest.newBuilder(uri("/admin/platforms/platforms.solr"))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(platform)));
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), compact(response.body()).contains("\"collection\":\"editor-test\""));
        // The id platforms.solr maps to the file platforms/solr.conf under the conf copy.
        String saved = read(new File(conf, "platforms/solr.conf"));
        assertTrue(saved, saved.contains("collection: editor-test\n") && saved.contains("id: platforms.solr\n"));

        // The posted event has the configuration read again (on the event bus' threads); then the
        // platform reads back as saved.
        long end = System.currentTimeMillis() + 10000;
        // The do-while makes at least one GET, then polls every 100 ms until the saved collection
        // shows or 10 seconds pass; the assert after the loop reports the last body it read.
        do {
            Thread.sleep(100);
            body = compact(send(HttpRequest.newBuilder(uri("/admin/platforms/platforms.solr")).GET()).body());
        } while (!body.contains("\"collection\":\"editor-test\"") && System.currentTimeMillis() < end);
        assertTrue(body, body.contains("\"collection\":\"editor-test\"") && body.contains("\"label\":\"B\u00fccher \u6771\u4eac\""));
    }


    /** The JSON without white space around the colons. */
    private static String compact(String json) {
        // Only a colon that directly follows a quote is touched: "id" : 1 becomes "id":1.
        return json.replaceAll("\"\\s*:\\s*", "\":");
    }

    /**
     * Each poll waits up to 10 seconds. An unrelated event starts a new wait, and only a poll that
     * times out ends the loop with the AssertionError.
     */
    private ConfigurationEvent nextChange() throws InterruptedException {
        // Events of other configurations than the copy are not this test's.
        for (ConfigurationEvent event; (event = events.changes.poll(10, TimeUnit.SECONDS)) != null; ) {
            // Events for configurations outside the temporary root, such as the app's own, are
            // skipped.
            if (event.getConfigRoot().startsWith(root.getPath())) {
                return event;
            }
        }
        throw new AssertionError("No configuration event arrived");
    }

    private static URI uri(String path) {
        // Every service path is relative to /renretia/api on the harness.
        return URI.create(harness.url("/renretia/api" + path));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String[] part(String name, String value) {
        return new String[]{name, value};
    }

    private static HttpResponse<String> multipart(String method, String path, String[]... parts) throws Exception {
        // A random UUID as the boundary cannot collide with the short texts sent as part values.
        String boundary = UUID.randomUUID().toString();
        StringBuilder body = new StringBuilder();
        // Only the part named file gets a filename and an octet-stream type, which makes it an
        // upload rather than a plain form field.
        for (String[] part : parts) {
            // Each part is --boundary, its Content-Disposition, a blank line, then its value;
            // part("name", "header") becomes --B CRLF Content-Disposition: form-data; name="name"
            // CRLF CRLF header CRLF.
            body.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(part[0]).append('"')
                    .append(part[0].equals("file") ? "; filename=\"upload\"\r\nContent-Type: application/octet-stream" : "")
                    .append("\r\n\r\n").append(part[1]).append("\r\n");
        }
        // The closing boundary carries two trailing dashes.
        body.append("--").append(boundary).append("--\r\n");
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .method(method, HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private static String read(File file) throws Exception {
        // Files are read as UTF-8, the same charset the tests write them in.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
