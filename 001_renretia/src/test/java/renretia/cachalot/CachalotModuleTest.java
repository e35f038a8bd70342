/*
 * Builds injectors with CachalotModule and calls a @Cache method whose result shows how many real
 * calls have happened, so each returned string tells whether it came from the cache. A separate
 * test checks that AbstractTokenStore keeps tokens per user ID.
 */
package renretia.cachalot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.inject.Guice;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import renretia.model.auth.User;
import renretia.platform.AbstractTokenStore;
import renretia.platform.Platform;

/**
 * The method cache: results of @Cache methods come from the named cache, whose size the
 * configuration may set in place of the annotation's.
 */
public class CachalotModuleTest {

    public static class Directory {
        /**
         * Counts real calls. Each result carries the count, so a repeated "ann1" means the cache
         * answered.
         */
        int lookups;

        @Cache(name = "roles", maxElementsInMemory = 10, timeToLiveSeconds = 3600)
        public String roles(String user) {
            lookups++;
            return user + lookups;
        }
    }

    @Test
    public void cachesResultsByArguments() throws Exception {
        CachalotModule module = new CachalotModule(CachalotModuleTest.class.getResource("/cachalot.xml"));
        Directory directory = Guice.createInjector(module).getInstance(Directory.class);

        // The first real call computes ann1. The next ann call is a cache hit, bob is the second
        // real call, and ann stays cached.
        assertEquals("ann1", directory.roles("ann"));
        assertEquals("ann1", directory.roles("ann"));
        assertEquals("bob2", directory.roles("bob"));
        assertEquals("ann1", directory.roles("ann"));

        // Once the cache manager is shut down, the call reaches the method again, making ann3 the
        // third real call.
        module.getCacheManager().shutdown();
        assertEquals("ann3", directory.roles("ann"));
    }

    @Test
    public void aTokenStoreKeepsTokensByUserId() {
        // An empty fetch is enough, since only set, get, has and remove are exercised.
        AbstractTokenStore<String> tokens = new AbstractTokenStore<String>() {
            @Override
            public void fetch(User user, Platform platform) {
            }
        };
        tokens.set(new User("ann"), "token-1");
        // Removing the token of a user without an ID removes nothing
        tokens.remove(new User(null));
        assertEquals("token-1", tokens.get(new User("ann")));
        // After removal has reports false for the same ID, even with a new User object.
        tokens.remove(new User("ann"));
        assertFalse(tokens.has(new User("ann")));
    }

    @Test
    public void configurationOverridesTheAnnotation() throws Exception {
        File configuration = File.createTempFile("cachalot", ".xml");
        configuration.deleteOnExit();
        // The file sets roles to one element, in place of the annotation's 10.
        FileUtils.writeStringToFile(configuration,
            "<cachalot><cache name=\"roles\" maxElementsInMemory=\"1\" timeToLiveSeconds=\"0\"/></cachalot>", StandardCharsets.UTF_8);
        Directory directory = Guice.createInjector(new CachalotModule(configuration.toURI().toURL())).getInstance(Directory.class);

        assertEquals("ann1", directory.roles("ann"));
        assertEquals("bob2", directory.roles("bob"));
        // With room for one entry, bob's result evicts ann's, so ann is computed again as the
        // third call.
        assertEquals("ann3", directory.roles("ann"));
    }
}
