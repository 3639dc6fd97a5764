package lib.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way form of the passwords the program only checks (users, web shop clients): 16 bytes, as
 * DBA.key and the backups keep them: a 4-byte random salt followed by the first 12 bytes of the
 * PBKDF2-HMAC-SHA256 of the password with that salt.
 */
public final class PasswordHash {

    private static final int SALT = 4;
    private static final int DIGEST = 12;
    private static final int ITERATIONS = 65536;

    private PasswordHash() {
    }

    /** The hash of password; null (no password stored) for none. */
    public static byte[] hash(String password) {
        if (password == null) {
            return null;
        }
        byte[] salt = new byte[SALT];
        new SecureRandom().nextBytes(salt);
        byte[] ret = Arrays.copyOf(salt, SALT + DIGEST);
        System.arraycopy(derive(password, salt), 0, ret, SALT, DIGEST);
        return ret;
    }

    /**
     * Whether password is the one that stored was made from. A missing or malformed hash matches nothing.
     */
    public static boolean matches(byte[] stored, String password) {
        if (stored == null || stored.length != SALT + DIGEST || password == null) {
            return false;
        }
        byte[] expected = Arrays.copyOfRange(stored, SALT, SALT + DIGEST);
        byte[] actual = Arrays.copyOf(derive(password, Arrays.copyOf(stored, SALT)), DIGEST);
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw Errors.unchecked(ex);
        }
    }
}
