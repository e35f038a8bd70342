/*
 * Implemented by ConfigurationEncryptor and BasicTextEncryptor; in both, decrypt gives back the
 * text that encrypt was given.
 */
package renretia.crypto;

import com.google.inject.ImplementedBy;

/**
 * Encrypts and decrypts text, such as passwords kept in the configuration. Without a binding of
 * its own (security.password), the configuration's encryptor serves.
 */
@ImplementedBy(ConfigurationEncryptor.class)
public interface TextEncryptor {

    String encrypt(String text);

    String decrypt(String encryptedText);

}
