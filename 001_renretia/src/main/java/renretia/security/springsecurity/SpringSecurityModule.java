/*
 * Guice module that, for any security type but generic, binds SpringSecurityProvider, resolves the
 * context repository and the success handler from config, and installs a servlet filter that sends
 * every request through a FilterChainProxy built once by FilterChainProxyProvider. That provider
 * injects those two bindings and puts Spring's filters together around a
 * FusionAuthenticationProvider. For an empty or generic type, configure returns before binding
 * anything and leaves SecurityModule in charge.
 */
package renretia.security.springsecurity;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.ui.DefaultLoginPageGeneratingFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import renretia.AbstractRenreTiaModule;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.security.SecurityModule;
import renretia.security.SecurityProvider;
import renretia.security.fusion.FusionAuthenticationProvider;
import renretia.security.springsecurity.matchers.NonAjaxRequestMatcher;
import renretia.security.springsecurity.provider.SpringSecurityProvider;

/**
 * Spring Security for the web app, set up in code: a FilterChainProxy over every request with a
 * login form (GET /login shows it, POST /login with "username" and "password" signs in) whose
 * credentials are checked against Fusion by FusionAuthenticationProvider. Every other request
 * needs a signed-in user: pages are sent to the login form, web service calls get a 401.
 * <p/>
 * Active when security.type is set to anything but "generic" (SecurityModule handles "generic"
 * with the container's remote user); it then binds the SecurityProvider. The security context
 * repository and the login success handler default to Spring's session-based ones and may be
 * replaced by classes named in the security.spring config (context-repository, success-handler).
 */
