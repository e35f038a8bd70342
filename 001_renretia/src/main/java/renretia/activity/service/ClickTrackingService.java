/*
 * Turns a GET request into a ClickEvent and posts it on the injected event bus, writing nothing to
 * the response. Unlike the secure redirect servlet, it attaches no user to the click.
 */
package renretia.activity.service;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.http.event.ClickEvent;
import renretia.http.filter.RenretiaContextProvider;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

@ServletPath(path = "/activity/click")
public class ClickTrackingService extends RenreTiaServlet {

    private static final Logger logger = LoggerFactory.getLogger(ClickTrackingService.class);

    public static final String SERVICE_URI_PREFIX = "/activity/click";

    public static final String URL_PARAMETER = "url";

    public static final String OFFSET_PARAMETER = "offset";

    public static final String POSITION_PARAMETER = "pos";

    @Inject
    private EventBus eventBus;

    @Inject
    private RenretiaContextProvider renretiaContextProvider;

    public ClickTrackingService() {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String url = request.getParameter(URL_PARAMETER);

        // If no URL supplied then log and do nothing
        if (url != null) {
            // The user argument is null here, so the event carries only the context built from the
            // request and response.
            ClickEvent event = new ClickEvent(url, null, renretiaContextProvider.getContext(request, response));

            if (request.getParameter(OFFSET_PARAMETER) != null) {
                // A non-numeric value throws NumberFormatException out of doGet before the event
                // is posted, so that click is lost.
                long offset = Long.parseLong(request.getParameter(OFFSET_PARAMETER));
                event.setOffset(offset);
            }

            if (request.getParameter(POSITION_PARAMETER) != null) {
                long position = Long.parseLong(request.getParameter(POSITION_PARAMETER));
                event.setPos(position);
            }

            // Copy all parameters as properties
            Enumeration<String> parameterNames = request.getParameterNames();
            // This copy also includes url, offset and pos as raw strings; for a repeated
            // parameter, getParameter yields only its first value.
            while (parameterNames.hasMoreElements()) {
                String parameter = parameterNames.nextElement();
                event.put(parameter, request.getParameter(parameter));
            }

            // Posting comes after every property is set, since subscribers may read the event
            // while it is being posted.
            eventBus.post(event);

            logger.trace("Logging click for URL {}", url);
        } else {
            logger.error("No URL parameter supplied");
        }

    }

}
