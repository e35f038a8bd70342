/*
 * Adds directory group roles to the current signed-in, non-anonymous user. init reads the
 * security/ldap/ad config once, passes its url, user and password to the shared
 * ActiveDirectoryUtils, and keeps the Config for later. On each request, filter asks those
 * utilities for the user's groups, searching by the user's name under the configured user and
 * group search bases, and adds every returned Role. When the config node is missing, no groups are
 * looked up and requests pass through unchanged.
 */
package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.util.ActiveDirectoryUtils;

@Singleton
public class ActiveDirectoryRoleFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryRoleFilter.class);

    /**
     * These keys are looked up inside the security/ldap/ad config node, not as full dotted
     * property names.
     */
    public static final String SECURITY_LDAP_USER = "user";
    public static final String SECURITY_LDAP_URL = "url";
    public static final String SECURITY_LDAP_PASSWORD = "password";
    public static final String SECURITY_LDAP_AD_USER_SEARCH_BASE = "user-search-base";
    public static final String SECURITY_LDAP_AD_GROUP_SEARCH_BASE = "group-search-base";

    @Inject
    private ActiveDirectoryUtils activeDirectoryUtils;

    @Inject
    private Fig fig;

    /**
     * Set by init and null when the config node is absent; getRolesForUser relies on that null to
     * skip the directory lookup.
     */
    private Config securityConfig;

    @Override
    public void init() {
        securityConfig = fig.get("security", "ldap", "ad");

        if (securityConfig != null) {
            final String ldapUrl = securityConfig.value(SECURITY_LDAP_URL).as_string();
            final String ldapUser = securityConfig.value(SECURITY_LDAP_USER).as_string();
            final String ldapPassword = securityConfig.value(SECURITY_LDAP_PASSWORD).as_string();
            activeDirectoryUtils.setLdapUrl(ldapUrl);
            activeDirectoryUtils.setLdapUser(ldapUser);
            activeDirectoryUtils.setLdapPassword(ldapPassword);
        }

        logger.info("Using ActiveDirectoryRoleFilter to obtain Roles for a given User in SecurityContext");
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Anonymous and missing users are skipped, so only an authenticated user can gain
        // directory roles.
        if (SecurityContext.getUser() != null && !(SecurityContext.getUser() instanceof AnonymousUser)) {
            User user = SecurityContext.getUser();
            List<Role> roles = getRolesForUser(user);

            if (roles != null) {
                for (Role role : roles) {
                    user.addRole(role);
                }
            }
        }

        // Always true: this filter only adds roles and never ends the request here.
        return true;
    }

    /**
     * Returns null rather than an empty list when no config was loaded; filter checks for that
     * null before adding roles.
     */
    private List<Role> getRolesForUser(User user) {
        if (securityConfig != null) {
            final String userSearchBase = securityConfig.value(SECURITY_LDAP_AD_USER_SEARCH_BASE).as_string();
            final String groupSearchBase = securityConfig.value(SECURITY_LDAP_AD_GROUP_SEARCH_BASE).as_string();
            return activeDirectoryUtils.getGroups(userSearchBase, user.getName(), groupSearchBase);
        }
        return null;
    }

    @Override
    public void destroy() {

    }

}
