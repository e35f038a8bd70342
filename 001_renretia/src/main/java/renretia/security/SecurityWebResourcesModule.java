/*
 * Adds the security module's login-form script, stylesheet and component settings to the shared
 * web resource aggregator, at medium priority.
 */
package renretia.security;

import renretia.RenreTiaModule;
import renretia.web.AbstractResourceProviderModule;
import renretia.web.ResourceAggregator;
import renretia.web.ResourceType;

public class SecurityWebResourcesModule extends AbstractResourceProviderModule {

    public SecurityWebResourcesModule() {
        super(RenreTiaModule.Priority.MEDIUM);
    }

    /**
     * The script and stylesheet are loaded from the classpath, while the settings path is passed
     * without a classpath prefix.
     */
    public void contribute(ResourceAggregator aggregator) {
        aggregator.addResource("classpath:javascript/loginForm.js", ResourceType.JS);
        aggregator.addResource("classpath:styles/modules/security/security.less", ResourceType.CSS);
        aggregator.addComponentSettings("/styles/modules/security/security-settings.less");
    }

}
