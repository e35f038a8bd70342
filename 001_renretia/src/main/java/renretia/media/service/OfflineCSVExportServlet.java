/*
 * Adds a download header to the CSV export, naming the file after the configuration.
 */
package renretia.media.service;

import javax.servlet.http.HttpServletResponse;

import renretia.ui.jsp.servlet.ServletPath;

/**
 * The CSV export as a file to keep and use offline (a download named {conf}.csv):
 * GET /renretia/services/media/export/offline/csv/{conf}?q=..
 */
@ServletPath(path = OfflineCSVExportServlet.PATH + "/{conf}")
public class OfflineCSVExportServlet extends CSVExportServlet {

    public static final String PATH = "/media/export/offline/csv";

    @Override
    protected void addHeaders(HttpServletResponse resp, String conf) {
        // Every character other than a word character, dot or hyphen becomes an underscore. For
        // example, "my conf/x" gives "my_conf_x.csv", and no quote can end the filename early.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + conf.replaceAll("[^\\w.-]", "_") + ".csv\"");
    }
}
