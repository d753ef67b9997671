/*
 * Stand-in for an outside text-encryption library that no registry serves. It keeps the calls the
 * app makes (new TextCipher(CipherType.AES), encrypt(text, key), decrypt(text, key)) and does the
 * work with javax.crypto.
 */
package crypto.text;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts short texts with a key given as text. The key text is hashed with SHA-256
 * into a 256-bit key. encrypt returns Base64 (no line breaks) of a random 16-byte IV followed by
 * the ciphertext, so the same text gives a different value each time; decrypt reads that back.
 * Failures (a wrong key, text that encrypt did not produce) throw IllegalArgumentException.
 */
public class TextCipher {
    private static final int IV_LENGTH = 16;

    private final CipherType type;
    private final SecureRandom random = new SecureRandom();

    public TextCipher(CipherType type) {
        this.type = type;
    }

    public String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(type.transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("encrypt failed", e);
        }
    }

    public String decrypt(String text, String key) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(type.transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    private SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, type.algorithm);
    }
}
