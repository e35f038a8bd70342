/*
 * Performs a single HTTP GET against a configured URL and wraps the outcome in a RestfulResponse.
 * A caller either constructs an instance, sets cookies, basic-auth credentials, a proxy and extra
 * headers through the setters, and then calls get(), or uses the static get shortcut, which sets
 * only cookies. get() builds a new client for each call and passes it through
 * HttpClientSecuritySpecification for https URLs. It sends cookies through a per-call cookie store
 * and headers on the request. For a 2xx status it returns the body, parsed by the
 * LabelledTreeParser or read as text, together with the cookies left in the store.
 */
package renretia.ui.jsp.util.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.io.LabelledTreeParser;
import renretia.util.KeyValuePair;
import renretia.util.query.ParameterUtils;

public class RestfulWebServiceClient {

    private static final Logger logger = LoggerFactory.getLogger(RestfulWebServiceClient.class);

    /**
     * setHeaders(String) splits on this, so "a&b" gives the pieces "a" and "b", and each piece
     * goes to ParameterUtils.parseKeyValue.
     */
    public static final String DEFAULT_HEADER_SEPARATOR = "&";

    protected String url;
    protected LabelledTreeParser parser;
    /**
     * Turned into cookies bound to the URL's host on each get(); null means no cookies are sent.
     */
    protected NameValuePair[] cookies;
    protected String userName;
    protected String password;
    protected String proxy;
    /**
     * Starts empty and addHeader appends to it; setHeaders(List) replaces it, and a null list
     * makes get() skip extra headers.
     */
    protected List<NameValuePair> headers = new ArrayList<NameValuePair>();
    protected PreemptiveAuthInterceptor.AuthenticationScheme scheme = PreemptiveAuthInterceptor.AuthenticationScheme.BASIC;

    public RestfulWebServiceClient(final String url, final LabelledTreeParser parser) {
        this.url = url;
        this.parser = parser;
    }

    public void setScheme(final PreemptiveAuthInterceptor.AuthenticationScheme scheme) {
        this.scheme = scheme;
    }

    public void setCookies(final NameValuePair[] cookies) {
        this.cookies = cookies;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setProxy(final String proxy) {
        this.proxy = proxy;
    }

    public void setHeaders(final List headers) {
        this.headers = headers;
    }

    /**
     * Appends to the headers already collected; null or empty input adds nothing, and a piece for
     * which parseKeyValue returns null is skipped.
     */
    public void setHeaders(final String headers) {
        if (headers != null && !headers.isEmpty()) {
            for (String s : headers.split(DEFAULT_HEADER_SEPARATOR)) {
                final KeyValuePair header = ParameterUtils.parseKeyValue(s);
                if (header != null) {
                    addHeader(header.getKey().toString(), header.getValue().toString());
                }
            }
        }
    }

    /**
     * A null or empty name is dropped without notice; repeated names are all kept and all sent.
     */
    public void addHeader(String name, String value) {
        if (name != null && !name.isEmpty()) {
            this.headers.add(new NameValuePair(name, value));
        }
    }

    /**
     * Shortcut for a one-off request carrying only cookies; calling it with no cookies passes an
     * empty array, so none are sent.
     */
    public static RestfulResponse get(final String url, final LabelledTreeParser parser,
            NameValuePair... cookies) {
        final RestfulWebServiceClient client = new RestfulWebServiceClient(url, parser);
        client.setCookies(cookies);
        return client.get();
    }

    /**
     * Each call builds a fresh client and cookie store, so received cookies are not kept between
     * calls, and shuts the client's connections down again. An exception inside the request block
     * is caught and yields ERROR with an empty body.
     */
    public RestfulResponse get() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        CookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        // The prefix check is case-insensitive; if the security setup throws, the plain client
        // built above is kept and the request still goes out.
        if (url != null && url.toLowerCase().startsWith("https")) {
            try {
                httpClient = HttpClientSecuritySpecification.getInstance()
                        .apply(httpClient);
            } catch (Exception e) {
                logger.error("Exception when initialising SSL context - using the unsecured client", e);
            }
        }
        // host stays empty when the URL cannot be parsed, so the cookies below are then created
        // with an empty host.
        String host = "";
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException mfe) {
            logger.error("Malformed URL {}", url);
        }

