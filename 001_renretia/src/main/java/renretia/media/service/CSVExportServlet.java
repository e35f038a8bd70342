/*
 * Handles the CSV export request. It resolves the platform from the {conf} path part and answers
 * 404 when none exists. It then sets the CSV content type and any subclass headers. Finally it
 * streams the query's results through a CSVExportBatchPlatform into the response writer.
 * Subclasses change only the headers, through addHeaders.
 */
package renretia.media.service;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.media.csv.CSVExportBatchPlatform;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;

/**
 * Writes the results of the query (the request parameters, as CSVTag links them) on the platform
 * named by {conf} as CSV, page by page: GET /renretia/services/media/export/csv/{conf}?q=..
 */
@ServletPath(path = CSVExportServlet.PATH + "/{conf}")
public class CSVExportServlet extends RenreTiaServlet {

    private static final Logger logger = LoggerFactory.getLogger(CSVExportServlet.class);

    public static final String PATH = "/media/export/csv";
    public static final String DELIMITER_PARAMETER = "delimiter";

    @Configure.Value
    private String conf;

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    @Inject
    private EventBus eventBus;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config config) throws ServletException, IOException {

        // A null or empty conf is never passed to the provider; it is treated like an unknown
        // platform.
        Platform platform = conf == null || conf.isEmpty() ? null : platformProvider.get(conf);
        if (platform == null) {
            logger.warn("No platform [{}] to export from", conf);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown platform");
            return;
        }

        logger.debug("Exporting CSV from [{}]", conf);
        // The content type, with its UTF-8 charset, is set before getWriter so the writer uses
        // that charset. Headers must also precede the first write, which is why addHeaders runs
        // here.
        resp.setContentType("text/csv;charset=UTF-8");
        addHeaders(resp, conf);

        // The delimiter parameter goes to the CSV platform as given, and is null when the request
        // leaves it out.
        CSVExportBatchPlatform export = new CSVExportBatchPlatform(platform, eventBus, req.getParameter(DELIMITER_PARAMETER));
        export.setWriter(resp.getWriter());
        export.search(query);
    }

    /**
     * Hook for further response headers, set before the CSV is written.
     */
    protected void addHeaders(HttpServletResponse resp, String conf) {
    }
}
