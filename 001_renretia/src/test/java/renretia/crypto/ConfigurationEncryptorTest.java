/*
 * Checks that ConfigurationEncryptor encrypts with the security config's password, giving
 * different output on each call. Its output must be readable by a BasicTextEncryptor with that
 * password and rejected with a wrong one. Without a password it must pass values through and be
 * what the injector supplies for TextEncryptor.
 */
package renretia.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;

import org.junit.Test;

import renretia.fig.Config;
import renretia.fig.Fig;

public class ConfigurationEncryptorTest {

    @Test
    public void encryptsConfigurationPasswordsWithTheSecurityPassword() {
        Config security = new Config("security");
        security.set("password", "s3cret");
        ConfigurationEncryptor encryptor = new ConfigurationEncryptor(Fig.with(security));

        String stored = encryptor.encrypt("solr-pass");
        assertNotEquals("solr-pass", stored);
        // Equal plain text gives different stored text, so checks must decrypt rather than compare
        // stored strings.
        assertNotEquals("a new salt and nonce each time", stored, encryptor.encrypt("solr-pass"));
        assertEquals("solr-pass", encryptor.decrypt(stored));
        // The security module's encryptor of the same password reads it too
        assertEquals("solr-pass", new BasicTextEncryptor("s3cret").decrypt(stored));

        try {
            new BasicTextEncryptor("guess").decrypt(stored);
            fail("decrypted with the wrong password");
        } catch (IllegalArgumentException expected) {
            // Only the word decrypt in the message is checked.
            assertTrue(expected.getMessage().contains("decrypt"));
        }
    }

    @Test
    public void withoutASecurityPasswordValuesPassThroughAndTextEncryptorIsBound() {
        Fig fig = Fig.with(new Config("renretia"));
        ConfigurationEncryptor encryptor = new ConfigurationEncryptor(fig);
        assertEquals("plain", encryptor.decrypt(encryptor.encrypt("plain")));
        // Without a password even encrypt returns the text unchanged.
        assertEquals("plain", encryptor.encrypt("plain"));

        // Only Fig is bound, so the ConfigurationEncryptor comes from the injector's just-in-time
        // binding for TextEncryptor.
        TextEncryptor unbound = Guice.createInjector(binder -> binder.bind(Fig.class).toInstance(fig)).getInstance(TextEncryptor.class);
        assertTrue(unbound instanceof ConfigurationEncryptor);
    }
}
