/*
 * Adapts the shared query factory to links on a page. Query strings gain a leading "?", and the
 * query URL is that same relative link. setParameter edits a link that is already written, working
 * on its HTML-encoded form so that names compare as they appear in the link.
 */
package renretia.ui.jsp.util;

import renretia.model.Query;
import renretia.util.QueryFactoryImpl;

/**
 * The query factory of the tags. On a page a query string is always a link, so
 * {@link #getQueryString(Query)} gives it with its "?" (a link to the query on the current page),
 * encoded for an HTML attribute; {@link #setParameter(String, String, String)} changes one
 * parameter of such a link.
 */
public class JSPQueryFactory extends QueryFactoryImpl {

    /**
     * @return "?" followed by the encoded query string, e.g. "?q=cats&amp;amp;page=2"
     */
    @Override
    public String getQueryString(Query query) {
        // An empty query string gives "?" alone, which links to the current page without
        // parameters.
        return "?" + super.getQueryString(query);
    }

    @Override
    public String getQueryURL(Query query) {
        return getQueryString(query);
    }

    /**
     * @param url   a link whose query string is encoded for HTML, as {@link #getQueryString(Query)}
     *              gives it
     * @param name  the parameter to set, replacing every value it had
     * @param value the value, not encoded
     * @return the link with the parameter set last, e.g. "?q=cats&amp;amp;page=3"
     */
    public String setParameter(String url, String name, String value) {
        int start = url.indexOf('?');
        // Text up to and including "?" is kept as it is. A link without "?" is read entirely as a
        // query string, and the result then has no "?".
        StringBuilder buf = new StringBuilder(start >= 0 ? url.substring(0, start + 1) : "");
        String queryString = start >= 0 ? url.substring(start + 1) : url;
        // The name is encoded the way the link holds it, so "my name" is compared in its
        // URL-encoded, then HTML-encoded form.
        String encodedName = encoder.encodeForHTML(encoder.encodeForURL(name));

        // Trace: "?q=cats&amp;page=2" with page=3 keeps "q=cats&amp;", drops "page=2" and appends
        // "page=3". Empty pieces, from a bare "?" or a doubled separator, are dropped.
        for (String parameter : queryString.split("&amp;")) {
            if (!parameter.isEmpty() && !parameter.split("=", 2)[0].equals(encodedName)) {
                buf.append(parameter).append("&amp;");
            }
        }

        return buf.append(encodedName).append('=').append(encoder.encodeForHTML(encoder.encodeForURL(value))).toString();
    }
}
