/*
 * Gives the current non-anonymous user roles chosen by regular expressions configured under
 * security/mappings/groups. init compiles each entry's value into a Pattern stored under the
 * entry's key, which is the group name. filter tests every pattern against the user's id and adds
 * a Role named after the key for each match. One user can therefore collect several roles in one
 * request.
 */
package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;

@Singleton
public class UserToGroupMappingFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(UserToGroupMappingFilter.class);

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    /**
     * Key is the role name and value the compiled expression; null until init, which keeps filter
     * from adding roles before configuration.
     */
    private Map<String, Pattern> groupMappings = null;

    @Override
    public void init () {

        logger.debug("Creating Group Patterns");

        groupMappings = new HashMap<String, Pattern> ();

        Map<String, Value> userGroupMappings = fig.get("security", "mappings", "groups" ).map(false);

        for (Map.Entry<String, Value> mapping : userGroupMappings.entrySet()) {
            logger.debug("\tGroup: {} > {}", mapping.getKey(), mapping.getValue().as_string());
            // Pattern.compile throws PatternSyntaxException on an invalid expression, which makes
            // init fail instead of skipping that group.
            groupMappings.put(mapping.getKey(), Pattern.compile(mapping.getValue().as_string()));
        }

    }

    @Override
    public boolean filter (HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (groupMappings != null && securityProvider.getUser() != null && !(securityProvider.getUser() instanceof AnonymousUser)) {
            User user = securityProvider.getUser();

            for (Map.Entry<String, Pattern> group : groupMappings.entrySet()) {
                // find matches anywhere in the id: the pattern "admin" matches id "x-admin-1", so
                // an exact match needs ^ and $ in the configured expression.
                if (group.getValue().matcher(user.getId()).find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Mapped user [" + user.getId() + "] to group [" + group.getKey() + "]");
                    }
                    user.addRole(new Role(group.getKey()));
                }
            }

        }

        return true;
    }

    @Override
    public void destroy () {

    }

}
