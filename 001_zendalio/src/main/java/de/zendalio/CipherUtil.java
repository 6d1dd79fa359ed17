package de.zendalio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Symmetric text encryption. FRONTEND (passwords the frontend stores) and STAT (the statistics headers) are
 * AES-GCM under a key derived from the given key string, one salt per spec; the text form is Base64 of IV
 * followed by ciphertext and tag. OBF only hides the code's own constants; no decoder for it exists here, so
 * decoding it always fails.
 */
public final class CipherUtil {

    public enum CipherSpec {
        OBF(null),
        FRONTEND("zendalio-frontend"),
        STAT("zendalio-stat");

        private final byte[] salt;

        CipherSpec(String salt) {
            this.salt = salt == null ? null : salt.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CipherUtil() {
    }

    /**
     * @return the plain text, or "" when the value cannot be decrypted with this key and spec
     */
    public static String decryptSafe(String value, String key, CipherSpec spec) {
        try {
            return decrypt(value, key, spec);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String value, String key, CipherSpec spec) throws GeneralSecurityException {
        if (StringUtils.isEmpty(value)) {
            throw new GeneralSecurityException("Nothing to decrypt");
        }
        byte[] in = Base64.getDecoder().decode(value.trim());
        if (in.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(key, spec), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    public static String encrypt(String value, String key, CipherSpec spec) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(key, spec), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static SecretKeySpec key(String key, CipherSpec spec) throws GeneralSecurityException {
        if (spec.salt == null) {
            throw new GeneralSecurityException("No cipher for " + spec);
        }
        PBEKeySpec keySpec = new PBEKeySpec(StringUtils.defaultString(key).toCharArray(), spec.salt, 10000, 256);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
        return new SecretKeySpec(bytes, "AES");
    }
}
