/*
 * Maps config content onto JAX-RS at the admin config path via the generic content resource, with
 * Guice supplying the ConfigService, a Fig and an EventBus.
 */
package renretia.editor.service.rest.content.config;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.ws.rs.Path;

import renretia.editor.content.config.ConfigHandle;
import renretia.editor.service.io.config.ConfigService;
import renretia.editor.service.rest.content.AbstractContentResource;
import renretia.fig.Fig;

@Path(ConfigResource.ENTRY_PATH)
public class ConfigResource extends AbstractContentResource<ConfigService, ConfigHandle> {

    public static final String ENTRY_PATH = "/admin/config";

    private Fig fig;

    private EventBus eventBus;

    @Inject
    public ConfigResource(ConfigService configService, Fig fig, EventBus eventBus) {
        super(configService);
        this.fig = fig;
        this.eventBus = eventBus;
    }
}
