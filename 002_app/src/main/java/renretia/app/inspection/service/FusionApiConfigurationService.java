/*
 * Builds the services.api.fusion configuration from submitted form data. Protocol, host and port
 * go through the inherited addParameter helper, and credentials are added only as a pair. The
 * resulting map is handed to ConfigService in a single write.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.editor.service.io.config.ConfigService;

public class FusionApiConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(FusionApiConfigurationService.class);

    private static final String USER = "user";

    @Inject
    private ConfigService configService;

    @Inject
    private ConfigurationEncryptor configurationEncryptor;
    
    public void write(Map<String, Object> data) {
        Map<String, Object> servicesApi = new HashMap<>();
        addParameter("protocol", data, servicesApi);
        addParameter("host", data, servicesApi);
        addParameter("port", data, servicesApi);
        
        // Credentials need both keys, so with only one of them no impersonation entries are
        // written. The password is encrypted before it reaches the config, and impersonate is
        // stored as the string true.
        if (data.containsKey(USER) && data.containsKey("password")) {
            servicesApi.put("impersonate", "true");
            servicesApi.put("userName", data.get(USER).toString());
            servicesApi.put("password", configurationEncryptor.encrypt(data.get("password").toString()));
        }

        configService.write(servicesApi, true, "services", "api", "fusion");
        logger.debug("Updated Services API configuration for services.api.fusion");
    }
}
