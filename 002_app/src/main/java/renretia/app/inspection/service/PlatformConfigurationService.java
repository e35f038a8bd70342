/*
 * Writes platform configuration only when the data names the fusion platform, routing it to
 * writeFusion, which gathers query-profile, fusion-app and default facets into
 * platforms.fusion.data. Any other or missing platform value writes nothing and logs nothing.
 */
package renretia.app.inspection.service;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.editor.service.io.config.ConfigService;

public class PlatformConfigurationService extends ConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(PlatformConfigurationService.class);

    @Inject
    private ConfigService configService;
    
    public void write(Map<String, Object> data) {
        if (data.containsKey("platform")) {
            String platform = data.get("platform").toString();
            
            // validate platform is one of the supported types
            if (platform.equals("fusion")) {
                // Reached only for the exact, case-sensitive value fusion; a value such as Fusion
                // writes nothing.
                writeFusion(data);
            }
        }
    }
    
    private void writeFusion(Map<String, Object> data) {
        Map<String, Object> mainPlatform = new HashMap<>();
        addParameter("query-profile", data, mainPlatform);
        addParameter("fusion-app", data, mainPlatform);
        
        if (data.containsKey("default_facets")) {
            // The form key default_facets is stored under the camel-case name defaultFacets,
            // converted to a string.
            mainPlatform.put("defaultFacets", data.get("default_facets").toString());
        }
        
        configService.write(mainPlatform, true, "platforms", "fusion", "data");
        logger.debug("Updated platform configuration for platforms.fusion.data");
    }
}
