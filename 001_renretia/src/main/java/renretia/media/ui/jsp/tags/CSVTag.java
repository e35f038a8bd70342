/*
 * Renders a link to a CSV export service for a search query. The query handed to setQuery goes
 * through queryFactory.clone, and open() then applies fetch, batchSize and fields to the result.
 * open() builds the link from the context path, the services prefix, the service path (or the
 * fixed offline path), conf, the query's string form and the delimiter parameter. It then opens an
 * anchor with class "csv", the tag body renders inside it in html(), and close() ends the anchor.
 * Subclasses can pass another service path to the second constructor and override
 * addQueryParameter to add their own parameters.
 */
package renretia.media.ui.jsp.tags;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.ui.jsp.tag.AbstractTag;

public class CSVTag extends AbstractTag {

    @Inject
    private QueryFactory queryFactory;

    /* Services */
    private String service;

    /* Apply Attributes */
    private String conf;
    private Query query;
    /**
     * These defaults apply unless the tag sets them: 20 results in total, fetched 10 per page.
     */
    private String delimiter = ",";
    /**
     * A value of zero or below leaves the query's own maximum unchanged, because open() only calls
     * setMaxResults when fetch > 0.
     */
    private long fetch = 20;
    private long batchSize = 10;
    private String fields;
    private boolean offline;

    public CSVTag() {

        this("csv", CSVTag.class, "/media/export/csv");
    }

    /**
     * For subclasses: service is the path used after "/renretia/services" whenever offline is
     * false.
     */
    public CSVTag(String cls, Class context, String service) {

        super(cls, context, false, false);

        this.service = service;
    }

    @Override
    public boolean shouldRender() {

        // open() dereferences both query and conf, so nothing renders unless both attributes are
        // set.
        return query != null && conf != null;
    }

    @Override
    public void open() throws JspException, IOException {

        if (fetch > 0) {

            query.setMaxResults(fetch);
        }

        if (batchSize > 0) {

            query.setResultsPerPage(batchSize);
        }

        if (fields != null) {

            query.setFields(fields);
        }

        // build up the url

        StringBuilder buf = new StringBuilder();
        buf.append(getRequest().getContextPath());
        buf.append("/renretia/services");
        // When offline is set, the fixed offline export path replaces whatever service path the
        // constructor was given.
        buf.append(offline ? "/media/export/offline/csv" : service);
        buf.append("/");
        buf.append(conf);
        buf.append("?");
        // Example: context "/app" and conf "products" give
        // "/app/renretia/services/media/export/csv/products?" followed by the query string.
        buf.append(queryFactory.getQueryString(query, true));

        // This is appended after the query string, so every parameter it adds must start with "&".
        addQueryParameter(buf);

        container = a(href(buf.toString()), cls("csv"));
    }

    protected void addQueryParameter(StringBuilder buf) {

        // The delimiter is appended exactly as given, with no URL encoding.
        buf.append("&delimiter=");
        buf.append(delimiter);
    }

    @Override
    public void html() throws JspException, IOException {

        getJspBody().invoke(null);
    }

    @Override
    public void close() throws JspException, IOException {

        container.close();
    }

    public void setConf(String conf) {

        this.conf = conf;
    }

    public void setQuery(Query query) {

        // open() changes the object that queryFactory.clone returns, not the argument itself. The
        // injected queryFactory must already be present when the container calls this setter.
        this.query = queryFactory.clone(query);
    }

    public void setDelimiter(String delimiter) {

        this.delimiter = delimiter;
    }

    public void setFetch(long fetch) {

        this.fetch = fetch;
    }

    public void setBatchSize(long batchSize) {

        this.batchSize = batchSize;
    }

    public void setFields(String fields) {

        this.fields = fields;
    }

    public void setOffline(boolean offline) {

        this.offline = offline;
    }
}
