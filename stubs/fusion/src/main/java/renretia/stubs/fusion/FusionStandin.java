/*
 * Serves, on the loopback address only, the REST calls the project makes to its search server. One
 * handler tests the raw path against the patterns in a fixed order, and the profile signals
 * pattern must come before the profile query pattern, which would also match it. After the method
 * check and the credential check, a call does one of three things: it opens a session; it forwards
 * a query to Solr and returns the answer, with a query id added when the answer is XML; or it
 * stores or lists signals, web apps and war bytes. Sessions, signals, web apps and wars live only
 * in the instance's concurrent maps, so nothing outlasts a stop, and calls made before start find
 * no server.
 */
package renretia.stubs.fusion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Fusion server, which cannot be had: answers exactly the Fusion calls the project makes,
 * and nothing else. It listens on 127.0.0.1 (loopback) at the port of setting {@code fusion.port} (default
 * 8764, the project's default) and serves:
 * <ul>
 * <li>{@code POST /api/session?realmName=<realm>} with {@code {"username","password"}}: 201 and the session
 * cookie {@code id} ({@code Set-Cookie: id=<uuid>; Path=/; HttpOnly}) for a configured user in a configured
 * realm, 401 otherwise (FusionAuthenticator).</li>
 * <li>{@code GET|POST /api/<prefix>/query-pipelines/<pipeline>/collections/<collection><handler>} and
 * {@code GET|POST /api/<prefix>/query/<profile>/} (the handler "/" means {@code /select}): the query is handed
 * on to Solr at {@code <solr.url>/<collection><handler>} with its parameters unchanged (a profile's collection
 * comes from setting {@code fusion.profile.<profile>}; an unknown profile gives 404). Solr's status and body
 * come back as they are, except that a 200 XML body (wt=xml) gets {@code fusionQueryId} in
 * {@code responseHeader/params} (FusionPlatform, FusionResponseAdapter).
 * Solr out of reach gives 502.</li>
 * <li>{@code POST /api/<prefix>/signals/<collection>} and {@code POST /api/<prefix>/query/<profile>/signals}
 * with a JSON array of signals: 204, kept in memory; {@code GET} of the same path lists them back
 * (FusionSignalsMessageProducer).</li>
 * <li>{@code POST /api/<prefix>/apps/<app>/webapps} with {@code {"id","name","contextPath"}}: 200, or 409 when
 * the id exists; {@code PUT .../webapps/<id>/war}: 200 (404 for an unknown web app); {@code GET .../webapps}
 * lists the web apps received (with {@code warSize} once a war came), {@code GET .../webapps/<id>/war} gives
 * the war's bytes back (PublishService).</li>
 * </ul>
 * Every call but the login is checked the same way: a Basic {@code Authorization} header must name a configured
 * user with the right password (else 401); a cookie {@code id} must name a live session, else 401 with the JSON
 * body {@code {"code":"session-timeout",...}} (unknown session) or {@code {"code":"session-idle-timeout",...}}
 * (idle longer than {@code fusion.session.idle-timeout} seconds, default 600), the markers FusionPlatform
 * re-sends on; each accepted call refreshes its session. A call with neither is let through.
 * <p>
 * Settings come from the properties file named by system property {@code fusion.config} (if any), overridden by
 * system properties: {@code fusion.port}, {@code solr.url} (default {@code http://127.0.0.1:8983/solr}),
 * {@code fusion.users} (comma list of {@code user:password}, default {@code admin:password123}),
 * {@code fusion.realms} (comma list, default {@code native}), {@code fusion.session.idle-timeout}
 * and {@code fusion.profile.<profile>=<collection>}.
 */
public class FusionStandin {

    private static final Logger logger = Logger.getLogger(FusionStandin.class.getName());

    public static final String SESSION_COOKIE = "id";
    public static final int DEFAULT_PORT = 8764;
    public static final String DEFAULT_SOLR_URL = "http://127.0.0.1:8983/solr";

    private static final Pattern SESSION = Pattern.compile("/api/session");
    private static final Pattern PIPELINE_QUERY =
            Pattern.compile("/api/(.+?)/query-pipelines/([^/]+)/collections/([^/]+)(/.*)?");
    private static final Pattern PROFILE_SIGNALS = Pattern.compile("/api/(.+?)/query/([^/]+)/signals");
    private static final Pattern PROFILE_QUERY = Pattern.compile("/api/(.+?)/query/([^/]+)(/.*)?");
    private static final Pattern SIGNALS = Pattern.compile("/api/(.+?)/signals/([^/]+)");
    private static final Pattern WAR = Pattern.compile("(/api/.+?/apps/[^/]+/webapps)/([^/]+)/war");
    private static final Pattern WEBAPPS = Pattern.compile("/api/.+?/apps/[^/]+/webapps");

    private final int port;
    private final String solrUrl;
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> realms;
    private final long idleTimeoutMillis;
    private final Map<String, String> profiles = new HashMap<>();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> signals = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> webapps = new ConcurrentHashMap<>();
    private final Map<String, byte[]> wars = new ConcurrentHashMap<>();

    private final HttpClient solr = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private HttpServer server;

    /** A login: who, in which realm, and when it was last used. */
    private static final class Session {
        final String user;
        final String realm;
        long lastRequestTime = System.currentTimeMillis();

        Session(String user, String realm) {
            this.user = user;
            this.realm = realm;
        }
    }

    public FusionStandin(Properties settings) {
        port = Integer.parseInt(settings.getProperty("fusion.port", String.valueOf(DEFAULT_PORT)).trim());
        solrUrl = stripSlash(settings.getProperty("solr.url", DEFAULT_SOLR_URL).trim());
        for (String pair : list(settings.getProperty("fusion.users", "admin:password123"))) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                users.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        realms = Set.copyOf(list(settings.getProperty("fusion.realms", "native")));
        idleTimeoutMillis = Long.parseLong(settings.getProperty("fusion.session.idle-timeout", "600").trim()) * 1000;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("fusion.profile.")) {
                profiles.put(key.substring("fusion.profile.".length()), settings.getProperty(key).trim());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        String file = System.getProperty("fusion.config");
        if (file != null && !file.isEmpty()) {
            try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
                settings.load(reader);
            }
        }
        // System properties win over the file.
        settings.putAll(System.getProperties());
        FusionStandin standin = new FusionStandin(settings);
        standin.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standin::stop, "fusion-standin-stop"));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        logger.info("Fusion stand-in ready at http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + "/api (Solr at " + solrUrl + ", users " + users.keySet() + ", realms " + realms
                + ", query profiles " + profiles + ", session idle timeout " + idleTimeoutMillis / 1000 + " s)");
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        try {
            Matcher m;
            if (SESSION.matcher(path).matches()) {
                if (allow(ex, "POST")) {
                    login(ex);
                }
            } else if ((m = PIPELINE_QUERY.matcher(path)).matches()) {
                if (allow(ex, "GET", "POST") && authorised(ex)) {
                    query(ex, m.group(3), m.group(4));
                }
            } else if ((m = PROFILE_SIGNALS.matcher(path)).matches()) {
                if (allow(ex, "GET", "POST") && authorised(ex) && knownProfile(ex, m.group(2))) {
                    signals(ex, path);
                }
            } else if ((m = PROFILE_QUERY.matcher(path)).matches()) {
                if (allow(ex, "GET", "POST") && authorised(ex) && knownProfile(ex, m.group(2))) {
                    query(ex, profiles.get(m.group(2)), m.group(3));
                }
            } else if (SIGNALS.matcher(path).matches()) {
                if (allow(ex, "GET", "POST") && authorised(ex)) {
                    signals(ex, path);
                }
            } else if ((m = WAR.matcher(path)).matches()) {
                if (allow(ex, "GET", "PUT") && authorised(ex)) {
                    war(ex, m.group(1), m.group(2));
                }
            } else if (WEBAPPS.matcher(path).matches()) {
                if (allow(ex, "GET", "POST") && authorised(ex)) {
                    webapps(ex, path);
                }
            } else {
                error(ex, 404, "not-found", "No Fusion call at " + path);
            }
        } catch (Exception e) {
            logger.warning(method + " " + path + " failed: " + e);
            error(ex, 500, "internal-error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- login ---------------------------------------------------------------------------------

    private void login(HttpExchange ex) throws IOException {
        String realm = queryParameter(ex, "realmName");
        Map<String, Object> body = jsonObject(ex);
        if (body == null) {
            return;
        }
        Object user = body.get("username");
        Object password = body.get("password");
        if (!realms.contains(realm)) {
            error(ex, 401, "unauthorized", "Unknown realm " + realm);
        } else if (!(user instanceof String) || password == null || !password.equals(users.get(user))) {
            logger.info("Login refused for " + user + " in realm " + realm);
            error(ex, 401, "unauthorized", "Invalid user name or password");
        } else {
            String id = UUID.randomUUID().toString();
            sessions.put(id, new Session((String) user, realm));
            logger.info("Session created for " + user + " in realm " + realm);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
            send(ex, 201, null, null);
        }
    }

    /**
     * Checks the credentials of a call: a Basic header must match a configured user, a session cookie
     * must name a live session (refreshed here). A call with neither passes. Sends the refusal itself.
     */
    private boolean authorised(HttpExchange ex) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                decoded = "";
            }
            int colon = decoded.indexOf(':');
            if (colon > 0 && decoded.substring(colon + 1).equals(users.get(decoded.substring(0, colon)))) {
                return true;
            }
            error(ex, 401, "unauthorized", "Invalid user name or password");
            return false;
        }
        String sessionId = cookie(ex, SESSION_COOKIE);
        if (sessionId == null) {
            return true;
        }
        Session session = sessions.get(sessionId);
        if (session == null) {
            error(ex, 401, "session-timeout", "The session is unknown or has expired");
            return false;
        }
        synchronized (session) {
            long now = System.currentTimeMillis();
            if (now - session.lastRequestTime > idleTimeoutMillis) {
                sessions.remove(sessionId);
                logger.info("Session of " + session.user + " (realm " + session.realm + ") timed out");
                error(ex, 401, "session-idle-timeout", "The session has been idle too long");
                return false;
            }
            session.lastRequestTime = now;
        }
        return true;
    }

    // ---- queries -------------------------------------------------------------------------------

    private void query(HttpExchange ex, String collection, String handler) throws Exception {
        if (handler == null || handler.equals("/")) {
            handler = "/select";
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        String target = solrUrl + "/" + collection + handler + (rawQuery != null ? "?" + rawQuery : "");
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofMinutes(1));
        } catch (IllegalArgumentException e) {
            error(ex, 400, "bad-request", "Invalid query URL: " + e.getMessage());
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            request.POST(HttpRequest.BodyPublishers.ofByteArray(ex.getRequestBody().readAllBytes()));
        } else {
            request.GET();
        }
        HttpResponse<byte[]> response;
        try {
            response = solr.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            error(ex, 502, "bad-gateway", "Solr at " + solrUrl + " did not answer: " + e);
            return;
        }
        String contentType = response.headers().firstValue("Content-Type").orElse(null);
        byte[] body = response.body();
        if (response.statusCode() == 200 && contentType != null && contentType.contains("xml")) {
            body = addFusionQueryId(body, UUID.randomUUID().toString());
            contentType = "application/xml; charset=UTF-8";
        }
        logger.info(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + target.split("\\?")[0]
                + ": " + response.statusCode());
        send(ex, response.statusCode(), contentType, body);
    }

    /**
     * Puts {@code fusionQueryId} into {@code responseHeader/params}.
     */
    private static byte[] addFusionQueryId(byte[] xml, String queryId) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        doc.setXmlStandalone(true);
        Element root = doc.getDocumentElement();
        Element header = child(root, "responseHeader");
        if (header == null) {
            header = element(doc, "lst", "responseHeader");
            root.insertBefore(header, root.getFirstChild());
        }
        Element params = child(header, "params");
        if (params == null) {
            params = element(doc, "lst", "params");
            header.appendChild(params);
        }
        Element id = element(doc, "str", "fusionQueryId");
        id.setTextContent(queryId);
        params.appendChild(id);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "lst".equals(node.getNodeName())
                    && name.equals(((Element) node).getAttribute("name"))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element element(Document doc, String tag, String name) {
        Element element = doc.createElement(tag);
        element.setAttribute("name", name);
        return element;
    }

    private boolean knownProfile(HttpExchange ex, String profile) throws IOException {
        if (profiles.containsKey(profile)) {
            return true;
        }
        error(ex, 404, "not-found", "No query profile " + profile);
        return false;
    }

    // ---- signals -------------------------------------------------------------------------------

    private void signals(HttpExchange ex, String path) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            List<Object> kept = signals.getOrDefault(path, Collections.emptyList());
            synchronized (kept) {
                // Listed from a copy, so that signals arriving meanwhile do not disturb the listing
                kept = new ArrayList<>(kept);
            }
            sendJson(ex, 200, kept);
            return;
        }
        Object body = json(ex);
        if (body == NO_JSON) {
            return;
        }
        if (!(body instanceof List) || !((List<?>) body).stream().allMatch(s -> s instanceof Map)) {
            error(ex, 400, "bad-request", "Signals must be a JSON array of objects");
            return;
        }
        signals.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).addAll((List<?>) body);
        logger.info("POST " + path + ": " + ((List<?>) body).size() + " signal(s) kept");
        send(ex, 204, null, null);
    }

    // ---- web apps ------------------------------------------------------------------------------

    private void webapps(HttpExchange ex, String path) throws IOException {
        Map<String, Map<String, Object>> apps = webapps.computeIfAbsent(path, k -> new ConcurrentHashMap<>());
        if ("GET".equals(ex.getRequestMethod())) {
            List<Object> list = new ArrayList<>();
            apps.keySet().stream().sorted().forEach(id -> list.add(describe(path, apps.get(id))));
            sendJson(ex, 200, list);
            return;
        }
        Map<String, Object> webapp = jsonObject(ex);
        if (webapp == null) {
            return;
        }
        Object id = webapp.get("id");
        if (!(id instanceof String) || ((String) id).trim().isEmpty()) {
            error(ex, 400, "bad-request", "A web app needs an id");
        } else if (apps.putIfAbsent((String) id, webapp) != null) {
            error(ex, 409, "conflict", "Web app " + id + " already exists");
        } else {
            logger.info("POST " + path + ": web app " + id + " created");
            sendJson(ex, 200, webapp);
        }
    }

    private void war(HttpExchange ex, String webappsPath, String id) throws IOException {
        Map<String, Object> webapp = webapps.getOrDefault(webappsPath, Collections.emptyMap()).get(id);
        if (webapp == null) {
            error(ex, 404, "not-found", "No web app " + id);
        } else if ("GET".equals(ex.getRequestMethod())) {
            byte[] war = wars.get(webappsPath + "/" + id);
            if (war == null) {
                error(ex, 404, "not-found", "No war uploaded for web app " + id);
            } else {
                send(ex, 200, "application/octet-stream", war);
            }
        } else {
            byte[] war = ex.getRequestBody().readAllBytes();
            wars.put(webappsPath + "/" + id, war);
            logger.info("PUT " + webappsPath + "/" + id + "/war: " + war.length + " bytes kept");
            sendJson(ex, 200, describe(webappsPath, webapp));
        }
    }

    private Map<String, Object> describe(String webappsPath, Map<String, Object> webapp) {
        Map<String, Object> described = new LinkedHashMap<>(webapp);
        byte[] war = wars.get(webappsPath + "/" + webapp.get("id"));
        if (war != null) {
            described.put("warSize", (long) war.length);
        }
        return described;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static final Object NO_JSON = new Object();

    /** Reads the request body as JSON; sends 400 and returns {@link #NO_JSON} when it is not. */
    private static Object json(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            error(ex, 400, "bad-request", e.getMessage());
            return NO_JSON;
        }
    }

    /** Reads the request body as a JSON object; sends 400 and returns null when it is not one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(HttpExchange ex) throws IOException {
        Object body = json(ex);
        if (body == NO_JSON) {
            return null;
        }
        if (!(body instanceof Map)) {
            error(ex, 400, "bad-request", "Expected a JSON object");
            return null;
        }
        return (Map<String, Object>) body;
    }

    private static boolean allow(HttpExchange ex, String... methods) throws IOException {
        if (Arrays.asList(methods).contains(ex.getRequestMethod())) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", String.join(", ", methods));
        error(ex, 405, "method-not-allowed", ex.getRequestMethod() + " is not allowed here");
        return false;
    }

    private static String queryParameter(HttpExchange ex, String name) {
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                        return pair.substring(eq + 1).trim().replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        sendJson(ex, status, body);
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
