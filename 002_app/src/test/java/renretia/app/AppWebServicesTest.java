/*
 * Starts one embedded web harness for the whole class over a temporary copy of the web app and its
 * configuration. The tests then drive the app's web services by HTTP and check what they write
 * into the copied files, return in responses or send on to the Fusion server named by fusion.url.
 * start must finish before any test runs: it copies the app, rewrites the copied API connection
 * settings from fusion.url and sets the overlay property, and only then builds the harness. The
 * tests share the static folders, harness and client. publishesTheAppToFusion runs its own setup
 * first, so it does not depend on setsUpTheApp having run.
 */
package renretia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.zip.ZipUtil;

import renretia.util.FigUtils;

/**
 * The app's own web services through HTTP on the web harness, on what the app ships: the project
 * download (/renretia/api/project) of the class path folders "app" and "config", the setup
 * (/app/setup, /app/host, /fusion/configuration) of the web app's scripts/app.js, views/search.html
 * and styles/includes/theme.less, and the publishing of the class path folder "publish/build" to
 * the Fusion stand-in (/publish; system property fusion.url, default http://127.0.0.1:8764). The
 * setup works on a temporary copy of the web app and of the configuration, laid over the app's
 * (renretia.config.overlay).
 */
public class AppWebServicesTest {

    /**
     * Only the host and port of this value are used, in start and setsUpTheApp; URI.getPort()
     * returns -1 when no port is given, so the value needs an explicit port.
     */
    private static final String FUSION = System.getProperty("fusion.url", "http://127.0.0.1:8764");

