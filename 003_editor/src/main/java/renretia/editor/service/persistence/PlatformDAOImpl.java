/*
 * Stores platform configurations through ConfigService, turning a dotted id into path segments for
 * both reading and writing.
 */
package renretia.editor.service.persistence;

import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.content.config.ConfigHandle;
import renretia.editor.model.PlatformConfiguration;
import renretia.editor.service.io.config.ConfigService;

public class PlatformDAOImpl implements PlatformDAO {

    private static final Logger logger = LoggerFactory.getLogger(PlatformDAOImpl.class);

    private ConfigService configService;

    @Inject
    public PlatformDAOImpl(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public PlatformConfiguration update(PlatformConfiguration platform) {
        // Without an id nothing is written; the entity comes back unchanged either way, and a
        // failed write is only logged.
        if (platform.getId() != null) {
            // An id of "eu.shop" becomes the path ["eu","shop"]; the dot is escaped because split
            // takes a regular expression.
            String[] path = platform.getId().split("\\.");
            boolean success = configService.write(platform, path);
            logger.debug("Write new platform configuration for {}: {}", platform.getId(), success);
        }
        return platform;
    }

    @Override
    public PlatformConfiguration create(PlatformConfiguration platform) {
        return update(platform);
    }

    @Override
    public PlatformConfiguration get(String id) {
        // A new configuration carrying the requested id is always returned, and it stays empty
        // when the id is null or nothing is read.
        PlatformConfiguration platform = new PlatformConfiguration();

        platform.setId(id);

        if (id != null) {
            String[] path = id.split("\\.");
            ConfigHandle handle = configService.read(path);
            if (handle != null && handle.getConfig() != null) {
                handle.getConfig().map().forEach((key, value) -> {
                    // The stored id key is skipped without regard to case, so the id set above is
                    // not overwritten; every other value is copied as a string.
                    if (!key.equalsIgnoreCase(PlatformConfiguration.ID)) {
                        platform.put(key, value.as_string());
                    }
                });
            }
        }

        return platform;
    }
}
