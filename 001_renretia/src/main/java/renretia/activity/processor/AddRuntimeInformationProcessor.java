/*
 * Stamps every signal passing through with an application id and the machine's host name, so
 * activity from several applications and hosts can be told apart. init must run before change
 * because it resolves both values once; until then, or when a lookup fails, change writes the
 * defaults.
 */
package renretia.activity.processor;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.signals.Signal;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.processor.AbstractProcessor;
import renretia.util.FigUtils;

public class AddRuntimeInformationProcessor extends AbstractProcessor<Signal> {

    public static final String DEFAULT_APP_ID = "renretia";

    public static final String DEFAULT_HOST = "localhost";

    private static Logger logger = LoggerFactory.getLogger(AddRuntimeInformationProcessor.class);

    private String appId = DEFAULT_APP_ID;

    private String host = DEFAULT_HOST;

    @Override
    public void init() {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        Config config = fig.get("renretia");

        if (config.has("app-id")) {
            appId = config.value("app-id").as_string();
        } else {
            logger.info("Configuration property renretia.app-id is missing - add this in order to track activity across multiple applications");
        }

        try {
            // A failure here leaves host at DEFAULT_HOST, so signals still get a host value.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.error("Error when determining host name");
        }
    }

    @Override
    public Signal change(Signal signal) {
        // A null signal is passed back as null.
        if (signal != null) {
            signal.set("app_id", appId);
            signal.set("host", host);
        }

        return signal;
    }

}
