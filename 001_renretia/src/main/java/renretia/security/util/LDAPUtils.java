/*
 * Runs LDAP searches over JNDI and flattens each matching entry into a Result whose id is the
 * entry's full name and whose fields are its attribute values. Connection settings live in three
 * mutable fields that are read each time a context is built, so setters affect only later
 * searches. Every search opens a new context with a simple bind and closes it when done, and the
 * convenience methods pick the first entry's attribute or name from those results.
 */
package renretia.security.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Result;

public class LDAPUtils {

    private static final Logger logger = LoggerFactory.getLogger(LDAPUtils.class);

    protected String ldapUrl;
    protected String ldapUser;
    protected String ldapPassword;

    public LDAPUtils() {
        this(null, null, null);
    }

    public LDAPUtils(String ldapUrl, String ldapUser, String ldapPassword) {
        this.ldapUrl = ldapUrl;
        this.ldapUser = ldapUser;
        this.ldapPassword = ldapPassword;
    }

    protected LdapContext getContext() throws NamingException {
        return getContext(ldapUser, ldapPassword, ldapUrl);
    }

    protected LdapContext getContext(Map<String, String> attributes) throws NamingException {
        return getContext(ldapUser, ldapPassword, ldapUrl, attributes);
    }

    protected LdapContext getContext(String ldapUser, String ldapPassword, String ldapUrl) throws NamingException {
        return getContext(ldapUser, ldapPassword, ldapUrl, null);
    }

    /**
     * Builds the JNDI environment for a simple bind that follows referrals; extra entries are
     * copied last, so a caller can add provider settings or override any of these defaults.
     */
    protected LdapContext getContext(String ldapUser, String ldapPassword, String ldapUrl,
        Map<String, String> attributes) throws
        NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapUser);
        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.REFERRAL, "follow");

        if (attributes != null) {
            env.putAll(attributes);
        }

        return new InitialLdapContext(env, null);
    }

    /**
     * Looks only at the first entry returned; yields null when the search failed, found nothing,
     * or that entry lacks the attribute.
     */
    public String getAttribute(String base, String filter, int scope, String attribute) {
        List<Result> results = search(base, filter, scope, attribute);

        if (results != null && results.size() > 0) {
            if (results.get(0).getFields() != null) {
                if (results.get(0).getFields().containsKey(attribute)) {
                    return results.get(0).getFields().get(attribute).toString();
                }
            }
        }

        return null;
    }

    /**
     * Returns the first entry's full name, taken from the id set by the flattening search, or null
     * on failure or no match.
     */
    public String getNameInNamespace(String base, String filter, int scope, String attribute) {
        List<Result> results = search(base, filter, scope, attribute);

        if (results != null && results.size() > 0) {
            return results.get(0).getId();
        }

        return null;
    }

    /**
     * Returns null only when the context cannot be built; failures during the search itself still
     * produce a list, possibly empty or partial.
     */
    public List<Result> search(String base, String filter, int scope, String... attributes) {
        try {
            return search(getContext(ldapUser, ldapPassword, ldapUrl), base, filter, scope, attributes);
        } catch (NamingException e) {
            logger.error("Failed to search LDAP", e);
        }

        return null;
    }

    /**
     * Takes ownership of the context and closes it in every case, so the caller must not reuse it
     * afterwards.
     */
    public List<Result> search(LdapContext context, String base, String filter, int scope, String... attributes) {
        List<Result> results = new ArrayList<Result>();

        try {
            SearchControls ctrl = new SearchControls();
            ctrl.setSearchScope(scope);

            // With no attribute names given, returning attributes stay unset and JNDI returns all
            // of the entry's attributes.
            if (attributes != null && attributes.length > 0) {
                ctrl.setReturningAttributes(attributes);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("LDAP Search Base: " + base);
                logger.debug("LDAP Search Filter: " + filter);
            }

            NamingEnumeration<SearchResult> enumeration = context.search(base, filter, ctrl);

            while (enumeration.hasMore()) {
                SearchResult r = enumeration.next();

                Attributes attribs = r.getAttributes();
                NamingEnumeration<String> keys = attribs.getIDs();

                Result result = new Result();

                while (keys.hasMore()) {
                    String key = keys.next();
                    NamingEnumeration values = r.getAttributes().get(key).getAll();

                    // Each value becomes its own Field, so a multi-valued attribute with three
                    // values adds three fields under the same name.
                    while (values.hasMore()) {
                        Field<String> field = new Field<String>();
                        field.setName(key);
                        field.setValue(values.next().toString());
                        result.addField(field);
                    }
                }

                logger.trace("Name in namespace: {}", r.getNameInNamespace());

                // The id is the entry's full distinguished name, independent of the search base.
                result.setId(r.getNameInNamespace());

                results.add(result);
            }
        } catch (NamingException e) {
            // On error the entries gathered so far are still returned rather than discarded.
            logger.error("Failed to search LDAP", e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                logger.error("Failed to close connection to LDAP", e);
            }
        }

        return results;
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    public void setLdapUrl(String ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    public String getLdapUser() {
        return ldapUser;
    }

    public void setLdapUser(String ldapUser) {
        this.ldapUser = ldapUser;
    }

    public String getLdapPassword() {
        return ldapPassword;
    }

    public void setLdapPassword(String ldapPassword) {
        this.ldapPassword = ldapPassword;
    }
}
