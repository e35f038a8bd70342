/*
 * Turns a search into a feed built with the ROME library. The "platform" parameter picks a
 * Platform from the provider, whose Response may be transformed by an optional Processor. Each
 * Result then becomes an entry whose title, link, date and description come from result fields
 * named by parameters. Defaults are set in the constructor, and the Parameters base class lets
 * service configuration override them. When the platform cannot be found, search logs an error and
 * returns null.
 */
package renretia.ui.jsp.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Parameters;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;
import renretia.processor.Processor;
import renretia.search.QueryFactory;
import renretia.service.RenreTiaService;
import renretia.util.Encoder;
import renretia.util.html.HTMLCleaner;

/**
 * <p/>
 * This service will return an RSS feed from the results of a search.
 */
@Singleton
public class RSSSearchService extends Parameters implements RenreTiaService {

    private static final Logger logger = LoggerFactory.getLogger(RSSSearchService.class);
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String LINK = "link";
    public static final String TYPE = "type";
    public static final String TITLE_FIELD = "titleField";
    public static final String URL_FIELD = "urlField";
    public static final String CONTENT_FIELD = "contentField";
    public static final String DATE_FIELD = "dateField";
    @Inject
    private ConfiguredPlatformProvider provider;
    @Inject
    private QueryFactory queryFactory;
    @Inject
    private Encoder encoder;


    /**
     * "platform" is declared with no value, so it has to come from the service configuration; the
     * other parameters get usable defaults.
     */
    public RSSSearchService() {
        setParameter(new Parameter("platform"));
        // The value must be one of the feed types SyndFeedImpl supports; those are listed at debug
        // level below.
        setParameterValue(TYPE, "rss_1.0");
        setParameterValue(TITLE_FIELD, "title");
        setParameterValue(URL_FIELD, "url");
        setParameterValue(DATE_FIELD, "date");
        setParameterValue(CONTENT_FIELD, "content");

        // A throwaway SyndFeedImpl is created only to log the supported feed types, and only when
        // debug is on.
        if (logger.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            for (Object type : new SyndFeedImpl().getSupportedFeedTypes()) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(type);
            }

            logger.debug("Supported feed types: " + buf.toString());
        }
    }

    /**
     * Calls the search method with a null response processor
     *
     * @param query a query object
     * @return a SyndFeed object containing the results as entries
     */
    public SyndFeed search(final Query query) {
        // No processor is given, so the platform's response is used as it is.
        return search(query, null);
    }

    /**
     * Calls the Search Service to find some Search Results which are then returned as an RSS feed. You are required
     * to specify the Transactional Search Service to call and the search engine type in the Service definition.
     *
     * @param query             a query object
     * @param responseProcessor an optional response processor
     * @return a SyndFeed object containing the results as entries
     * @see renretia.model.Query
     * @see renretia.model.Response
     * @see renretia.processor.Processor
     */
    public SyndFeed search(final Query query, final Processor<Response> responseProcessor) {
        logger.debug("Creating RSS feed");

        // Send the query to the search service and get the response object
        Platform platform = provider.get(getParameterStringValue("platform"));
        // An unknown platform name makes the method log an error and return null instead of a
        // feed, so callers must check for null.
        if (platform != null) {
            Response response = platform.search(query);

            if (responseProcessor != null) {
                // The processor's return value replaces the response, so it may hand back a
                // different object.
                response = responseProcessor.change(response);
            }

            // We create a single RSS feed here and add the entries
            SyndFeed feed = new SyndFeedImpl();
            // The feed type comes from the TYPE parameter, "rss_1.0" unless configuration changes
            // it.
            feed.setFeedType(getParameterStringValue(TYPE));

            // Either create one from the Query object or re-read from the service configuration
            if (!hasParameter(TITLE)) {
                // Without a configured title, one is built from the query value and each filter,
                // each part followed by "/". A query "java" with one filter "books" gives
                // "Search/java/books/", and an empty query with no filters gives "Search/".
                StringBuffer buf = new StringBuffer();
                if (query.hasValue()) {
                    buf.append(query.getValue().getDisplay());
                    buf.append("/");
                }
                if (query.getFilters().size() > 0) {
                    for (Filter f : query.getFilters()) {
                        buf.append(f.getValue().getDisplay());
                        buf.append("/");
                    }
                }

                feed.setTitle("Search/" + buf.toString());
            } else {
                feed.setTitle(getParameterStringValue(TITLE));
            }

            // This "link" should be the link of the search page so that it can be included in the service configuration
            // as a parameter. The Query String generated from the query object can be appended. This is like a bookmark.
            feed.setLink(getParameterStringValue(LINK) + "?" + encoder.decodeFromHTML(queryFactory.getQueryString(query)));

            // If a description parameter is specified in the service configuration, use that, otherwise skip it
            if (hasParameter(DESCRIPTION)) {
                // LINK has no default value, unlike the description, which is simply left out when
                // not configured.
                feed.setDescription(getParameterStringValue(DESCRIPTION));
            }

            // Populate the feed with the entries
            List entries = new ArrayList();
            // Every result becomes an entry, even when none of the named fields exist; a warning
            // is logged for each missing field of each result.
            for (Result result : response.getResults()) {

                SyndEntry entry = new SyndEntryImpl();
                // Field names are read again for each result. An empty name turns the field off,
                // but still logs a warning.
                String titleField = getParameterStringValue(TITLE_FIELD);
                if (!titleField.equals("") && result.getFields().containsKey(titleField)) {
                    // Markup is stripped from the title with HTMLCleaner before it is set.
                    entry.setTitle(HTMLCleaner.clean(result.getFields().get(titleField).getValue().getDisplay()));
                } else {
                    logger.warn(String.format("Title field [%s] not found!", titleField));
                }

                String urlField = getParameterStringValue(URL_FIELD);
                if (!urlField.equals("") && result.getFields().containsKey(urlField)) {
                    entry.setLink(result.getFields().get(urlField).getValue().getDisplay());
                } else {
                    logger.warn(String.format("URL field [%s] not found!", urlField));
                }

                String dateField = getParameterStringValue(DATE_FIELD);
                if (!dateField.equals("") && result.getFields().containsKey(dateField) &&
                        result.getFields().get(dateField).getValue().getActual() instanceof Date) {
                    // A date is set only when the field's actual value is a java.util.Date; date
                    // strings are not parsed and count as missing.
                    entry.setPublishedDate((Date) result.getFields().get(dateField).getValue().getActual());
                } else {
                    logger.warn(String.format("Date field [%s] not found!", dateField));
                }

                String contentField = getParameterStringValue(CONTENT_FIELD);
                if (!contentField.equals("") && result.getFields().containsKey(contentField)) {
                    SyndContent description = new SyndContentImpl();
                    // The value is the cleaned text placed between the literal strings "<![CDATA["
                    // and "]]>", while its type is declared as text/plain.
                    description.setType("text/plain");
                    StringBuilder val = new StringBuilder();
                    val.append("<![CDATA[");
                    val.append(HTMLCleaner.clean(result.getFields().get(contentField).getValue().getDisplay()));
                    val.append("]]>");
                    description.setValue(val.toString());
                    entry.setDescription(description);
                } else {
                    logger.warn(String.format("Contents field [%s] not found!", contentField));
                }

                entries.add(entry);
            }

            // A raw List is used because the ROME feed API takes untyped entry lists.
            feed.setEntries(entries);

            return feed;
        }

        // Reached only when the provider returned no platform for the configured name.
        logger.error(String.format("Platform [%s] not available! Check your service configuration.", getParameterStringValue("platform")));
        return null;
    }

}
