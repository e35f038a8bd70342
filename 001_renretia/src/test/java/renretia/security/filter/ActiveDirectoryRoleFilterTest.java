/*
 * Tests that ActiveDirectoryRoleFilter connects to a loopback in-memory LDAP server and gives the
 * request's user one Role per group whose objectSid appears in the user's tokenGroups. The filter
 * reads its settings from nested security, ldap and ad configs held by a Fig. Each test gets a
 * fresh directory from startDirectory, and the filter reaches it through the port chosen when
 * listening starts. stopDirectory clears the SecurityContext user and shuts the server down. The
 * sid helper builds binary SIDs, and these must agree with the text objectSid values that group
 * writes.
 */
package renretia.security.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityContext;

/**
 * The Active Directory lookup on an in-memory directory holding what AD answers with: the user's
 * distinguishedName and binary tokenGroups, and groups with their objectSid.
 */
public class ActiveDirectoryRoleFilterTest {

    private static final String BASE = "dc=example,dc=com";

    private InMemoryDirectoryServer directory;

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // The filter binds with this DN and password, which filter() sets as ad.user and
        // ad.password; the two places must stay in step.
        config.addAdditionalBindCredentials("cn=reader", "secret");
        // With no schema the server skips schema checks, so entries can carry AD attributes such
        // as tokenGroups and objectSid and classes such as user and group.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, and filter() reads it back with getListenPort
        // to build the ldap URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Parents are added before their children because the server refuses an entry whose parent
        // is missing.
        directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
        directory.add("dn: ou=users," + BASE, "objectClass: organizationalUnit", "ou: users");
        directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");

        String dn = "cn=jdoe,ou=users," + BASE;
        Entry user = new Entry(dn);
        user.addAttribute("objectClass", "user");
        user.addAttribute("sAMAccountName", "jdoe");
        user.addAttribute("distinguishedName", dn);
        // The user holds only the SIDs for RIDs 1101 and 1102, so Admins (1103) must not become a
        // role.
        user.addAttribute(new Attribute("tokenGroups", sid(1101), sid(1102)));
        directory.add(user);
        group("Searchers", 1101);
        group("Editors", 1102);
        group("Admins", 1103);
        // Listening starts only after every entry is in place, so the filter never sees a partial
        // tree.
        directory.startListening();
    }

    @After
    public void stopDirectory() {
        // Clears the user so a later test does not start with this one's user in SecurityContext.
        SecurityContext.setUser(null);
        directory.shutDown(true);
    }

    @Test
    public void theUserGetsARoleForEachOfTheirGroups() throws Exception {
        ActiveDirectoryRoleFilter filter = filter();
        User user = new User("jdoe");
        user.setName("jdoe");
        SecurityContext.setUser(user);

        // The request and response may be null because the filter takes the user from
        // SecurityContext; true means the request goes on.
        assertTrue(filter.filter(null, null));

        Set<Role> expected = new HashSet<Role>();
        expected.add(new Role("Searchers"));
        expected.add(new Role("Editors"));
        assertEquals(expected, new HashSet<Role>(user.getRoles()));
        // Roles are added to the same User object, so the context still holds the instance set
        // above.
        assertSame("the user stays the request's user", user, SecurityContext.getUser());

        // A name with no entry under ou=users still passes the filter and simply gets no roles.
        User unknown = new User("nobody");
        unknown.setName("nobody");
        SecurityContext.setUser(unknown);
        assertTrue(filter.filter(null, null));
        assertTrue(unknown.getRoles().isEmpty());
    }

    private ActiveDirectoryRoleFilter filter() {
        Config ad = new Config("ad");
        ad.set("enabled", "true");
        ad.set("url", "ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + directory.getListenPort());
        ad.set("user", "cn=reader");
        ad.set("password", "secret");
        ad.set("user-search-base", "ou=users," + BASE);
        ad.set("group-search-base", "ou=groups," + BASE);
        Config ldap = new Config("ldap");
        // This nests ad under ldap and ldap under security, which gives the tree the filter reads
        // its ad settings from.
        ldap.extend_with(ad);
        Config security = new Config("security");
        security.extend_with(ldap);

        // Guice builds the filter with its dependencies, and the Fig bound here is the config tree
        // built above.
        ActiveDirectoryRoleFilter filter = Guice.createInjector(binder -> binder.bind(Fig.class).toInstance(Fig.with(security)))
                .getInstance(ActiveDirectoryRoleFilter.class);
        // init runs before the first filter call.
        filter.init();
        return filter;
    }

    private void group(String name, int rid) throws Exception {
        // objectSid is stored in text form, so rid 1101 gives S-1-5-21-7-8-9-1101, and the test
        // expects this to match the binary SID from sid(1101) in tokenGroups.
        directory.add("dn: cn=" + name + ",ou=groups," + BASE, "objectClass: group", "sAMAccountName: " + name,
                "objectSid: S-1-5-21-7-8-9-" + rid);
    }

    /**
     * The binary SID S-1-5-21-7-8-9-rid: revision, count of sub-authorities, the authority (6 bytes,
     * big-endian), then the sub-authorities (4 bytes each, little-endian).
     */
    private static byte[] sid(int rid) {
        // 8 header bytes (revision, count, 6-byte authority) plus five 4-byte sub-authorities make
        // 28 bytes.
        ByteBuffer sid = ByteBuffer.allocate(8 + 5 * 4);
        // Revision 1, five sub-authorities, then authority 5 in six bytes, written in the buffer's
        // default big-endian order.
        sid.put((byte) 1).put((byte) 5).put(new byte[]{0, 0, 0, 0, 0, 5});
        // Only the sub-authorities are little-endian, so the byte order switches after the header;
        // for example, rid 1101 (0x044D) becomes bytes 4D 04 00 00.
        sid.order(ByteOrder.LITTLE_ENDIAN);
        for (int subAuthority : new int[]{21, 7, 8, 9, rid}) {
            sid.putInt(subAuthority);
        }
        return sid.array();
    }
}
