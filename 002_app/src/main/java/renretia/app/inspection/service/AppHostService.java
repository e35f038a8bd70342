/*
 * Reads the host and port of the services/api/fusion entry from the application's Fig
 * configuration, which is loaded once into static fields shared by every instance.
 */
package renretia.app.inspection.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public class AppHostService {

    private static final Logger logger = LoggerFactory.getLogger(AppHostService.class);

    private final static Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
    private final static Config config = fig.get("services", "api", "fusion");

    /**
     * Keys looked up in that shared config entry.
     */
    public final String HOST = "host";
    public final String PORT = "port";

    public String getHost() {
        return config.value(HOST).as_string();
    }

    public int getPort() {
        return config.value(PORT).as_int();
    }
}
