/*
 * Writes the query-profile value from the form data into the message.service.fusion configuration;
 * unlike its sibling services, it does not extend ConfigurationService.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;

public class MessageProducerConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(MessageProducerConfigurationService.class);

    @Inject
    private ConfigService configService;

    public void write(Map<String, Object> data) {
        Map<String, Object> messageService = new HashMap<>();
        // This copy is unconditional: when the key is absent, Map.get yields null, and null is
        // what gets written.
        messageService.put("query-profile", data.get("query-profile"));
        configService.write(messageService, true, "message", "service", "fusion");
        logger.debug("Updated Message Producer configuration for message.service.fusion");
    }
}
