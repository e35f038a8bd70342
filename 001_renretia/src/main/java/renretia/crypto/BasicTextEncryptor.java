/*
 * encrypt draws a fresh salt and nonce from the class-wide SecureRandom, gets a cipher from the
 * shared cipher method and prepends salt and nonce to its output; decrypt reads the three parts
 * back in that order and hands salt and nonce to cipher, so both directions derive the key the
 * same way. The only instance state is the password, so any instance with the same password
 * decrypts what another produced.
 */
package renretia.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based symmetric encryption: AES-GCM with a key derived from the password (PBKDF2) and
 * a random salt and nonce per text. The result is Base64 of salt, nonce and cipher text, so the
 * same text encrypts differently each time and only the same password decrypts it.
 */
public class BasicTextEncryptor implements TextEncryptor {

    /**
     * Byte lengths of the salt and nonce written ahead of the cipher text; decrypt splits its
     * input with the same lengths.
     */
    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    /**
     * GCM appends a tag of this many bits (16 bytes), so output is 16 + 12 + 16 = 44 bytes longer
     * than the UTF-8 text: "abc" gives 47 bytes, 64 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 10000;

    private static final SecureRandom random = new SecureRandom();

    private final char[] password;

    public BasicTextEncryptor(String password) {
        this.password = password.toCharArray();
    }

    @Override
    public String encrypt(String text) {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        try {
            // doFinal returns the cipher text followed by the tag, in one array.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, salt, nonce).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is salt (16), nonce (12), then cipher text with tag; decrypt reads it in
            // exactly this order.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SALT_LENGTH + NONCE_LENGTH + encrypted.length)
                    .put(salt).put(nonce).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text was not encrypted with this password
     */
    @Override
    public String decrypt(String encryptedText) {
        try {
            // Invalid Base64 throws IllegalArgumentException here, which the catch below rewraps
            // with the same message as a wrong password.
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(encryptedText));
            byte[] salt = new byte[SALT_LENGTH];
            byte[] nonce = new byte[NONCE_LENGTH];
            buffer.get(salt).get(nonce);
            // Everything after the first 28 bytes is cipher text and tag; input shorter than 28
            // bytes fails at the gets above with BufferUnderflowException.
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);
            // With another password the derived key differs, the tag check fails and doFinal
            // throws AEADBadTagException.
            return new String(cipher(Cipher.DECRYPT_MODE, salt, nonce).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Unable to decrypt: not encrypted with this password", e);
        }
    }

    private Cipher cipher(int mode, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        // The key is derived anew on every call, ITERATIONS rounds each time, so every encrypt and
        // decrypt pays that cost.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The same password and salt always give the same 256-bit key, which is why storing the
        // salt with the text is enough to decrypt.
        byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return cipher;
    }
}
