/*
 * Tests the request filters that set or rewrite the user before authorisation: AddDummyUserFilter,
 * DomainMappingFilter, UserMappingFilter and UserToGroupMappingFilter. The filter helper builds a
 * security.mappings config with a domain fallback and one named sub-config of key/value pairs. It
 * also injects a SecurityProvider that returns the current user field on each call. Each check can
 * therefore assign a new user and call the same filter instance again. The SecurityContext user is
 * cleared after every test.
 */
package renretia.security.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.SecurityProvider;

public class MappingFiltersTest {

    /**
     * The injected provider reads this field on each call, so assigning a new user changes what
     * the next filter call works on.
     */
    private User user;

    @After
    public void forgetTheUser() {
        SecurityContext.setUser(null);
    }

    @Test
    public void theDummyUserBecomesTheRequestsUser() throws Exception {
        // Every method of this proxy returns null, so the filter sees a request with no
        // parameters, headers or session.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);

        assertTrue(new AddDummyUserFilter().filter(request, null));

        // The filter creates the user and puts it in SecurityContext itself; no user is set
        // beforehand.
        assertEquals("MyUser", SecurityContext.getUser().getId());
        assertEquals("DOMAIN", SecurityContext.getUser().getDomain());
    }

    @Test
    public void domainsAreMappedAndUnknownOnesFallBack() throws Exception {
        // The keys are upper case, yet "corp" must map to corp.example, so domain keys match
        // without regard to case.
        AuthorisationFilter filter = filter(DomainMappingFilter.class, "domains", "CORP", "corp.example", "LAB", "lab.example");

        assertEquals("corp.example", domainAfter(filter, "corp"));
        assertEquals("a domain that is already a target stays", "lab.example", domainAfter(filter, "lab.example"));
        // A domain with no mapping and a null domain both end up as the domain-fallback value.
        assertEquals("fallback.example", domainAfter(filter, "ACME"));
        assertEquals("fallback.example", domainAfter(filter, null));
    }

    @Test
    public void userNamesAreMappedByNameThenByDomain() throws Exception {
        // The name is looked up first, then the domain: jdoe matches JDOE, asmith has no entry so
        // CORP gives "Corp reader", and bob in lab matches neither and keeps his name.
        AuthorisationFilter filter = filter(UserMappingFilter.class, "users", "JDOE", "John Doe", "CORP", "Corp reader");

        assertEquals("John Doe", nameAfter(filter, "jdoe", "corp"));
        assertEquals("Corp reader", nameAfter(filter, "asmith", "corp"));
        assertEquals("bob", nameAfter(filter, "bob", "lab"));
    }

    @Test
    public void usersGetTheGroupsWhosePatternIsFoundInTheirId() throws Exception {
        // Patterns are regexes searched anywhere in the id: "adm-jane" matches both ^adm- and "e"
        // and gets two roles, while "jane" matches only "e" and gets readers alone.
        AuthorisationFilter filter = filter(UserToGroupMappingFilter.class, "groups", "admins", "^adm-", "readers", "e");

        user = new User("adm-jane");
        assertTrue(filter.filter(null, null));
        assertEquals(2, user.getRoles().size());
        assertTrue(user.getRoles().contains(new Role("admins")));

        user = new User("jane");
        filter.filter(null, null);
        assertEquals(names(new Role("readers")), names(user.getRoles().toArray(new Role[0])));
    }

    private String domainAfter(AuthorisationFilter filter, String domain) throws Exception {
        user = new User("jdoe");
        user.setDomain(domain);
        assertTrue(filter.filter(null, null));
        return user.getDomain();
    }

    private String nameAfter(AuthorisationFilter filter, String name, String domain) throws Exception {
        user = new User(name);
        user.setName(name);
        user.setDomain(domain);
        assertTrue(filter.filter(null, null));
        return user.getName();
    }

    private static List<String> names(Role... roles) {
        List<String> names = new ArrayList<String>();
        for (Role role : roles) {
            names.add(role.getName());
        }
        return names;
    }

    /**
     * The filter, initialised from security.mappings with the given sub-config.
     */
    private <T extends AuthorisationFilter> T filter(Class<T> type, String mappingsName, String... keysAndValues) {
        Config security = new Config("security");
        Config mappings = new Config("mappings");
        mappings.set("domain-fallback", "fallback.example");
        security.extend_with(mappings);
        Config mapping = new Config(mappingsName);
        // The varargs come as key, value pairs, so their count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            mapping.set(keysAndValues[i], keysAndValues[i + 1]);
        }
        mappings.extend_with(mapping);

        T filter = Guice.createInjector(binder -> {
            binder.bind(Fig.class).toInstance(Fig.with(security));
            // The lambda reads the field each time it is called, which is what lets the tests swap
            // users between calls.
            binder.bind(SecurityProvider.class).toInstance(() -> user);
        }).getInstance(type);
        filter.init();
        return filter;
    }
}
