/*
 * Rewrites the domain of the current non-anonymous user using the security/mappings config. init
 * loads a map of domain names and a fallback domain; filter depends on init having run first.
 * filter upper-cases the user's domain and, if that is a key in the map, replaces it with the
 * mapped value. Otherwise it replaces the domain with the fallback, unless the domain already
 * equals one of the mapped values.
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
public class DomainMappingFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(DomainMappingFilter.class);

    public static final String PARAM_FALLBACK = "fallback";

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    /**
     * Stays null until init runs; while it is null, filter leaves every user unchanged.
     */
    private Map<String, Value> domainMappings = null;
    private String fallbackDomain = "";

    @Override
    public void init () {
        fallbackDomain = fig.get("security", "mappings").value("domain-fallback").as_string();
        domainMappings = fig.get("security", "mappings", "domains").map(false);
    }

    @Override
    public boolean filter (HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (domainMappings != null && securityProvider.getUser() != null && !(securityProvider.getUser() instanceof AnonymousUser)) {

            User user = securityProvider.getUser();

            // Keys are matched upper-cased, so a user domain "corp" finds key "CORP"; a null
            // domain goes to the else branch.
            if (user.getDomain() != null && domainMappings.containsKey(user.getDomain().toUpperCase())) {
                String domain = user.getDomain().toUpperCase();

                if (logger.isDebugEnabled()) {
                    logger.debug ("Mapped domain for user [" + user.getId() + "] from [" + domain + "] to [" + domainMappings.get(domain).as_string() + "]" );
                }

                user.setDomain(domainMappings.get(domain).as_string());
            } else {
                // Check if the domain really is unknown and therefore should be mapped to the fallback.
                boolean map = true;
                // Values are compared case-sensitively with the original domain, so a domain that
                // is already a mapping target is kept as is; a null domain matches no value and
                // gets the fallback.
                for (Value mappedDomain : domainMappings.values()) {
                    if (mappedDomain.as_string().equals(user.getDomain())) {
                        map = false;
                        break;
                    }
                }

                if (map) {
                    if (logger.isDebugEnabled()) {
                        logger.debug ("Mapped domain for user [" + user.getId() + "] from [" + user.getDomain() + "] to fallback domain [" + fallbackDomain + "]" );
                    }
                    user.setDomain(fallbackDomain);
                }
            }
        }

        // Always true: a domain with no mapping is rewritten to the fallback rather than rejected.
        return true;
    }

    @Override
    public void destroy () {

    }
}
