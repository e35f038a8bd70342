/*
 * Logs out users whose Fusion session is missing or has been idle too long. filter looks up the
 * current user's id in the FusionSessionStore. If there is no entry, or the last request is older
 * than sessionTimeout, it removes the entry, posts a LogoutEvent, invalidates the HTTP session and
 * returns false. Otherwise it stamps the current time, so each request extends the session. The
 * two settings are static; init sets them, and so does each FigReloadedEvent.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.model.auth.AnonymousUser;
import renretia.security.SecurityProvider;
import renretia.security.event.LogoutEvent;
import renretia.security.filter.AuthorisationFilter;

@Singleton
public class FusionAuthorisationFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(FusionAuthorisationFilter.class);

    public static final String SESSION_TIMEOUT = "session-timeout";
    private static final String SESSION_FILTER = "session-filter";

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private FusionSessionStore sessionStore;

    @Inject
    private EventBus eventBus;

    @Inject
    private Fig fig;

    /**
     * Static so the reload handler and init update the same values; defaults to checking sessions.
     */
    private static boolean sessionFilter = true;
    /**
     * Default is 590 seconds, stored as 590000 ms.
     */
    private static long sessionTimeout = TimeUnit.MILLISECONDS.convert(590, TimeUnit.SECONDS);

    @Override
    public void init() {
        configure(fig);
    }

    private static void configure(Fig fig) {
        Config config = fig.get("security", "fusion");

        if (config != null) {
            if (config.has(SESSION_FILTER)) {
                sessionFilter = config.value(SESSION_FILTER).as_boolean();
            }
            // Timeout in minutes
            if (config.has(SESSION_TIMEOUT)) {
                // Configured in minutes: a session-timeout of 10 becomes 600000 ms.
                sessionTimeout = TimeUnit.MILLISECONDS.convert(config.value(SESSION_TIMEOUT).as_long(), TimeUnit.MINUTES);
            }
        }

        logger.trace("Session filter enabled: {}", sessionFilter);
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // If there is a (secure) user and their session has timed out, log them out
        if (sessionFilter && securityProvider.getUser() != null && !(securityProvider.getUser() instanceof AnonymousUser)) {
            logger.trace("Checking if user's session cookie is valid");

            String username = securityProvider.getUser().getId();

            // With a 600000 ms timeout and a last request at t, a request at t+600001 logs out,
            // while one at t+600000 still passes.
            if (!sessionStore.has(username) || System.currentTimeMillis() - sessionStore.get(username).getLastRequestTime() > sessionTimeout) {
                if (sessionStore.has(username)) sessionStore.remove(username);
                logger.debug("The Fusion session for {} has expired. Logging user out.", username);
                eventBus.post(new LogoutEvent(securityProvider.getUser()));
                request.getSession().invalidate();
                // This expired-session path is the only one that returns false; all other paths
                // return true.
                return false;
            } else {
                // Refreshes the idle clock, so the timeout counts from the latest request, not
                // from login.
                sessionStore.get(username).setLastRequestTime(System.currentTimeMillis());
            }
        }

        return true;
    }

    @Override
    public void destroy() {

    }

    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded - resetting Fusion security provider settings");
        configure(event.getFig());
    }

}
