/*
 * Answers GET requests by fetching the URL given in the "url" parameter and copying that
 * resource's headers, status and body back to the caller. Allowed hosts come from the "domains"
 * value of the "services/proxy" config and are kept in a static set shared by every instance. A
 * host outside that set, or any host when no list is configured, gets a 404. Outgoing headers are
 * the incoming ones, filtered by blacklist and whitelist settings, plus fixed headers from
 * "services/proxy/headers". Redirects are followed only to hosts that pass the same domain check.
 */
package renretia.ui.jsp.service;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

/**
 * This Servlet allows you to call external resources in on servlet. This can be used, for example, to get over
 * cross-domain Ajax problems.
 */
@ServletPath(path = ProxyServlet.PATH)
public class ProxyServlet extends RenreTiaServlet {

    /**
     * JSPModule adds its "/renretia/services" prefix, so the servlet answers at
     * "/renretia/services/proxy".
     */
    public static final String PATH = "/proxy";
    public static final String URL_PARAMETER = "url";
    public static final String DOMAINS_PARAMETER = "domains";
    public static final String INCLUDE_HEADERS_PARAMETER = "include-headers";
    public static final String INCLUDE_HEADERS_WHITELIST_PARAMETER = "include-headers-whitelist";
    public static final String INCLUDE_HEADERS_BLACKLIST_PARAMETER = "include-headers-blacklist";

