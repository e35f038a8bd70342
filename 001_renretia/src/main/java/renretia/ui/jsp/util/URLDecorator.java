/*
 * Both methods check the track flag first and do nothing when it is off. With it on, rewrite wraps
 * the target URL in a link to the context path plus the redirect service, passing position,
 * offset, result id and field name as parameters. getContainerAttributes gives the matching data
 * attributes for the link element. The flag is fixed at construction.
 */
package renretia.ui.jsp.util;

import javax.servlet.http.HttpServletRequest;

import renretia.html.attr.Attribute;
import renretia.model.Result;
import renretia.ui.jsp.tag.FieldTag;
import renretia.util.Encoder;
import renretia.util.JavaEncoder;

/**
 * Decorates the outbound links of result fields. With tracking on, a link goes through the
 * click-tracking redirect service (/renretia/secure/services/url), which records the click with
 * the result's position, offset and id before redirecting, and the link carries its position as
 * data attributes. With tracking off, links are left as they are.
 */
public class URLDecorator {

    /**
     * This path is appended to the request's context path, so the service is reached inside this
     * web application.
     */
    private static final String REDIRECT_SERVICE = "/renretia/secure/services/url";

    private final boolean track;

    /**
     * Only URL encoding is used here. The parameters are joined with "&amp;" written out, because
     * the link goes into an HTML attribute.
     */
    private final Encoder encoder = new JavaEncoder();

    /**
     * @param track true to send links through the click-tracking redirect
     */
    public URLDecorator(boolean track) {
        this.track = track;
    }

    /**
     * @return the attributes to add to the link element: none with tracking off
     */
    public Attribute[] getContainerAttributes(String url, Result result, long position, long offset) {
        if (!track) {
            return new Attribute[0];
        }
        // Position and offset are written in decimal, e.g. data-pos="3" and data-offset="20".
        return new Attribute[]{
                new Attribute("data-pos", Long.toString(position)),
                new Attribute("data-offset", Long.toString(offset))
        };
    }

    /**
     * @param fieldTag the tag rendering the link; its field names the click type
     * @return the URL to link to, encoded for an HTML attribute with tracking on, e.g.
     * "/app/renretia/secure/services/url?url=http%3A%2F%2Fexample.org%2F&amp;amp;_pos=3&amp;amp;_offset=20&amp;amp;_id=doc-7&amp;amp;_type=url"
     */
    public String rewrite(String url, Result result, long position, long offset, HttpServletRequest request, FieldTag fieldTag) {
        // A null URL stays null even with tracking on, so a field without a link gives no link.
        if (!track || url == null) {
            return url;
        }
        // With tracking on, the request must not be null, since its context path starts the link.
        StringBuilder buf = new StringBuilder(request.getContextPath()).append(REDIRECT_SERVICE);
        // The whole target is URL-encoded, so its own "?", "&" and "=" stay inside the url
        // parameter instead of splitting the redirect's query string.
        buf.append("?url=").append(encoder.encodeForURL(url));
        buf.append("&amp;_pos=").append(position);
        buf.append("&amp;_offset=").append(offset);
        // The _id and _type parameters are left out when the result, its id, the tag or its field
        // name is null.
        if (result != null && result.getId() != null) {
            buf.append("&amp;_id=").append(encoder.encodeForURL(result.getId()));
        }
        if (fieldTag != null && fieldTag.getFieldName() != null) {
            buf.append("&amp;_type=").append(encoder.encodeForURL(fieldTag.getFieldName()));
        }
        return buf.toString();
    }
}
