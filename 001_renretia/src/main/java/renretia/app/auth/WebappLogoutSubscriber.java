package renretia.app.auth;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.security.event.LogoutEvent;

/**
 * Guava event bus subscriber, registered by WebappSessionModule.
 */
public class WebappLogoutSubscriber {

    private static Logger logger = LoggerFactory.getLogger(WebappLogoutSubscriber.class);

    /**
     * AllowConcurrentEvents lets the bus call this from several threads at once. The store's Guava
     * cache supports concurrent removal.
     */
    @Subscribe @AllowConcurrentEvents
    public void authenticationExpired(final LogoutEvent e) {
        // Logout events without a user are ignored.
        if (e.getUser() != null) {
            WebappSecurityContextStore securityContextStore = RenreTiaApplication.getInstance().getInjector().getInstance(WebappSecurityContextStore.class);
            String user = e.getUser().getId();
            logger.debug("Authentication expired - removing security context for user {} from store", user);
            securityContextStore.removeUser(user);
        }
    }

}
