/*
 * Builds the security bindings from the "security" configuration. With a type set, it binds LDAP
 * utilities, an optional text encryptor, and the provider and authentication filter for the
 * generic type. It also binds the authorisation filters switched on in the ldap/ad and mappings
 * sections, then installs the module that runs those filters on requests. Without config or a
 * type, it binds a provider whose user is always null and installs no filters. The current-user
 * web resource is bound separately, whenever its flag is true.
 */
package renretia.security;

import com.google.inject.multibindings.Multibinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.crypto.BasicTextEncryptor;
import renretia.crypto.TextEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.http.RequestPathPatterns;
import renretia.model.auth.User;
import renretia.security.filter.ActiveDirectoryRoleFilter;
import renretia.security.filter.AuthenticationFilter;
import renretia.security.filter.AuthorisationFilter;
import renretia.security.filter.DomainMappingFilter;
import renretia.security.filter.RemoteUserFilter;
import renretia.security.filter.UserMappingFilter;
import renretia.security.filter.UserToGroupMappingFilter;
import renretia.security.provider.generic.RemoteUserSecurityProvider;
import renretia.security.service.rest.CurrentUserResource;
import renretia.security.util.ActiveDirectoryUtils;
import renretia.security.util.LDAPUtils;
import renretia.util.FigUtils;

public class SecurityModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(SecurityModule.class);

    public static final String SECURITY_TYPE_PROPERTY = "type";

    public static final String SECURITY_MAPPINGS_DOMAIN_ENABLED = "domain-enabled";
    public static final String SECURITY_MAPPINGS_USER_ENABLED = "user-enabled";
    public static final String SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED = "user-to-group-enabled";

    public static final String ENCRYPTION_PASSWORD = "password";

    public static final String WEB_SERVICE_ENABLED = "webservice-enabled";

    /**
     * toString is lowercased so the constant compares equal to the configured type value
     * "generic".
     */
    private enum Providers {
        GENERIC;

        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Injected from the "security" section; configure() treats null the same as a section without
     * a type, which leaves security off.
     */
    @Configure(with = "security")
    private Config config;

    private SecurityProvider securityProvider;

    public SecurityModule() {
        super(RenreTiaModule.Priority.HIGH);
    }


    @Override
    protected void configure() {


        if (config != null && config.has(SECURITY_TYPE_PROPERTY)) {
            String type = config.value(SECURITY_TYPE_PROPERTY).as_string();
            bind(LDAPUtils.class);

            // The encryptor is bound only for a non-empty password, so an empty value leaves
            // TextEncryptor unbound.
            if (config.has(ENCRYPTION_PASSWORD) && config.value(ENCRYPTION_PASSWORD).as_string().length() > 0) {
                bind(TextEncryptor.class).toInstance(new BasicTextEncryptor(config.value(ENCRYPTION_PASSWORD).as_string()));
                logger.info("Text encryptor instantiated");
            }

            // Creating the set binder here means the AuthenticationFilter set exists even when no
            // type matches, so the execution module receives an empty set.
            Multibinder<AuthenticationFilter> authenticationBinder = Multibinder.newSetBinder(binder(), AuthenticationFilter.class);

            // Only "generic" is handled; any other type binds no SecurityProvider and no
            // authentication filter.
            if (type.equals(Providers.GENERIC.toString())) {

                logger.info("Instantiating " + RemoteUserSecurityProvider.class.getName());

                // set the security provider
                bind(SecurityProvider.class).to(RemoteUserSecurityProvider.class);

                // add the auth filter
                authenticationBinder.addBinding().to(RemoteUserFilter.class);

            }

            Multibinder<AuthorisationFilter> authorisationBinder = Multibinder.newSetBinder(binder(), AuthorisationFilter.class);

            // Active Directory role checking needs both the ldap and ldap/ad sections and a true
            // enabled value. It is added first, so it runs ahead of the mapping filters.
            if (config.extension("ldap") != null && config.extension("ldap").extension("ad") != null) {

                Config adConfig = config.extension("ldap", "ad");

                if (adConfig != null && adConfig.value("enabled").as_boolean()) {

                    logger.info("ActiveDirectoryFilter enabled");

                    authorisationBinder.addBinding().to(ActiveDirectoryRoleFilter.class);
                    bind(ActiveDirectoryUtils.class);

                } else {
                    logger.info("ActiveDirectoryFilter disabled");
                }


            }

            // Each of the three mapping filters needs the mappings section, its own key and a true
            // value. They are added in domain, user, user-to-group order, which is the order the
            // authorisation wrapper calls them.
            if (config.extension("mappings") != null && config.extension("mappings").has(SECURITY_MAPPINGS_DOMAIN_ENABLED)
                    && config.extension("mappings").value(SECURITY_MAPPINGS_DOMAIN_ENABLED).as_boolean()) {

                logger.info("DomainMappingFilter enabled");
                authorisationBinder.addBinding().to(DomainMappingFilter.class);

            } else {
                logger.info("DomainMappingFilter disabled");
            }

            if (config.extension("mappings") != null && config.extension("mappings").has(SECURITY_MAPPINGS_USER_ENABLED)
                    && config.extension("mappings").value(SECURITY_MAPPINGS_USER_ENABLED).as_boolean()) {

                authorisationBinder.addBinding().to(UserMappingFilter.class);
                logger.info("UserMappingFilter enabled");
            } else {
                logger.info("UserMappingFilter disabled");
            }

            if (config.extension("mappings") != null && config.extension("mappings").has(SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED)
                    && config.extension("mappings").value(SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED).as_boolean()) {

                authorisationBinder.addBinding().to(UserToGroupMappingFilter.class);
                logger.info("{} enabled", UserToGroupMappingFilter.class.getName());
            } else {
                logger.info("{} disabled", UserToGroupMappingFilter.class.getName());
            }

            // Built from the Fig instance for the application loader and handed to the execution
            // module, which reads its page-requests pattern.
            RequestPathPatterns requestPathPatterns = new RequestPathPatterns(Fig.getInstance(FigUtils.getApplicationLoader()));

            install(new SecurityFilterExecutionModule(requestPathPatterns));

        } else {

            logger.warn("Security Module not configured - Security is disabled!");

            // With security off, every caller sees a null user, so code using the provider has to
            // treat null as no signed-in user.
            bind(SecurityProvider.class).toInstance(new SecurityProvider() {
                @Override
                public User getUser() {
                    return null;
                }
            });
        }

        // This is checked outside the type branch, so the current-user resource can be bound while
        // security is disabled, and it is then backed by the null-user provider.
        if (config != null && config.has(WEB_SERVICE_ENABLED) && config.value(WEB_SERVICE_ENABLED).as_boolean()) {
            bind(CurrentUserResource.class);
        }

        logger.info("Security Module loaded!");
    }
}
