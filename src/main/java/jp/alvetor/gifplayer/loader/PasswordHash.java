/*
 * Stores and checks the hidden-files password. storePassword derives a 256-bit PBKDF2 key from the
 * password and a fresh 16-byte salt, and writes it into a caller's editor. checkPassword splits
 * the stored string and reruns the derivation with the stored salt, iteration count and hash
 * length. It then compares the two hashes with MessageDigest.isEqual.
 */
package jp.alvetor.gifplayer.loader;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps the hidden-files password in the preferences only as a salted PBKDF2 hash, stored under
 * one key as "iterations:salt:hash" (Base64). An empty password means none.
 */
public final class PasswordHash {
    private static final String KEY = "hidden_pass_hash";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1"; // available from API 10
    private static final int ITERATIONS = 10000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private PasswordHash() {
    }

    public static boolean isPasswordSet(SharedPreferences prefs) {
        return prefs.getString(KEY, null) != null;
    }

    /**
     * True when password matches the stored one, or when none is stored.
     */
    public static boolean checkPassword(SharedPreferences prefs, String password) {
        String stored = prefs.getString(KEY, null);
        if (stored == null) {
            return true;
        }
        // The iteration count is read from the stored string, so raising ITERATIONS later still
        // checks older hashes with their own count.
        String[] parts = stored.split(":");
        // A malformed entry, or a null or empty password, never matches once a password is stored.
        if (parts.length != 3 || password == null || password.isEmpty()) {
            return false;
        }
        // The catch covers a non-numeric count, bad Base64, and the PBEKeySpec rejection of an
        // empty salt or a count below 1.
        try {
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
            // The expected hash's byte length times 8 sets the key length, so a 32-byte hash asks
            // for 256 bits.
            return MessageDigest.isEqual(expected, hash(password, salt, iterations, expected.length * 8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Puts the hash of password with a new random salt into editor, or removes it for an empty
     * password. The caller commits or applies the returned editor.
     */
    public static SharedPreferences.Editor storePassword(SharedPreferences.Editor editor, String password) {
        if (password == null || password.isEmpty()) {
            return editor.remove(KEY);
        }
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] hash = hash(password, salt, ITERATIONS, HASH_BITS);
        return editor.putString(KEY, ITERATIONS + ":" + Base64.encodeToString(salt, Base64.NO_WRAP)
                + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
    }

    private static byte[] hash(String password, byte[] salt, int iterations, int bits) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // Clears the spec's copy of the password characters whether or not the derivation
            // succeeds.
            spec.clearPassword();
        }
    }
}
