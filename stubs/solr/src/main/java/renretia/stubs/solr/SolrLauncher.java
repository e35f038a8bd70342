package renretia.stubs.solr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in launcher: runs the real Solr server (solr-core 8.11.4 with its Jetty, through
 * {@link JettySolrRunner}) in a JVM of its own, so that its SolrJ never meets the project's.
 * The project's SolrJ 7.7.3 speaks javabin and XML to it as to a 7.x server; solr-core 7.7.3 itself
 * cannot start a core without org.restlet.jee, which Maven Central does not serve.
 * <p>
 * It listens on 127.0.0.1 at the port of system property {@code solr.port} (default 8983), under
 * the context {@code /solr}. The Solr home is a new temporary folder that is deleted at exit. The
 * home holds one configset, {@code renretia} (schema.xml and solrconfig.xml from
 * {@code solr-home/} on the class path), and two cores that share it: {@code renretia}, into which
 * the documents of {@code sample-docs.xml} are indexed and committed at each start, and
 * {@code renretia2}, left empty. It runs in the foreground until the JVM is stopped (Ctrl-C or
 * SIGTERM), and logs one "ready" line once the sample documents are searchable.
 */
public class SolrLauncher {

    private static final Logger logger = LoggerFactory.getLogger(SolrLauncher.class);

    public static final String PORT_PROPERTY = "solr.port";
    public static final int DEFAULT_PORT = 8983;
    public static final String CONFIGSET = "renretia";
    public static final String COLLECTION = "renretia";
    public static final String EMPTY_COLLECTION = "renretia2";

    private static final String[] HOME_FILES = {
            "solr.xml",
            "configsets/renretia/conf/solrconfig.xml",
            "configsets/renretia/conf/schema.xml"
    };

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);

        Path home = Files.createTempDirectory("renretia-solr-");
        writeHome(home);
        // Solr asks for a log folder at start; its logs go to the console, so it stays empty.
        if (System.getProperty("solr.log.dir") == null) {
            System.setProperty("solr.log.dir", home.resolve("logs").toString());
        }

        JettyConfig config = JettyConfig.builder().setHost("127.0.0.1").setPort(port).setContext("/solr").stopAtShutdown(false).build();
        JettySolrRunner runner = new JettySolrRunner(home.toString(), config);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(runner, home), "solr-launcher-stop"));
        runner.start();

        Map<String, CoreContainer.CoreLoadFailure> failures = runner.getCoreContainer().getCoreInitFailures();
        if (!failures.isEmpty()) {
            failures.forEach((core, failure) -> logger.error("Solr core {} failed to load", core, failure.exception));
            System.exit(1);
        }

        String baseUrl = runner.getBaseUrl().toString();
        long docs = indexSampleDocuments(baseUrl + "/" + COLLECTION);

        logger.info("Solr ready at {} (collections {} with {} sample docs, {} empty) in {} ms",
                baseUrl, COLLECTION, docs, EMPTY_COLLECTION, System.currentTimeMillis() - start);

        Thread.currentThread().join();
    }

    /**
     * Copies solr.xml and the configset into the home, and writes one core.properties per core.
     */
    private static void writeHome(Path home) throws IOException {
        for (String file : HOME_FILES) {
            Path target = home.resolve(file);
            Files.createDirectories(target.getParent());
            try (InputStream in = SolrLauncher.class.getResourceAsStream("/solr-home/" + file)) {
                if (in == null) {
                    throw new IOException("Missing class path resource solr-home/" + file);
                }
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String core : new String[]{COLLECTION, EMPTY_COLLECTION}) {
            Path dir = Files.createDirectories(home.resolve(core));
            Files.write(dir.resolve("core.properties"),
                    ("name=" + core + "\nconfigSet=" + CONFIGSET + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Posts sample-docs.xml to the collection's /update handler, commits, and returns the number of
     * documents the collection then holds.
     */
    private static long indexSampleDocuments(String collectionUrl) throws Exception {
        String xml;
        try (InputStream in = SolrLauncher.class.getResourceAsStream("/sample-docs.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (SolrClient client = new HttpSolrClient.Builder(collectionUrl).build()) {
            ContentStreamUpdateRequest update = new ContentStreamUpdateRequest("/update");
            update.addContentStream(new ContentStreamBase.StringStream(xml, "application/xml"));
            update.process(client);
            client.commit();
            return client.query(new SolrQuery("*:*").setRows(0)).getResults().getNumFound();
        }
    }

    private static void stop(JettySolrRunner runner, Path home) {
        try {
            if (runner.isRunning()) {
                runner.stop();
            }
        } catch (Exception e) {
            logger.warn("Stopping Solr failed", e);
        }
        try (Stream<Path> paths = Files.walk(home)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            logger.warn("Deleting {} failed", home, e);
        }
        logger.info("Solr stopped");
    }
}
