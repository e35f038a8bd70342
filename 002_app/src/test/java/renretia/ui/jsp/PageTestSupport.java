/*
 * Shared base for page tests. Before each test class it writes a one-line overlay that points
 * platforms.solr at the Solr server and builds the harness; afterwards it stops the harness and
 * deletes the overlay. JUnit runs these static hooks for every subclass, so subclasses only fetch
 * pages with request or get and pull text out of the HTML with matches and section.
 */
package renretia.ui.jsp;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import renretia.app.WebHarness;
import renretia.util.FigUtils;

/**
 * Pages through the web harness, with "platforms.solr" pointed at the Solr server of -Dsolr.url
 * (by default http://127.0.0.1:8983/solr) by a configuration overlay.
 */
public abstract class PageTestSupport {

    private static final String SOLR_URL = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");

    private static final HttpClient client = HttpClient.newHttpClient();

    private static File conf;

    /**
     * Protected so that subclasses can build expected URLs with harness.url.
     */
    protected static WebHarness harness;

    @BeforeClass
    public static void start() throws Exception {
        conf = Files.createTempDirectory("pages").toFile().getCanonicalFile();
        File solr = new File(conf, "platforms/solr.conf");
        FileUtils.writeStringToFile(solr, "url: " + SOLR_URL + "/renretia\n", "UTF-8");
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + conf);
        // Built after the property is set; stop clears the property only after the harness has
        // stopped.
        harness = new WebHarness(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            if (harness != null) {
                harness.stop();
            }
        } finally {
            System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
            FileUtils.deleteDirectory(conf);
        }
    }

    protected static HttpResponse<String> request(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(harness.url(path))).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return the page at the path, which must answer 200
     */
    protected static String get(String path) throws Exception {
        HttpResponse<String> response = request(path);
        // Any other status fails the test, with the path, the status and the body in the message.
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /**
     * @return the first group of each match of the regular expression, joined with "|"
     */
    protected static String matches(String text, String regex) {
        List<String> found = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            // With two or more groups, the first two are joined as group1=group2, e.g. Classics=3
            // for a facet and its count; with one group, group 1 alone is kept. A regex with no
            // groups throws on group(1).
            found.add(matcher.groupCount() > 1 ? matcher.group(1) + "=" + matcher.group(2) : matcher.group(1));
        }
        // No match gives the empty string.
        return String.join("|", found);
    }

    /**
     * @return the part of the page inside the element with the id, e.g. a test page's div
     */
    protected static String section(String page, String id) {
        int start = page.indexOf("<div id=\"" + id + "\">");
        // The section runs from the opening div to the end of its line, so the element's content
        // must sit on that one line.
        return page.substring(start, page.indexOf("\n", start));
    }
}
