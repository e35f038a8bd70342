/*
 * Records a click and then sends the browser to the requested URL. The request must carry a url
 * parameter, and either that URL or the Referer header must pass isThisHost; otherwise a 400 is
 * returned and no event is posted. Parameters whose names start with an underscore are decoded and
 * mapped onto the ClickEvent, with known names going to typed setters and the rest to free-form
 * properties, while unprefixed parameters are ignored. The event also carries the current user and
 * the Query passed to doGet, and it is posted before the redirect is sent.
 */
package renretia.activity.service.secure;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.http.event.ClickEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.security.SecurityProvider;
import renretia.ui.jsp.servlet.SecureRenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;

@ServletPath(path = "/url")
public class RedirectServlet extends SecureRenreTiaServlet {

    public static final String SERVICE_URI_PREFIX = "/url";

    /**
     * The query string parameter identifying the target URL.
     */
    public static final String URL_PARAMETER = "url";

    /**
     * The query string parameter identifying the click event transaction's offset - typically used for paginated results.
     */
    public static final String OFFSET_PARAMETER = "offset";

    /**
     * The query string parameter identifying the click event transaction's position on the page
     */
    public static final String POSITION_PARAMETER = "pos";

    /**
     * The query string parameter used to identify the click event type
     */
    public static final String TYPE_PARAMETER = "type";

    /**
     * The query string parameter used to identify the platform/click channel for the click event
     */
    public static final String PLATFORM_PARAMETER = "platform";

    /**
     * The query string parameter used to identify the object identifier associated with the click event
     */
    public static final String ID_PARAMETER = "id";

    /**
     * The query string parameter used to identify the object's title associated with the click event
     */
    public static final String LABEL_PARAMETER = "label";

    /**
     * Query string parameter are encoded using a leading underscore as a prefix to denote that they are to be indexed as event properties
     */
    private static final String CUSTOM_PARAMETER_PREFIX = "_";

    private static final Logger logger = LoggerFactory.getLogger(RedirectServlet.class);

    @Inject
    private EventBus eventBus;

    @Inject
    private QueryFactory queryFactory;

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    @Override
    @SuppressWarnings({"unchecked", "to-string"})
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Query query, Config conf) throws ServletException, IOException {
        String url = request.getParameter(URL_PARAMETER);

        // If no URL supplied then log and do nothing
        if (url != null) {
            // Only to this site, or from a link on one of its pages (the tracked result links)
            if (!renretia.service.servlet.RedirectServlet.isThisHost(request, url)
                    && !renretia.service.servlet.RedirectServlet.isThisHost(request, request.getHeader("Referer"))) {
                // sendError commits the response, so the early return keeps sendRedirect below
                // from running on a committed response.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "This service only redirects to this site or from its pages.");
                return;
            }

            // Unlike the click tracking service, this event is tied to the user from the security
            // provider.
            ClickEvent event = new ClickEvent(url, securityProvider.getUser(), renretiaContextProvider.getContext(request, response));

            // Copy all other parameters as properties - ensuring they are encoded as such
            Set keys = request.getParameterMap().keySet();

            for (Object key : keys) {
                String parameterKey = (String)key;
                String value = request.getParameter(parameterKey);

                // Only underscore-prefixed names are read, so a plain url, offset or pos parameter
                // never reaches the event; for example, _pos=3 sets the position to 3 and _foo=bar
                // stores property foo.
                if (isParameterEncoded(parameterKey)) {
                    String param = decodeParameter(parameterKey);

                    // Matching is case-insensitive, so _OFFSET and _offset both set the offset; a
                    // non-numeric value throws NumberFormatException and no redirect happens.
                    if (param.equalsIgnoreCase(OFFSET_PARAMETER)) {
                        long offset = Long.parseLong(value);
                        event.setOffset(offset);
                    } else if (param.equalsIgnoreCase(POSITION_PARAMETER)) {
                        long position = Long.parseLong(value);
                        event.setPos(position);
                    } else if (param.equalsIgnoreCase(URL_PARAMETER)) {
                        // skip url as we already used this
                    } else if (param.equalsIgnoreCase(TYPE_PARAMETER)) {
                        event.setType(value);
                    } else if (param.equalsIgnoreCase(ID_PARAMETER)) {
                        event.setId(value);
                    } else if (param.equalsIgnoreCase(LABEL_PARAMETER)) {
                        event.setLabel(value);
                    } else if (param.equalsIgnoreCase(PLATFORM_PARAMETER)) {
                        event.setPlatform(value);
                    } else {
                        // Any other prefixed name is stored under its decoded name; for example,
                        // _source=mail becomes property source.
                        event.put(param, value);
                    }
                }
            }

            event.setQuery(query);

            eventBus.post(event);

            logger.trace("Intercepting URL {}", url);
            // Posting comes first, so the click is recorded before the redirect commits the
            // response.
            response.sendRedirect(url);

        } else {
            // With no url, nothing is written to the response here, neither a redirect nor an
            // error status.
            logger.error("No URL parameter supplied");
        }
    }

    /**
     * Builds the name a link must use for a parameter to be read by doGet; for example,
     * encodeParameter("label") gives "_label".
     */
    public static String encodeParameter(String parameter) {
        return CUSTOM_PARAMETER_PREFIX + parameter;
    }

    public static boolean isParameterEncoded(String parameter) {
        return (parameter != null && parameter.startsWith(CUSTOM_PARAMETER_PREFIX));
    }

    /**
     * Strips the prefix by its length without checking that it is there, so callers test
     * isParameterEncoded first; "_label" gives "label".
     */
    public static String decodeParameter(String parameter) {
        return parameter.substring(CUSTOM_PARAMETER_PREFIX.length());
    }
}
