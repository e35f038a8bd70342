/*
 * Writes realm and session-timeout into security.fusion, filling in native and 10 when the form
 * data omits them, so both keys are always written.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;

public class SecurityConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(SecurityConfigurationService.class);

    private static final String DEFAULT_SESSION_TIMEOUT = "10";

    @Inject
    private ConfigService configService;
    
    public void write(Map<String, Object> data) {
        Map<String, Object> parameters = new HashMap<>();
        // A key that is present wins over the default, even if its value is empty.
        String realm = data.containsKey("realm") ? data.get("realm").toString() : "native";
        // Present values are stringified, so a numeric 30 is stored as "30".
        String sessionTimeout = data.containsKey("session-timeout") ? data.get("session-timeout").toString() : DEFAULT_SESSION_TIMEOUT;
        parameters.put("realm", realm);
        parameters.put("session-timeout", sessionTimeout);
        
        configService.write(parameters, true, "security", "fusion");
        logger.debug("Updated security configuration for security.fusion");
    }
}
