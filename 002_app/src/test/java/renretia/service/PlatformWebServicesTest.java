/*
 * Exercises the core platform services end to end over HTTP against a running Solr server,
 * together with two features behind them: the recording of answered searches and the response
 * cache of CachedPlatform. start writes three platform configurations into a temporary overlay and
 * switches recording on through system properties, all before the harness is built. stop deletes
 * the documents stored under ids beginning with ws- from the writable collection, then undoes the
 * setup. The tests rely on Solr's sample documents (novel matches 8, whale matches 1) and share
 * one harness; the helpers wrap GET, POST and JSON parsing, and json asserts a 200 before it
 * parses.
 */
package renretia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.inject.Injector;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.RenreTiaApplication;
import renretia.app.WebHarness;
import renretia.cache.platform.CachedPlatform;
import renretia.cache.platform.PlatformCacheProvider;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Content;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.offline.CanonicalQueryNameEncoder;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.util.FigUtils;
import renretia.util.ObjectMapperFactory;

/**
 * The core web services (/renretia/api/core/services/platform and /search/facet) through HTTP on
 * the web harness against the Solr server of -Dsolr.url, the cached platform, and the recording
 * of responses. A configuration overlay points "platforms.solr" at that server and adds
 * "platforms.closed" (webservice-enabled false) and "platforms.writable" (the empty collection
 * renretia2, which the test empties of its documents again).
 */
public class PlatformWebServicesTest {

    /**
     * The Solr base URL comes from -Dsolr.url, and every collection URL is built by appending a
     * core name to it.
     */
    private static final String SOLR_URL = System.getProperty("solr.url", "http://127.0.0.1:8983/solr");
    private static final String PLATFORM = "/renretia/api/core/services/platform";
    private static final String FACET_SEARCH = "/renretia/api/core/services/search/facet";

