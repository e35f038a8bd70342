/*
 * Rebuilds the "renretia" configuration node when the setup data carries app_id. The node's
 * current values are copied as strings, app-id is set from the data, and the whole map is handed
 * to ConfigService under "renretia".
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.Value;

/**
 * Writes the app's id under renretia (renretia.app-id, which tells the app's activity apart from
 * other apps'). The other renretia settings, such as the request patterns, are written back as
 * they are.
 */
public class AppConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(AppConfigurationService.class);

    /**
     * Key read from the setup data; note the underscore, while the key written to the node is
     * "app-id".
     */
    private static final String APP_ID = "app_id";

    @Inject
    private ConfigService configService;

    @Inject
    private Fig fig;

    public void write(Map<String, Object> data) {
        // Without app_id nothing is written, so the existing node is left as it is.
        if (data.get(APP_ID) == null) {
            return;
        }

        // LinkedHashMap keeps the node's existing order; an existing app-id is replaced in its
        // place, a new one goes last.
        Map<String, Object> app = new LinkedHashMap<>();
        Config config = fig.get("renretia");
        if (config != null) {
            for (Value value : config.values()) {
                // Every value is copied in string form, whatever its type in the configuration.
                app.put(value.label(), value.as_string());
            }
        }
        app.put("app-id", data.get(APP_ID).toString());

        // The node is written from this map alone, which is why the existing values were copied in
        // first.
        configService.write(app, true, "renretia");
        logger.debug("Updated app configuration for renretia");
    }
}
