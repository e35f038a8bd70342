/*
 * Builds the test injector once per JVM, after pointing the Fusion platform and signals
 * configurations at FUSION_URL so the program starts with them. It also logs users in at Fusion's
 * session endpoint and turns the cookies that come back into a FusionSession for the session
 * store. injector() is synchronized so concurrent first calls cannot start the program twice, and
 * every call re-installs the injector in RenreTiaApplication.
 */
package renretia.search.fusion;

import com.google.inject.Injector;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import renretia.RenreTiaApplication;
import renretia.TestStart;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.util.FigUtils;

/**
 * Starts the program behind the licence once per test run and points the Fusion configurations of
 * the test conf (platforms.fusion, message.service.fusion) at the Fusion stand-in of system
 * property fusion.url (default http://127.0.0.1:8764).
 */
public class FusionTestStart {

    /**
     * Read once from the system property fusion.url, which falls back to a built-in default.
     */
    public static final String FUSION_URL = System.getProperty("fusion.url", "http://127.0.0.1:8764");

    private static Injector injector;

    public static synchronized Injector injector() {
        // The configuration is changed and the program started only on the first call; later calls
        // reuse the injector.
        if (injector == null) {
            // Scheme, host and port are taken from the URL. A URL with no explicit port yields -1
            // from getPort, and that is written as "-1".
            URI fusion = URI.create(FUSION_URL);
            Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
            // Both sections are set before TestStart.start, so the program built there starts with
            // these values.
            for (Config config : new Config[]{fig.get("platforms", "fusion"), fig.get("message", "service", "fusion")}) {
                config.set("protocol", fusion.getScheme());
                config.set("host", fusion.getHost());
                config.set("port", String.valueOf(fusion.getPort()));
            }
            injector = TestStart.start(null);
        }
        // Another test may have started the application with another injector since.
        RenreTiaApplication.getInstance().setInjector(injector);
        return injector;
    }

    /**
     * Signs the user in at the stand-in (POST /api/session, as FusionAuthenticator does) and
     * returns the Fusion session made from the cookies it set.
     */
    public static FusionSession login(String user, String password) throws IOException {
        // Posts to the session endpoint with the native realm as a query parameter.
        HttpPost post = new HttpPost(FUSION_URL + "/api/session?realmName=native");
        post.setEntity(new StringEntity("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}",
                ContentType.APPLICATION_JSON));
        // The context's own cookie store collects the cookies the response sets. It outlives the
        // client, so they can still be read after the client closes.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The response is closed at once without reading the body; only its cookies are used.
            client.execute(post, context).close();
        }
        // The session is built from whatever cookies the login set, under the given user name.
        return FusionSessionUtils.fromCookies(user, context.getCookieStore().getCookies());
    }
}
