/*
 * The password is read once, in the constructor, from the Fig's security node, so later reloads of
 * the Fig do not change it. Both methods share one rule: with no password, or for null or empty
 * text, the input comes back as given; otherwise the work goes to a BasicTextEncryptor.
 */
package renretia.crypto;

import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;

import static renretia.security.SecurityModule.ENCRYPTION_PASSWORD;

/**
 * Encrypts and decrypts the passwords kept in the configuration (platform and service
 * passwords), with the encryption password of the security configuration (security.password,
 * the one the security module gives its TextEncryptor). Without that password the configuration
 * holds passwords as plain text, and values pass through unchanged.
 */
public class ConfigurationEncryptor implements TextEncryptor {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationEncryptor.class);

    public static final String SECURITY_CONFIG = "security";

    private final TextEncryptor encryptor;

    @Inject
    public ConfigurationEncryptor(Fig fig) {
        Config config = fig.get(SECURITY_CONFIG);
        // A key set to empty text counts as absent, where has alone would accept it.
        if (config != null && config.has(ENCRYPTION_PASSWORD) && config.value(ENCRYPTION_PASSWORD).as_string().length() > 0) {
            encryptor = new BasicTextEncryptor(config.value(ENCRYPTION_PASSWORD).as_string());
        } else {
            logger.debug("No encryption password configured - configuration passwords are kept as plain text");
            encryptor = null;
        }
    }

    @Override
    public String encrypt(String text) {
        // Empty text stays empty rather than becoming a salted cipher text.
        return encryptor == null || text == null || text.isEmpty() ? text : encryptor.encrypt(text);
    }

    @Override
    public String decrypt(String encryptedText) {
        // With a password configured, a value stored as plain text is not recognised and decrypt
        // throws IllegalArgumentException.
        return encryptor == null || encryptedText == null || encryptedText.isEmpty() ? encryptedText : encryptor.decrypt(encryptedText);
    }
}