        if (notEmpty(proxy)) {

            logger.trace("Connecting to {} via proxy {}", url, proxy);

            proxy = proxy.toLowerCase();
            int i = proxy.indexOf("://");
            String proxySchema = "http";
            if (i > 0) {
                proxySchema = proxy.substring(0, i);
                proxy = proxy.substring(i + 3);
            }

            String[] parts = proxy.split(":");
            String proxyHost = parts[0];
            int proxyPort = parts.length > 1 ? Integer.parseInt(parts[1]) : 80;
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(proxyHost, proxyPort, proxySchema));
        }

        // Creates an HTTP GET request
        HttpGet httpGet = new HttpGet(url);

        try {

            // If the password and username are not empty
            // send them along with the request for authentication
            if (notEmpty(userName) && notEmpty(password)) {
                // The Authorization header is added before sending, so the first request already
                // carries the credentials without waiting for a 401 challenge; both values must be
                // non-empty.
                httpGet.addHeader(new BasicScheme().authenticate(
                        new UsernamePasswordCredentials(userName, password), httpGet, httpContext));
                logger.trace("Adding credentials for basic authentication for {}", url);
            }

            // If the cookies are supplied
            // add them as cookies to the request
            if (cookies != null) {
                for (NameValuePair cookie : cookies) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Adding cookie {} = {} to HTTP request for {}", cookie.getName(), cookie.getValue(), url);
                    }
                    // Cookies go into the context's store rather than onto the request, so the
                    // client attaches them only where the host and path match.
                    cookieStore.addCookie(HttpUtils.createCookie(cookie.getName(), cookie.getValue(), host));
                }
            }

            // Add any headers to the GET request
            if (headers != null) {
                for (NameValuePair header : headers) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Adding header {} = {} to HTTP request for {}", header.getName(), header.getValue(), url);
                    }
                    // addHeader rather than setHeader, so a name listed twice produces two header
                    // lines.
                    httpGet.addHeader(header.getName(), header.getValue());
                }
            }

            if (logger.isTraceEnabled()) {
                // Attached only when trace logging is on; it logs the headers as the client
                // actually sends them, including cookie headers the client adds itself.
                httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                    @Override
                    public void process(final HttpRequest httpRequest, final HttpContext httpContext)
                            throws HttpException, IOException {

                        logger.trace("Request headers for {}", url);

                        for (Header header : httpRequest.getAllHeaders()) {
                            // Credentials are not written to the log
                            String value = "Authorization".equalsIgnoreCase(header.getName()) ? "****" : header.getValue();
                            logger.trace("\t{} = {}", header.getName(), value);
                        }
                    }
                });
            }

            HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The leading digit decides the branch: 200 to 299 count as success, and any other
            // status, including 3xx, goes to the error branch.
            char statusCategory = String.valueOf(statusCode).charAt(0);

            HttpEntity entity = httpResponse.getEntity();

            if (logger.isTraceEnabled()) {
                logger.trace("Response headers from {}", url);

                for (Header header : httpResponse.getAllHeaders()) {
                    logger.trace("\t{} = {}", header.getName(), header.getValue());
                }
            }

            if (statusCategory == '2') {
                // A reply without a body, such as a 204, is a success with no content.
                Object response = null;
                if (parser != null && entity != null) {
                    response = parser.parse(entity.getContent());
                } else if (entity != null) {
                    // Lines are rejoined with "\n", so CRLF endings become LF and each line ends
                    // with a newline. The reader decodes with the platform default charset.
                    StringBuffer buf = new StringBuffer(4096);
                    String line;
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    try {
                        while ((line = reader.readLine()) != null) {
                            buf.append(line);
                            buf.append("\n");
                        }
                    } finally {
                        reader.close();
                    }
                    response = buf.toString();
                }

                final RestfulResponse restfulResponse = new RestfulResponse(RestfulResponse.Status.SUCCESS, response);

                // The store holds the cookies this request sent as well as those the response set,
                // so the returned cookies include the request's own cookies unless the response
                // replaced them.
                if (cookieStore != null && cookieStore.getCookies() != null) {
                    for (Cookie cookie : cookieStore.getCookies()) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("\tReceiving cookie {} = {} in HTTP response from {}", cookie.getName(), cookie.getValue(), url);
                        }
                        restfulResponse.addCookie(cookie.getName(), cookie.getValue());
                    }
                }

                return restfulResponse;

            } else {
                logger.error("Failed to authenticate - error code {}", httpResponse.getStatusLine());
                // The body is not read; the status line object itself becomes the payload.
                return new RestfulResponse(RestfulResponse.Status.ERROR, httpResponse.getStatusLine());
            }
        } catch (Exception e) {
            // Any failure here, such as a parse or I/O error, lands in this block and falls
            // through to the ERROR result after the finally block runs.
            e.printStackTrace();
        } finally {
            // The body has been read by then; this closes the call's connection.
            httpClient.getConnectionManager().shutdown();
        }

        return new RestfulResponse(RestfulResponse.Status.ERROR, "");

    }

    /**
     * Used for the proxy and credentials, where null and "" both mean unset.
     */
    private boolean notEmpty(String val) {
        return val != null && val.length() > 0;
    }
}
