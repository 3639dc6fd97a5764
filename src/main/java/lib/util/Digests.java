/*
 * Gives a new MD5 MessageDigest on each call; a runtime without MD5 surfaces as an unchecked
 * exception from Errors.unchecked.
 */
package lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests the program uses.
 */
public final class Digests {

    private Digests() {
    }

    public static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw Errors.unchecked(ex);
        }
    }
}
