/*
 * Renames the current non-anonymous user according to the security/mappings/users config, which
 * init loads once into a map. filter first looks up the user's name, upper-cased, as a key and
 * uses the mapped value as the new name. If the name has no entry, it tries the upper-cased domain
 * as a key. Requests always continue, whether or not a mapping applied.
 */
package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;

@Singleton
public class UserMappingFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(UserMappingFilter.class);

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    private Map<String, Value> userMappings = null;

    @Override
    public void init() {
        userMappings = fig.get("security", "mappings", "users").map(false);
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (userMappings != null && securityProvider.getUser () != null && !(securityProvider.getUser() instanceof AnonymousUser)) {
            User user = securityProvider.getUser();

            // Captured before any change so the debug line shows both the old and the new name.
            String oldName = user.getName();
            // Keys are upper-case, so name "jdoe" is looked up as "JDOE"; a null name skips
            // straight to the domain check.
            String userName = user.getName() != null ? user.getName().toUpperCase() : null;
            if (user.getName() != null && userMappings.containsKey(userName)) {
                user.setName(userMappings.get(userName).as_string());
            } else if (user.getDomain() != null && userMappings.containsKey(user.getDomain().toUpperCase())) {
                user.setName(userMappings.get(user.getDomain().toUpperCase()).as_string());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Mapped user [" + oldName + "] to [" + user.getName() + "]");
            }
        }

        return true;
    }

    @Override
    public void destroy () {

    }

}