    private static File root;
    private static File recordings;
    private static WebHarness harness;
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Used both to read answers and to serialize Content for the store and update calls, so both
     * sides use the same JSON form.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.get();

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("platform-ws").toFile().getCanonicalFile();
        File platforms = new File(root, "conf/platforms");
        // Only the URL is overlaid for platforms.solr; all its other settings come from the app's
        // own configuration.
        write(new File(platforms, "solr.conf"), "url: " + SOLR_URL + "/renretia");
        // With webservice-enabled false the platform still exists, but its services answer 401, as
        // unknownAndClosedPlatforms checks.
        write(new File(platforms, "closed.conf"), "name: renretia.search.solr.Solr", "url: " + SOLR_URL + "/renretia", "webservice-enabled: false");
        // readOnly false lets store and update write to renretia2.
        write(new File(platforms, "writable.conf"), "name: renretia.search.solr.Solr", "url: " + SOLR_URL + "/renretia2", "readOnly: false");
        System.setProperty(FigUtils.PARAM_OVERLAY_CONFIG, "file://" + new File(root, "conf"));
        recordings = new File(root, "offline-data");
        // Recording is switched on and pointed inside root, so the recorded files are deleted
        // along with everything else.
        System.setProperty("renretia.offline.recording", "true");
        System.setProperty("renretia.offline.recording.path", recordings.getPath());
        harness = new WebHarness(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // Removes every document the tests stored. All their ids start with ws-, so the query
            // leaves other documents of renretia2 alone; commit=true makes the deletion take
            // effect at once.
            client.send(HttpRequest.newBuilder(URI.create(SOLR_URL + "/renretia2/update?commit=true"))
                .header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<delete><query>id:ws-*</query></delete>")).build(),
                HttpResponse.BodyHandlers.ofString());
        } finally {
            // Runs even when Solr cannot be reached for the cleanup.
            if (harness != null) {
                harness.stop();
            }
            System.clearProperty(FigUtils.PARAM_OVERLAY_CONFIG);
            System.clearProperty("renretia.offline.recording");
            System.clearProperty("renretia.offline.recording.path");
            FileUtils.deleteDirectory(root);
        }
    }

    @Test
    public void searchesAndRecordsTheResponses() throws Exception {
        // The hits service answers a bare number as text, not as JSON.
        assertEquals("8", get(PLATFORM + "/hits/platforms.solr?q=novel").body());

        JsonNode response = json(get(PLATFORM + "/search/platforms.solr?q=novel&facets=category&facets-enabled=true"));
        assertEquals(8, response.get("hits").get("actual").asLong());
        assertEquals(8, response.get("results").size());

        // The search service also accepts a POST with no body and takes the query from the URL.
        HttpResponse<String> posted = client.send(HttpRequest.newBuilder(URI.create(harness.url(PLATFORM + "/search/platforms.solr?q=whale")))
            .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(1, json(posted).get("hits").get("actual").asLong());

        JsonNode facet = json(get(PLATFORM + "/facet/platforms.solr/category?q=novel&facets=category&facets-enabled=true"));
        // The first three category values must come back in exactly this order.
        assertEquals(Arrays.asList("Adventure", "Classics", "Mystery"), values(facet.get("filters")).subList(0, 3));

        // With facets and facts=count, each series row is a facet value and its count, so
        // Adventure's 3 novels give the row ["Adventure",3].
        JsonNode series = json(get(PLATFORM + "/series/platforms.solr/?q=novel&facets=category&facts=count"));
        assertEquals("[\"value\",\"count\"]", series.get("header").toString());
        assertEquals("[\"Adventure\",3]", series.get("series").get(0).toString());
        // A fact asked for with fields adds one column to the header and to each row.
        series = json(get(PLATFORM + "/series/platforms.solr/?q=whale&fields=id,title&facts=count"));
        // The row for Moby Dick (id 2) holds null in the count column.
        assertEquals("{\"header\":[\"id\",\"title\",\"count\"],\"series\":[[\"2\",\"Moby Dick\",null]]}", series.toString());

        // Graph nodes are named field:value and weighted by their counts, so Adventure's 3 novels
        // give the weight 3.0.
        JsonNode graph = json(get(PLATFORM + "/graph/platforms.solr/facet/category?q=novel&facets=category"));
        assertEquals("category:Adventure", graph.get("nodes").get(0).get("id").asText());
        assertEquals(3.0, graph.get("nodes").get(0).get("weight").asDouble(), 0);

        // The tags of the novels starting with "s", and those containing "an".
        assertEquals(Arrays.asList("science", "sea", "submarine"),
            values(json(get(FACET_SEARCH + "/tags/in/platforms.solr?q=novel&facetQuery=S&match=prefix"))));
        // Without match=prefix, the text an is matched anywhere in a tag, as in england and piano;
        // in the prefix query above, the upper-case S still found lower-case tags.
        assertEquals(Arrays.asList("england", "romance", "dance", "piano"),
            values(json(get(FACET_SEARCH + "/tags/in/platforms.solr/on/tags?q=novel&facetQuery=an"))));

        // Every search answered through the services is recorded, by platform and query.
        Platform solr = injector().getInstance(ConfiguredPlatformProvider.class).get("platforms.solr");
        Query whale = new Query();
        whale.setValue("whale");
        // The recording lives at recordings/<platform name>/<canonical encoding of the query>;
        // only the query value is set, matching the whale search sent above.
        File recorded = new File(new File(recordings, solr.getName()), new CanonicalQueryNameEncoder().encode(whale));
        // Polls up to 100 times at 100 ms, because the file may appear after the HTTP answer has
        // come back.
        for (int i = 0; i < 100 && !recorded.isFile(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, mapper.readTree(recorded).get("hits").get("actual").asLong());
    }

    @Test
    public void searchesAnsweredAsXml() throws Exception {
        String whale = PLATFORM + "/search/platforms.solr?q=whale";
        JsonNode response = json(get(whale));
        // The same search with Accept set to application/xml answers in XML.
        HttpResponse<String> answered = client.send(HttpRequest.newBuilder(URI.create(harness.url(whale)))
            .header("Accept", "application/xml").GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(answered.body(), 200, answered.statusCode());
        JsonNode xml = new XmlMapper().readTree(answered.body());

        // The hit count, and the one document with the values of each of its fields, as in the JSON answer.
        assertEquals(1, response.get("hits").get("actual").asLong());
        assertEquals(1, xml.get("hits").get("actual").asLong());
        JsonNode document = response.get("results").get(0);
        // In the XML form, the results and each field's values sit one level deeper, hence
        // results/results and values/values.
        JsonNode xmlDocument = xml.get("results").get("results");
        assertEquals(document.get("id").asText(), xmlDocument.get("id").asText());
        // Every field of the JSON document must have the same texts in the XML document; texts
        // turns single values and arrays into the same list form.
        document.get("fields").fields().forEachRemaining(field -> assertEquals(field.getKey(),
            texts(field.getValue().get("values")), texts(xmlDocument.get("fields").get(field.getKey()).get("values").get("values"))));
    }

    @Test
    public void unknownAndClosedPlatforms() throws Exception {
        // Unknown platforms answer 404 for search, hits, store and update alike.
        assertEquals(404, get(PLATFORM + "/search/platforms.nosuch?q=novel").statusCode());
        assertEquals(404, get(PLATFORM + "/hits/platforms.nosuch?q=novel").statusCode());
        assertEquals(404, post(PLATFORM + "/store/platforms.nosuch", "application/json", contents("ws-0", "Lost")).statusCode());
        assertEquals(404, post(PLATFORM + "/update/platforms.nosuch/form", "application/x-www-form-urlencoded", "id=ws-0&title=Lost").statusCode());
        // The closed platform answers 401 rather than 404, because it exists but its services are
        // disabled.
        assertEquals(401, get(PLATFORM + "/search/platforms.closed?q=novel").statusCode());
        assertEquals(401, get(PLATFORM + "/series/platforms.closed/?q=novel&facets=category").statusCode());
        assertEquals(401, post(PLATFORM + "/store/platforms.closed/form", "application/x-www-form-urlencoded", "id=ws-0&title=Closed").statusCode());
    }

    @Test
    public void storesAndUpdates() throws Exception {
        // store adds a new document, and the hits count then finds it by its title.
        assertEquals(200, post(PLATFORM + "/store/platforms.writable", "application/json", contents("ws-1", "Zebra")).statusCode());
        assertEquals("1", get(PLATFORM + "/hits/platforms.writable?q=zebra").body());

        // The form variant answers with the stored document as JSON, including its id.
        HttpResponse<String> stored = post(PLATFORM + "/store/platforms.writable/form", "application/x-www-form-urlencoded", "id=ws-2&title=Quokka");
        assertEquals("ws-2", json(stored).get("id").asText());
        assertEquals("1", get(PLATFORM + "/hits/platforms.writable?q=quokka").body());

        // update replaces the title, so after ws-1 changes from Zebra to Yak, zebra finds nothing.
        assertEquals(200, post(PLATFORM + "/update/platforms.writable", "application/json", contents("ws-2", "Wombat")).statusCode());
        assertEquals(200, post(PLATFORM + "/update/platforms.writable/form", "application/x-www-form-urlencoded", "id=ws-1&title=Yak").statusCode());
        assertEquals("0", get(PLATFORM + "/hits/platforms.writable?q=zebra").body());
        assertEquals("1", get(PLATFORM + "/hits/platforms.writable?q=yak").body());
        assertEquals("1", get(PLATFORM + "/hits/platforms.writable?q=wombat").body());
    }

    @Test
    public void cachedSearchIsServedFromTheCache() {
        Injector injector = injector();
        QueryFactory queryFactory = injector.getInstance(QueryFactory.class);
        Platform solr = injector.getInstance(ConfiguredPlatformProvider.class).get("platforms.solr");
        // Built directly rather than reached through the services, so the test can compare the
        // cache's own Response objects.
        CachedPlatform cached = new CachedPlatform(injector.getInstance(PlatformCacheProvider.class), solr, queryFactory);

        Query query = new Query();
        query.setValue("novel");
        Response first = cached.search(query);
        assertEquals(8L, (long) first.getHits().getActual());
        // assertSame on a clone shows that the cache matches equal queries, not only the same
        // instance.
        assertSame(first, cached.search(queryFactory.clone(query)));

        Query other = new Query();
        other.setValue("whale");
        // A different query gets a different response object.
        assertNotSame(first, cached.search(other));

        // A query whose hash code is that of "novel" gets its own response
        Query colliding = new Query();
        colliding.setValue("science -id:\"brexkoa\"");
        // The assert proves the two hash codes are equal, so the 5 hits (not novel's 8) show that
        // the cache tells queries apart by more than their hash.
        assertEquals(query.hashCode(), colliding.hashCode());
        assertEquals(5L, (long) cached.search(colliding).getHits().getActual());
    }

    private static Injector injector() {
        return RenreTiaApplication.getInstance().getInjector();
    }

    private static void write(File file, String... lines) throws Exception {
        // Writes one line per argument, so each key: value pair becomes its own line of the .conf
        // file.
        FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), Arrays.asList(lines));
    }

    private static String contents(String id, String title) throws Exception {
        Content content = new Content();
        content.setId(id);
        content.addField(new Field<String>("title", new Value<String>(title)));
        // Serialized as a one-element list, the form these tests send to store and update.
        return mapper.writeValueAsString(Arrays.asList(content));
    }

    private static List<String> values(JsonNode filters) {
        List<String> values = new ArrayList<>();
        // Takes the value field of each element in order; an element without one makes get return
        // null and asText throw a NullPointerException.
        filters.forEach(filter -> values.add(filter.get("value").asText()));
        return values;
    }

    private static List<String> texts(JsonNode values) {
        // A lone node is wrapped in a list, so single values and arrays both give a list of texts:
        // ["sea","whale"] gives sea, whale, and a single "sea" gives sea.
        List<String> texts = new ArrayList<>();
        (values.isArray() ? values : Arrays.asList(values)).forEach(value -> texts.add(value.asText()));
        return texts;
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // The body is the failure message, so a non-200 status shows what the server said.
        assertEquals(response.body(), 200, response.statusCode());
        return mapper.readTree(response.body());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(harness.url(path))).GET().build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String type, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(harness.url(path))).header("Content-Type", type)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
