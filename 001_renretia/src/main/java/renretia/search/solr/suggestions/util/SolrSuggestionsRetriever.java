/*
 * Fetches suggestions for one query by an HTTP GET to a caller-built URL and reads the XML reply
 * into a map from the configured suggester name to its terms. query adds a Basic authentication
 * header when getServiceAccountCredentials finds a user name and password on the platform, and
 * hands a 200 response body to parse. A non-200 status, authentication or I/O exceptions, and a
 * reply lacking the suggester or query entry all end in an empty map.
 */
package renretia.search.solr.suggestions.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.crypto.ConfigurationEncryptor;
import renretia.io.XMLParser;
import renretia.model.Query;
import renretia.platform.Platform;

/**
 * Class used to query Solr to return query suggestions
 */
public class SolrSuggestionsRetriever {
    private static final Logger logger = LoggerFactory.getLogger(SolrSuggestionsRetriever.class);

    private Platform platform;
    /**
     * Name of the suggester block that parse reads from the reply, and the single key of the map
     * it returns.
     */
    private String solrSuggester;

    public SolrSuggestionsRetriever(final Platform platform, final String solrSuggester) {
        this.platform = platform;
        this.solrSuggester = solrSuggester;
    }

    /**
     * A new HTTP client is opened for each call and closed when the try block exits, which happens
     * only after parse has read the response stream.
     */
    public Map<String, List<String>> query(Query query, final String url) {

        logger.debug("Requesting suggestions: {}", url);

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Content-Type", "application/xml");

            UsernamePasswordCredentials credentials = getServiceAccountCredentials();

            if (credentials != null) {
                // BasicScheme.authenticate turns the credentials into an Authorization header;
                // with null credentials the request goes out without one.
                httpGet.addHeader(new BasicScheme().authenticate(credentials, httpGet, null));
            }

            HttpResponse response = client.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return parse(response.getEntity().getContent(), query);
            } else {
                logger.error("Received {} status code with reason phrase: {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }

        } catch (AuthenticationException ex) {
            logger.error("Unable to authenticate.", ex.getMessage());
        } catch (IOException ex) {
            logger.error("Unable to acquire query suggestions.", ex.getMessage());
        }

        // Reached after a non-200 status or a caught exception; callers get the shared,
        // unmodifiable empty map.
        return Collections.EMPTY_MAP;
    }

    /**
     * Reads the platform's "userName" and encrypted "password" parameters, decrypting the password
     * with the injected ConfigurationEncryptor. Credentials are returned only when both are
     * non-empty; otherwise an error is logged and null tells query to send no Authorization
     * header.
     */
    private UsernamePasswordCredentials getServiceAccountCredentials() {
        logger.trace("Checking to see if user impersonation is enabled.");

        ConfigurationEncryptor encryptor = RenreTiaApplication.getInstance().getInjector().getInstance(ConfigurationEncryptor.class);

        String username = platform.getParameterStringValue("userName");
        String password = encryptor.decrypt(platform.getParameterStringValue("password"));


        if (!username.isEmpty() && !password.isEmpty()) {
            return new UsernamePasswordCredentials(username, password);
        }

        logger.error("User has enabled impersonation via a service account but the service account credentials are incomplete.");

        return null;
    }

    /**
     * Walks the parsed XML as nested maps: the top lst$$name map, its suggest entry, that entry's
     * lst$$name map, then the block named by solrSuggester. There, the entry for the query's
     * actual string holds int$$name with numFound and arr$$name with suggestions, whose lst is one
     * map for a single suggestion or an ArrayList of maps for several; each map's str$$name term
     * gives one value.
     */
    protected Map<String, List<String>> parse(final InputStream input, Query query) throws IOException {
        XMLParser parser = new XMLParser();

        Map<String, Object> response = (Map<String, Object>) parser.parse(input);
        Map<String, Object> rootNode = (Map<String, Object>) response.get("lst$$name");
        Map<String, Object> suggestNode = (Map<String, Object>) rootNode.get("suggest");
        Map<String, Object> nextNode = (Map<String, Object>) suggestNode.get("lst$$name");
        Map<String, Object> mySuggesterNode = (Map<String, Object>) nextNode.get(solrSuggester);

        if (mySuggesterNode != null) {

            nextNode = (Map<String, Object>) mySuggesterNode.get("lst$$name");

            // The lookup key is the query's actual string. An entry the response files under any
            // other text (or none, as for an empty query) is not found here, and then there are no
            // suggestions.
            Map<String, Object> queryNode = nextNode != null ? (Map<String, Object>) nextNode.get(query.getValue().getActualAsString()) : null;
            if (queryNode == null) {
                return Collections.EMPTY_MAP;
            }
            nextNode = (Map<String, Object>) queryNode.get("int$$name");

            Map<String, List<String>> suggestions = new LinkedHashMap<>();
            List<String> values = new ArrayList<>();

            // numFound arrives as text, so "2" enters this branch and "0" leaves the term list
            // empty; a non-numeric value throws NumberFormatException, which query does not catch.
            if (Integer.parseInt((String) nextNode.get("numFound")) > 0) {
                logger.debug("Processing query suggestions");
                Map<String, Object> arr = (Map<String, Object>) queryNode.get("arr$$name");
                Map<String, Object> suggestionsNode = (Map<String, Object>) arr.get("suggestions");
                Object lst = suggestionsNode.get("lst");
                if (lst instanceof Map) {
                    Map<String, Object> strName = (Map<String, Object>) ((Map<String, Object>) lst).get("str$$name");
                    Object term = strName.get("term");
                    if (term instanceof String) {
                        values.add((String) term);
                    } else {
                        logger.debug("Unable to retrieve term from Solr suggestions retriever response.");
                    }
                } else if (lst instanceof ArrayList) {
                    for (Map<String, Object> entry : ((ArrayList<Map<String, Object>>) lst)) {
                        Map<String, Object> strName = (Map<String, Object>) entry.get("str$$name");
                        Object term = strName.get("term");
                        if (term instanceof String) {
                            values.add((String) term);
                        } else {
                            logger.debug("Unable to retrieve term from Solr suggestions retriever response.");
                        }
                    }
                } else {
                    logger.debug("Unable to retrieve term from Solr suggestions retriever response");
                }
            } else {
                logger.debug("The response from the Solr suggestions retriever contained no terms.");
            }

            // The suggester key is always added here, so numFound 0 or unreadable terms still give
            // a one-entry map with an empty list, unlike the empty map returned when the suggester
            // or query entry is absent.
            suggestions.put(solrSuggester, values);

            return suggestions;
        } else {
            logger.error("The name of the Solr suggester {} did not match what was returned in the response. Please check your suggestion configuration.", solrSuggester);
        }

        return Collections.EMPTY_MAP;
    }

}
