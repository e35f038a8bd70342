/*
 * Event bus subscriber that, on each LogoutEvent carrying a user, drops every stored web app
 * security context whose principal equals that user's id, so web app cookies issued earlier stop
 * resolving.
 */
package renretia.app.auth;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.security.event.LogoutEvent;

public class WebappLogoutSubscriber {

    private static Logger logger = LoggerFactory.getLogger(WebappLogoutSubscriber.class);

    /**
     * AllowConcurrentEvents lets the bus invoke this from several threads at once.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void authenticationExpired(LogoutEvent e) {

        // Events without a user are ignored, since there is no id to match.
        if (e.getUser() != null) {

            WebappSecurityContextStore securityContextStore = RenreTiaApplication
                    .getInstance()
                    .getInjector()
                    .getInstance(WebappSecurityContextStore.class);

            String user =  e.getUser().getId();

            logger.debug("Authentication expired - removing security context for user {} from store", user);

            securityContextStore.removeUser(user);
        }
    }
}