    private static final Logger logger = LoggerFactory.getLogger(ProxyServlet.class);
    @Inject
    private Fig fig;
    /**
     * a list of domains which are allowed to be proxied
     */
    private static Set<String> domains;
    /**
     * follows a redirect only to an allowed domain; any other is handed back as it came
     */
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy() {
        // The parent decides whether the status is a redirect at all. Only then is the Location
        // host checked against the allowed domains. A missing header, or a relative location with
        // no host, is left to the default handling. When this returns false, the 3xx response
        // itself is passed back to the caller.
        @Override
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
            if (!super.isRedirected(request, response, context)) {
                return false;
            }
            Header location = response.getFirstHeader("location");
            String host = location != null ? createLocationURI(location.getValue()).getHost() : null;
            return host == null || isAllowed(host);
        }
    };

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // request the proxy config
        Config proxyConfig = fig.get("services", "proxy");
        // Holds the fixed header name/value pairs added to every outgoing request; it may be null.
        Config headerConfig = fig.get("services", "proxy", "headers");

        // get and validate the URL to proxy
        URL url = new URL(request.getParameter(URL_PARAMETER));
        // get the domains which this proxy is allowed to access; without them it fetches nothing
        if (domains == null && proxyConfig != null && proxyConfig.has(DOMAINS_PARAMETER)) {
            // Lowercased once here, while isAllowed lowercases the host, so matching ignores case.
            // Entries are split but not trimmed here: "a.com, b.com" gives {"a.com", " b.com"},
            // and isAllowed trims each one when comparing. An empty value leaves the set null.
            if (!proxyConfig.value(DOMAINS_PARAMETER).as_string().isEmpty()) {
                domains = new HashSet<>(Arrays.asList(proxyConfig.value(DOMAINS_PARAMETER).as_string().toLowerCase().split(",")));
            }
        }
        // With no configured list, this refuses every request, so the proxy fetches nothing until
        // "domains" is set.
        if (domains == null || !isAllowed(url.getHost())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "This proxy does not allow retrieving content from this domain.");
            return;
        }

        logger.debug("Requesting {} by proxy", url);
        // Only GET is proxied; toExternalForm keeps the target's own query string.
        HttpUriRequest requestForResource = new HttpGet(url.toExternalForm());
        // iterate over all request headers and add them to the outgoing request
        // there is a blacklist and a whitelist to allow further control
        addRequestHeaders(request, requestForResource, proxyConfig, headerConfig);
        // check if the content type has been overridden via parameter, and use that on the outgoing response if set
        String contentTypeOverride = request.getParameter("contentType");

        // get the response stream from the requested resource; the client and the response are closed when done
        try (CloseableHttpClient client = HttpClientBuilder.create().setRedirectStrategy(redirectStrategy).build();
             CloseableHttpResponse responseForResource = client.execute(requestForResource)) {

            // add all the headers to the ongoing response
            for (Header header : responseForResource.getAllHeaders()) {

                // override Content-Type if set as request param
                if (header.getName().equals("Content-Type") && contentTypeOverride == null) {
                    // The upstream Content-Type is applied only when no override was given;
                    // otherwise it is skipped here and the override is set after the loop.
                    response.setContentType(header.getValue());
                } else {
                    // The first occurrence of a name is added, and any later one replaces it. A
                    // header repeated upstream therefore ends up with only its last value, and any
                    // header the container had already set is overwritten.
                    if (response.containsHeader(header.getName())) {
                        response.setHeader(header.getName(), header.getValue());
                    } else {
                        response.addHeader(header.getName(), header.getValue());
                    }
                }
            }
            // Falls back to 502 when the upstream response carries no status line.
            response.setStatus(responseForResource.getStatusLine() != null ? responseForResource.getStatusLine().getStatusCode() : HttpServletResponse.SC_BAD_GATEWAY);


            if (contentTypeOverride != null) {
                logger.debug("Overriding proxied content type with supplied contentType parameter value: {}", contentTypeOverride);
                // Set after the header loop, so the parameter always wins over the upstream type.
                response.setContentType(contentTypeOverride);
            }

            // copy all of the data in the response, if it has any (a 204 or 304 has none), into the output response for this Servlet
            if (responseForResource.getEntity() != null) {
                // The body is streamed straight through without buffering; the entity's own stream
                // is released when the response closes at the end of the try block.
                IOUtils.copy(responseForResource.getEntity().getContent(), response.getOutputStream());
            }
            // Commits the response before the try-with-resources closes the upstream response and
            // the client.
            response.flushBuffer();
        }
    }

    /**
     * Adds incoming request headers (as specified by the blacklist and whitelist configuration), and those defined in
     * the config files, to the outgoing request.
     *
     * @param request            the incoming request, containing the original request headers
     * @param requestForResource the outgoing request which will be sent to the requested URL
     * @param proxyConfig        the configuration specifying any whitelisted or blacklisted headers
     * @param headerConfig       the configuration specifying any fixed or additional header key-value pairs
     */
    protected void addRequestHeaders(final HttpServletRequest request, final HttpUriRequest requestForResource, final Config proxyConfig, final Config headerConfig) {
        if (proxyConfig != null) {
            // Incoming headers are forwarded only when "include-headers" is present and true;
            // otherwise only the fixed headers below are sent.
            if (proxyConfig.has(INCLUDE_HEADERS_PARAMETER) && proxyConfig.value(INCLUDE_HEADERS_PARAMETER).as_boolean()) {
                // Blacklist and whitelist entries are matched to these names by exact,
                // case-sensitive String equality.
                List<String> headers = Collections.list(request.getHeaderNames());
                if (proxyConfig.has(INCLUDE_HEADERS_BLACKLIST_PARAMETER)) {
                    // The blacklist is applied first and the whitelist second. An empty whitelist
                    // places no restriction, so with both lists set, a header must be whitelisted
                    // and not blacklisted.
                    headers.removeAll(getValuesInList(proxyConfig, INCLUDE_HEADERS_BLACKLIST_PARAMETER));
                }
                if (proxyConfig.has(INCLUDE_HEADERS_WHITELIST_PARAMETER)) {
                    List<String> headersToInclude = getValuesInList(proxyConfig, INCLUDE_HEADERS_WHITELIST_PARAMETER);
                    if (headersToInclude.size() > 0) {
                        headers.retainAll(headersToInclude);
                    }
                }

                headers.forEach((headerName) -> {
                    // getHeader gives only the first value of a header the client sent more than
                    // once.
                    requestForResource.addHeader(headerName, request.getHeader(headerName));
                    logger.trace("Adding incoming header to proxied request {}: {}", headerName, request.getHeader(headerName));
                });
            }
        }
        // Fixed headers are added after the forwarded ones rather than replacing them, so a name
        // present in both is sent twice.
        if (headerConfig != null && headerConfig.map(false) != null && headerConfig.map(false).size() > 0) {
            for (Map.Entry<String, Value> header : headerConfig.map(false).entrySet()) {
                requestForResource.addHeader(header.getKey(), header.getValue().as_string());
                logger.trace("Adding fixed header to proxied request {}: {}", header.getKey(), header.getValue().as_string());
            }
        }
    }

    /**
     * Splits a comma-separated config value and trims each part: "Cookie, Host" gives ["Cookie",
     * "Host"]. A missing or empty value gives an empty immutable list. The list from Arrays.asList
     * is fixed-size but allows replaceAll.
     */
    private List<String> getValuesInList(Config config, String name) {
        if (config != null && config.has(name)) {
            String values = config.value(name).as_string();
            if (!values.isEmpty()) {
                List<String> listOfValues = Arrays.asList(values.split(","));
                listOfValues.replaceAll(String::trim);
                return listOfValues;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Checks to see if the host passed in is allowed to be proxied by this
     * facility.
     *
     * @param host the host to be checked
     * @return true if the host is allowed, or false otherwise
     */
    private boolean isAllowed(String host) {
        boolean allowed = false;
        // The domains set must be non-null here. doGet checks that before calling, and redirects
        // happen only after doGet has passed that check.
        String lowerHost = host.toLowerCase();
        // The loop stops at the first domain that matches.
        for (Iterator<String> it = domains.iterator(); !allowed && it.hasNext(); ) {
            String domain = it.next().trim();
            if (domain.isEmpty()) {
                continue;
            }
            // A leading dot matches the bare domain and any subdomain: ".example.com" allows
            // "example.com" and "a.example.com".
            if (domain.startsWith(".")) {
                allowed = lowerHost.endsWith(domain) || lowerHost.equals(domain.substring(1));
            } else {
                // Without a dot, "example.com" allows itself and "a.example.com" but not
                // "badexample.com", because the suffix must include the dot.
                allowed = lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
            }
        }
        if (logger.isDebugEnabled() && !allowed) {
            logger.debug("host {} is not allowed", host);
        }

        return allowed;
    }

}