public class SpringSecurityModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(SpringSecurityModule.class);

    /**
     * Serves as the login page, the target of the login form, and the one URL that anonymous users
     * may reach.
     */
    public static final String LOGIN_URL = "/login";
    /**
     * Target of the redirect after a failed sign-in; the "error" parameter makes the generated
     * login page show its error message.
     */
    public static final String LOGIN_FAILURE_URL = LOGIN_URL + "?error";

    /**
     * Key of the extension under the security config that holds the class names configuredClass
     * reads.
     */
    public static final String SPRING_CONFIG = "spring";
    public static final String CONTEXT_REPOSITORY = "context-repository";
    public static final String SUCCESS_HANDLER = "success-handler";

    /**
     * The type that SecurityModule handles with the container's remote user, so this module stays
     * off for it.
     */
    private static final String GENERIC = "generic";

    /**
     * Null when no security config exists, which leaves the module off.
     */
    @Configure(with = "security")
    private Config securityConfig;

    /**
     * Set by configure when Spring Security is on, so that subclasses add their parts only then.
     */
    protected boolean enabled;

    public SpringSecurityModule() {
        // Installed before SecurityModule (HIGH): Guice servlet runs filters in the order the
        // modules register them, and the application's security filters read the user that
        // Spring Security has set.
        super(Priority.HIGHEST);
    }

    @Override
    protected void configure() {
        // A missing config reads as an empty type.
        String type = securityConfig != null ? securityConfig.value(SecurityModule.SECURITY_TYPE_PROPERTY).as_string() : "";

        // Returning here binds nothing, not even SecurityProvider, and installs no filter, so no
        // request goes through the chain.
        if (type.isEmpty() || type.equals(GENERIC)) {
            logger.info("Spring Security not enabled for security type [{}]", type);
            return;
        }
        // Set before the bindings, so a subclass that checks it after this method has run sees
        // true.
        enabled = true;

        bind(SecurityProvider.class).to(SpringSecurityProvider.class);

        // May be null; configuredClass then returns the defaults.
        Config springConfig = securityConfig.extension(SPRING_CONFIG);
        // If context-repository names a class that is not a SecurityContextRepository, an error is
        // reported and HttpSessionSecurityContextRepository is used instead.
        bind(SecurityContextRepository.class).to(configuredClass(springConfig, CONTEXT_REPOSITORY,
                SecurityContextRepository.class, HttpSessionSecurityContextRepository.class));
        bind(AuthenticationSuccessHandler.class).to(configuredClass(springConfig, SUCCESS_HANDLER,
                AuthenticationSuccessHandler.class, SavedRequestAwareAuthenticationSuccessHandler.class));

        // Built once by FilterChainProxyProvider; Guice servlet also requires filter classes to be
        // bound as singletons.
        bind(FilterChainProxy.class).toProvider(FilterChainProxyProvider.class).in(Singleton.class);

        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                // Every path of the web app goes through the proxy, and the proxy decides which
                // requests need a user.
                filter("/*").through(FilterChainProxy.class);
            }
        });

        logger.info("Spring Security Module loaded!");
    }

    /**
     * The class named under the key, or the default when the key is not set.
     */
    private <T> Class<? extends T> configuredClass(Config config, String key, Class<T> type, Class<? extends T> defaultClass) {
        // No config, or a blank value, selects the default class.
        if (config == null || config.value(key).as_string().trim().isEmpty()) {
            return defaultClass;
        }

        String name = config.value(key).as_string().trim();
        try {
            // forName fails for an unknown name, and asSubclass fails for a class of another type;
            // both failures are caught below.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException | ClassCastException e) {
            // addError records a configuration error for Guice to report; the default is still
            // returned so that configure can finish.
            addError("security.%s %s: %s is not a %s", SPRING_CONFIG, key, name, type.getName());
            return defaultClass;
        }
    }

    /**
     * Builds the filter chain, in Spring Security's order: load the security context, sign in,
     * show the login form, make unknown users anonymous, turn refusals into the login form (or a
     * 401), and refuse anonymous users anything but the login form.
     */
    static class FilterChainProxyProvider implements Provider<FilterChainProxy> {

        /**
         * The repository bound in configure, based on the session unless the config names another
         * class.
         */
        @Inject
        private SecurityContextRepository contextRepository;

        /**
         * Called after a successful sign-in by the login filter set up below.
         */
        @Inject
        private AuthenticationSuccessHandler successHandler;

        @Override
        public FilterChainProxy get() {
            // Any failure while putting the filters together, including the afterPropertiesSet
            // checks, is rethrown below as an IllegalStateException.
            try {
                // As Spring Security's own configuration does: no session ids in redirect URLs,
                // which its firewall would refuse.
                if (contextRepository instanceof HttpSessionSecurityContextRepository) {
                    ((HttpSessionSecurityContextRepository) contextRepository).setDisableUrlRewriting(true);
                }

                // One manager shared by the login filter and the access filter;
                // FusionAuthenticationProvider is the only provider it asks.
                AuthenticationManager authenticationManager = new ProviderManager(
                        Collections.<AuthenticationProvider>singletonList(new FusionAuthenticationProvider()));

                // With Spring's defaults, this filter handles POST /login and reads the "username"
                // and "password" parameters.
                UsernamePasswordAuthenticationFilter loginFilter = new UsernamePasswordAuthenticationFilter();
                loginFilter.setAuthenticationManager(authenticationManager);
                loginFilter.setAuthenticationSuccessHandler(successHandler);
                // A failed sign-in redirects to /login?error.
                loginFilter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler(LOGIN_FAILURE_URL));
                // Changes the session id on sign-in, so an id known before login is no longer
                // valid after it.
                loginFilter.setSessionAuthenticationStrategy(new ChangeSessionIdAuthenticationStrategy());
                // Checks that an authentication manager has been set.
                loginFilter.afterPropertiesSet();

                // Takes the parameter names from the login filter, so the generated form posts the
                // fields that filter reads.
                DefaultLoginPageGeneratingFilter loginPageFilter = new DefaultLoginPageGeneratingFilter(loginFilter);
                loginPageFilter.setLoginPageUrl(LOGIN_URL);
                // The form's action, matching the URL the login filter handles.
                loginPageFilter.setAuthenticationUrl(LOGIN_URL);
                loginPageFilter.setFailureUrl(LOGIN_FAILURE_URL);

                // Web service calls are neither sent to the login form nor replayed after it.
                RequestMatcher pages = new NonAjaxRequestMatcher();
                // Only page requests are saved in the session, so after sign-in a success handler
                // that reads the saved request can send the user back to the page first asked for.
                HttpSessionRequestCache requestCache = new HttpSessionRequestCache();
                requestCache.setRequestMatcher(pages);

                // Kept in insertion order, because the delegating entry point uses the first
                // matcher that fits.
                LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPoints = new LinkedHashMap<RequestMatcher, AuthenticationEntryPoint>();
                // Redirects page requests to the login form.
                LoginUrlAuthenticationEntryPoint loginEntryPoint = new LoginUrlAuthenticationEntryPoint(LOGIN_URL);
                loginEntryPoint.afterPropertiesSet();
                entryPoints.put(pages, loginEntryPoint);
                DelegatingAuthenticationEntryPoint entryPoint = new DelegatingAuthenticationEntryPoint(entryPoints);
                // Requests that no matcher fits, which are the web service calls, get a bare 401.
                entryPoint.setDefaultEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED));

                // Entries are checked in insertion order and the first match wins, so /login must
                // come before the catch-all entry, or the login form itself would need a signed-in
                // user.
                LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> access = new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>();
                access.put(new AntPathRequestMatcher(LOGIN_URL), SecurityConfig.createList(AuthenticatedVoter.IS_AUTHENTICATED_ANONYMOUSLY));
                // IS_AUTHENTICATED_FULLY refuses anonymous and remember-me users.
                access.put(AnyRequestMatcher.INSTANCE, SecurityConfig.createList(AuthenticatedVoter.IS_AUTHENTICATED_FULLY));
                FilterSecurityInterceptor accessFilter = new FilterSecurityInterceptor();
                accessFilter.setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(access));
                // AffirmativeBased grants access when the single AuthenticatedVoter votes for it.
                accessFilter.setAccessDecisionManager(new AffirmativeBased(
                        Collections.<AccessDecisionVoter<?>>singletonList(new AuthenticatedVoter())));
                // afterPropertiesSet below requires an authentication manager, even though the
                // voter decides access.
                accessFilter.setAuthenticationManager(authenticationManager);
                accessFilter.afterPropertiesSet();

                // The order matters. The context is loaded first and saved last. Sign-in and the
                // login page come before the anonymous token is added. ExceptionTranslationFilter
                // sits just before the access filter, so it can turn that filter's refusals into
                // the login redirect or a 401.
                FilterChainProxy filterChainProxy = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
                        new SecurityContextPersistenceFilter(contextRepository),
                        loginFilter,
                        loginPageFilter,
                        new AnonymousAuthenticationFilter(UUID.randomUUID().toString()),
                        new ExceptionTranslationFilter(entryPoint, requestCache),
                        accessFilter));
                filterChainProxy.afterPropertiesSet();
                return filterChainProxy;
            } catch (Exception e) {
                throw new IllegalStateException("Unable to set up Spring Security", e);
            }
        }
    }
}