    /** A Fusion app of this run only: the stand-in keeps the web apps of earlier runs. */
    private static final String FUSION_APP = "renretia-test-" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * Made canonical in start, so every path later built from it has its symbolic links resolved;
     * it also holds the scratch files the tests write, such as download.zip and elsewhere.war.
     */
    private static File root;
    private static File webapp;
    private static File conf;
    /**
     * Stays null if start fails before the harness is built, which is why stop checks it.
     */
    private static WebHarness harness;
    /**
     * One JDK client shared by all tests; it has no cookie handler and follows no redirects, so
     * each request carries only the headers the test sets.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("app").toFile().getCanonicalFile();
        webapp = new File(root, "webapp");
        conf = new File(root, "conf");
        // copyApp fills root/webapp and root/conf and points the content services at them; it must
        // come before the write below, which overwrites the copied fusion.conf and not the source.
        WebHarness.copyApp(root);
        URI fusion = URI.create(FUSION);
        // Replaces the copied settings file whole, e.g. a fusion.url with host h and port 8764
        // gives the lines "host: h" and "port: 8764"; impersonate and userName written here are
        // what setsUpTheApp later expects to survive.
        write(new File(conf, "services/api/fusion.conf"), "protocol: http\nhost: " + fusion.getHost() + "\nport: " + fusion.getPort()
                + "\nimpersonate: true\nuserName: admin\npassword: password123\n");

        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + conf);
        // Port 0 lets the system choose a free port; uri() reads the bound one back through
        // harness.url.
        harness = new WebHarness(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The finally clears the property and deletes the temporary tree even when the server
        // fails to stop, so nothing else in this JVM is left pointing at a deleted folder.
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
    public void downloadsTheAppAsAProject() throws Exception {
        // The project's temporary folders go under the test's own folder.
        String tmp = System.getProperty("java.io.tmpdir");
        HttpResponse<byte[]> response;
        HttpResponse<String> refused;
        try {
            // Changed only around the two requests and restored in the finally; this reaches the
            // service because the harness runs it in this same JVM.
            System.setProperty("java.io.tmpdir", root.getPath());
            // The body is read as bytes because it is a zip archive.
            response = client.send(HttpRequest.newBuilder(uri("/project/shop")).build(), HttpResponse.BodyHandlers.ofByteArray());
            // "." names no folder of its own.
            refused = client.send(HttpRequest.newBuilder(uri("/project/%2E")).build(), HttpResponse.BodyHandlers.ofString());
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertEquals(200, response.statusCode());
        // The download's file name is the app id from the path plus .zip.
        assertEquals("attachment; filename=\"shop.zip\"", response.headers().firstValue("Content-Disposition").orElse(null));
        // Written under root so that stop deletes it with the rest.
        File zip = new File(root, "download.zip");
        Files.write(zip.toPath(), response.body());
        // The template's build, the app's web app and its configuration.
        assertNotNull(ZipUtil.unpackEntry(zip, "pom.xml"));
        assertTrue(new String(ZipUtil.unpackEntry(zip, "src/main/webapp/WEB-INF/web.xml"), StandardCharsets.UTF_8).contains("GuiceFilter"));
        assertTrue(new String(ZipUtil.unpackEntry(zip, "src/main/resources/conf/platforms/solr.conf"), StandardCharsets.UTF_8).contains("collection: renretia"));

        // The %2E is decoded to "." before the id is checked, and the refusal comes back as status
        // 500 with the message in the body, not as a 4xx status.
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("the app id is not a valid directory name"));
    }

    @Test
    public void setsUpTheApp() throws Exception {
        // The host and port are those start wrote into the API settings; compact strips white
        // space around colons, so the match does not depend on how the JSON is printed.
        assertTrue(compact(send("GET", "/app/host", null).body()).contains("{\"host\":\"127.0.0.1\",\"port\":" + URI.create(FUSION).getPort() + "}"));

        // One payload covers the platform, security, app and web app settings; "Shop $1" checks
        // that a dollar sign in a value reaches app.js literally, and the list markup is escaped
        // twice, once for Java and once for JSON.
        String setup = "{\"platform\":\"fusion\",\"fusion-app\":\"" + FUSION_APP + "\",\"query-profile\":\"shop\",\"default_facets\":\"brand\","
                + "\"session-timeout\":\"20\",\"app_id\":\"shop\",\"color\":\"#336699\",\"application_name\":\"Shop $1\","
                + "\"facet_list\":\"<search:facet-list response=\\\"r\\\"><search:facet field=\\\"brand\\\"></search:facet></search:facet-list>\","
                + "\"result_list\":\"<search:result-list response=\\\"r\\\"><search:field name=\\\"title\\\"></search:field></search:result-list>\"}";
        HttpResponse<String> response = send("PUT", "/app/setup", setup);
        // The response body is the assertion message, so a failure shows the server's error text.
        assertEquals(response.body(), 200, response.statusCode());

        // Each setting lands in its own copied file; default_facets is written under the key
        // defaultFacets.
        String platform = read(new File(conf, "platforms/fusion/data.conf"));
        assertTrue(platform, platform.contains("fusion-app: " + FUSION_APP + "\n") && platform.contains("query-profile: shop\n") && platform.contains("defaultFacets: brand\n"));
        String security = read(new File(conf, "security/fusion.conf"));
        // realm native is not in the payload, yet the setup writes it beside session-timeout.
        assertTrue(security, security.contains("realm: native\n") && security.contains("session-timeout: 20\n"));
        // assertEquals rather than contains: this file must hold exactly this one line.
        assertEquals("query-profile: shop\n", read(new File(conf, "message/service/fusion.conf")));
        String app = read(new File(conf, "renretia.conf"));
        // app_id becomes app-id, and request-pattern-all is written next to it.
        assertTrue(app, app.contains("app-id: shop\n") && app.contains("request-pattern-all: /*\n"));

        // The theme file is replaced whole by one variable line made from color, with no trailing
        // newline.
        assertEquals("@color-primary: #336699;", read(new File(webapp, "styles/includes/theme.less")));
        assertEquals("var applicationName = \"Shop $1\";\n", read(new File(webapp, "scripts/app.js")));
        String html = read(new File(webapp, "views/search.html"));
        // The new lists, formatted, in place of the old ones.
        assertEquals("<search:facet-list response=\"r\">\n    <search:facet field=\"brand\"></search:facet>\n</search:facet-list>\n"
                + "<search:result-list response=\"r\">\n    <search:field name=\"title\"></search:field>\n</search:result-list>\n", html);

        // A setup of the theme alone leaves the rest as it is.
        response = send("PUT", "/app/setup", "{\"color\":\"#000000\"}");
        assertEquals(response.body(), 200, response.statusCode());
        // security holds the text read after the first setup, so any change made by the
        // colour-only setup fails this comparison.
        assertEquals(security, read(new File(conf, "security/fusion.conf")));
        assertEquals("query-profile: shop\n", read(new File(conf, "message/service/fusion.conf")));
        assertEquals("var applicationName = \"Shop $1\";\n", read(new File(webapp, "scripts/app.js")));

        // The port is sent as a string; impersonate is not in this payload, so its presence in the
        // file afterwards shows it survived from what start wrote.
        response = send("PUT", "/fusion/configuration", "{\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"port\":\"8764\",\"user\":\"admin\",\"password\":\"password123\"}");
        assertEquals(response.body(), 200, response.statusCode());
        String api = read(new File(conf, "services/api/fusion.conf"));
        assertTrue(api, api.contains("host: 127.0.0.1\n") && api.contains("impersonate: true\n") && api.contains("userName: admin\n"));
    }

    @Test
    public void publishesTheAppToFusion() throws Exception {
        // Right after a setup names the Fusion app, the publish finds it: the setup's events reload
        // the configuration.
        HttpResponse<String> response = send("PUT", "/app/setup", "{\"platform\":\"fusion\",\"fusion-app\":\"" + FUSION_APP + "\"}");
        // Must succeed before /publish, which finds the Fusion app through the configuration this
        // setup changed.
        assertEquals(response.body(), 200, response.statusCode());

        // Without services.publish.fusion no Maven build runs: the class path folder war_dir is
        // zipped into <its parent>/<id>.war, which the harness (a Jetty home) uploads from the
        // class path folder war_file_dir.
        File war = new File(new File(AppWebServicesTest.class.getClassLoader().getResource("publish/build").toURI()).getParentFile(), "shop.war");
        // The finally deletes the built wars so they do not stay in the class path folder for
        // later runs.
        try {
            response = send("PUT", "/publish", "{\"app_id\":\"shop\",\"app_name\":\"Shop\",\"war_dir\":\"publish/build\",\"war_file_dir\":\"publish\"}");
            assertEquals(response.body(), 200, response.statusCode());

            // The webapps listing of this run's Fusion app, queried directly from the client and
            // not through the harness.
            String webapps = FUSION + "/api/apollo/apps/" + FUSION_APP + "/webapps";
            String listed = compact(client.send(HttpRequest.newBuilder(URI.create(webapps)).build(), HttpResponse.BodyHandlers.ofString()).body());
            assertTrue(listed, listed.contains("\"id\":\"shop\"") && listed.contains("\"name\":\"Shop\"") && listed.contains("\"contextPath\":\"/shop\""));
            // The war the stand-in received is the one built from the shipped web app.
            byte[] received = client.send(HttpRequest.newBuilder(URI.create(webapps + "/shop/war")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            // Byte equality with the local shop.war ties what Fusion holds to the zipped folder.
            assertArrayEquals(Files.readAllBytes(war.toPath()), received);
            assertTrue(ZipUtil.containsEntry(war, "WEB-INF/web.xml") && ZipUtil.containsEntry(war, "scripts/app.js"));

            // A bad app id is refused before anything is built or sent.
            response = send("PUT", "/publish", "{\"app_id\":\"../shop2\",\"war_dir\":\"publish/build\"}");
            // As with the download, a refusal comes back as 500 with its message in the body.
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().contains("not a valid file name"));
            // This is the folder above publish, where ../shop2.war would resolve from it; the
            // file's absence shows that nothing was zipped.
            assertFalse(new File(war.getParentFile().getParentFile(), "shop2.war").exists());
            // So is a war_file_dir outside the app's folders.
            Files.write(new File(root, "elsewhere.war").toPath(), new byte[] {1});
            // root lies outside the app's class path folders, so a war_file_dir naming it is
            // refused even though elsewhere.war exists there.
            response = send("PUT", "/publish", "{\"app_id\":\"elsewhere\",\"war_dir\":\"publish/build\",\"war_file_dir\":\"" + root + "\"}");
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().contains("is not a directory inside the app"));
            // Nor was a war zipped next to shop.war under that id.
            assertFalse(new File(war.getParentFile(), "elsewhere.war").exists());
            // A request without app_id is refused with a message of its own.
            response = send("PUT", "/publish", "{\"app_name\":\"Shop\"}");
            assertEquals(500, response.statusCode());
            assertTrue(response.body(), response.body().contains("the app ID is not defined"));
            // The listing taken after the refusals shows that none of them reached Fusion.
            listed = client.send(HttpRequest.newBuilder(URI.create(webapps)).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertFalse(listed, listed.contains("shop2") || listed.contains("elsewhere"));
        } finally {
            // deleteIfExists keeps the cleanup from failing when a run stopped before a war was
            // built.
            Files.deleteIfExists(war.toPath());
            Files.deleteIfExists(new File(war.getParentFile(), "elsewhere.war").toPath());
        }
    }

    /** The JSON without white space around the colons. */
    private static String compact(String json) {
        // Only a colon right after a closing quote is touched, e.g. "\"port\" : 8764" becomes
        // "\"port\":8764", while a colon inside a value such as "a:b" stays as it is.
        return json.replaceAll("\"\\s*:\\s*", "\":");
    }

    private static URI uri(String path) {
        // Every service path sits under /renretia/api on the harness's bound port.
        return URI.create(harness.url("/renretia/api" + path));
    }

    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
        // A null json always sends a GET, whatever method is passed; otherwise the body goes with
        // the given method and a JSON content type.
        request = json == null ? request.GET()
                : request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void write(File file, String contents) throws Exception {
        // Missing parent folders are created, so a conf file can be written even where the copy
        // lacked its folder.
        FileUtils.writeStringToFile(file, contents, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
