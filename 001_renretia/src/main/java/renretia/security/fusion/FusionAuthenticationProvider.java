/*
 * Spring Security provider that checks a username and password by creating a Fusion session
 * through FusionAuthenticator. On success it stores the session in the injected FusionSessionStore
 * under the username; FusionAuthorisationFilter later checks and refreshes that entry. It then
 * posts a LoginEvent on the global event bus and returns a FusionAuthentication. When no session
 * is created, it returns null.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import renretia.RenreTiaApplication;
import renretia.event.EventBusContext;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.model.auth.User;
import renretia.security.event.LoginEvent;

public class FusionAuthenticationProvider implements AuthenticationProvider {

    private static final Logger logger = LoggerFactory.getLogger(FusionAuthenticationProvider.class);

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        final String username = authentication.getName();
        final String password = authentication.getCredentials().toString();

        FusionSession session = FusionAuthenticator.getInstance().createSession(username, password);

        if (session != null) {
            logger.trace("A Fusion session cookie was successfully retrieved.");

            FusionSessionStore sessionStore = RenreTiaApplication.getInstance().getInjector().getInstance(FusionSessionStore.class);
            // Stored under the plain username, the key FusionAuthorisationFilter looks up by user
            // id; a second login by the same user replaces the earlier session.
            sessionStore.set(username, session);

            // Send login signal to Fusion
            final EventBus eventBus = EventBusContext.getInstance();

            if (eventBus != null) {
                final User user = new User(username);
                final Map<String, Object> context = new HashMap<String, Object>();
                context.put("user", user);
                // The context map carries the same User under "user" so subscribers can read it
                // without unpacking the event.
                final LoginEvent event = new LoginEvent(context, user);
                eventBus.post(event);
            } else {
                logger.warn("Unable to send login signal for {} to Fusion as EventBus could not be retrieved", username);
            }

            return new FusionAuthentication(username);
        } else {
            logger.error("Failed to authenticate against Fusion.");
        }

        // Spring's ProviderManager treats null as this provider not deciding and moves on to any
        // other configured provider.
        return null;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        // Accepts every Authentication class, so this provider is offered all authentication
        // requests.
        return true;
    }

}
