package renretia.security.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.cachalot.Cache;
import renretia.model.Field;
import renretia.model.Result;
import renretia.model.auth.Role;

public class ActiveDirectoryUtils extends LDAPUtils {
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryUtils.class);

    public static final String DISTINGUISHED_NAME = "distinguishedName";
    public static final String SAMACCOUNT_NAME = "sAMAccountName";

    public ActiveDirectoryUtils() {
        this(null, null, null);
    }

    public ActiveDirectoryUtils(String ldapUrl, String ldapUser, String ldapPassword) {
        super(ldapUrl, ldapUser, ldapPassword);
    }

    @Cache(name = "ad-dn-cache", maxElementsInMemory = 10000, timeToLiveSeconds = 3600)
    public String getDistinguishedName(String userSearchBase, String sAMAccountName) {
        return getUserAttribute(userSearchBase, sAMAccountName, DISTINGUISHED_NAME);
    }

    @Cache(name = "ad-attribute-cache", maxElementsInMemory = 10000, timeToLiveSeconds = 3600)
    public String getUserAttribute(String userSearchBase, String sAMAccountName, String attribute) {
        return getAttribute(userSearchBase, SAMACCOUNT_NAME + "=" + escapeFilterValue(sAMAccountName),
            SearchControls.SUBTREE_SCOPE, attribute);
    }

    @Cache(name = "ad-role-cache", maxElementsInMemory = 10000, timeToLiveSeconds = 3600)
    public List<Role> getGroups(String userSearchBase, String sAMAccountName, String groupSearchBase) {
        List<Role> groups = new ArrayList<>();

        try {
            Map<String, String> attrs = new HashMap<String, String>(1);
            attrs.put("java.naming.ldap.attributes.binary", "tokenGroups");

            LdapContext context = getContext(attrs);

            SearchControls userSearchCtls = new SearchControls();
            userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String userSearchFilter = "(objectClass=user)";
            StringBuffer groupsSearchFilter = new StringBuffer();
            groupsSearchFilter.append("(|");

            String[] userReturnedAtts = {"tokenGroups"
            };
            userSearchCtls.setReturningAttributes(userReturnedAtts);
            String dn = getDistinguishedName(userSearchBase, sAMAccountName);

            if (dn != null) {
                NamingEnumeration userAnswer = context.search(dn, userSearchFilter, userSearchCtls);

                while (userAnswer.hasMoreElements()) {

                    SearchResult sr = (SearchResult) userAnswer.next();
                    Attributes attributes = sr.getAttributes();

                    if (attributes != null) {
                        try {
                            for (NamingEnumeration ae = attributes.getAll(); ae.hasMore(); ) {
                                Attribute attr = (Attribute) ae.next();

                                for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                    byte[] sid = (byte[]) e.next();
                                    groupsSearchFilter.append("(objectSid=" + binarySidToStringSid(sid) + ")");
                                }
                                groupsSearchFilter.append(")");
                            }
                        } catch (NamingException e) {
                            System.err.println("Problem listing membership: " + e);
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Group Search Base: " + groupSearchBase);
                    logger.debug("Group Search Filter: " + groupsSearchFilter.toString());
                }

                List<Result> groupResults = search(groupSearchBase, groupsSearchFilter.toString(), SearchControls.SUBTREE_SCOPE,
                    SAMACCOUNT_NAME);

                for (Result groupResult : groupResults) {
                    groups.add(new Role(groupResult.getFields().get(SAMACCOUNT_NAME).getValue().getActualAsString()));
                }
            } else {
                logger.warn("No DN found for UserX: " + sAMAccountName);
            }

            context.close();
        } catch (NamingException e) {
            logger.error("Failed to get groups from Active Directory", e);
        }

        return groups;
    }

    // Escapes the characters with special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private final static String binarySidToStringSid(byte[] SID) {
        String strSID = "";
        strSID = "S";
        long version = SID[0];
        strSID = strSID + "-" + Long.toString(version);
        long authority = SID[4];
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
        }
        strSID = strSID + "-" + Long.toString(authority);
        long count = SID[2];
        count <<= 8;
        count += SID[1] & 0xFF;
        for (int j = 0; j < count; j++) {
            long rid = 0;
            for (int k = 0; k < 1; k++) {
                rid = SID[11 + (j * 4)] & 0xFF;
            }
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += SID[11 - k + (j * 4)] & 0xFF;
            }
            strSID = strSID + "-" + Long.toString(rid);
        }
        return strSID;
    }
}
