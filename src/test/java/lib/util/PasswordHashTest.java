/*
 * PasswordHash.hash gives 16 bytes that matches accepts only for the same password, case included.
 * It rejects a null or wrong-length hash. Two hashes of one password differ, so each carries its
 * own random part. Codec turns password text into bytes and back, from a String or a char array
 * alike.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PasswordHashTest {

    @Test
    void matchesOnlyThePasswordItWasMadeFrom() {
        byte[] h = PasswordHash.hash("Secreto1");
        // DBA.key and the users of a backup keep 16 bytes.
        assertEquals(16, h.length);
        assertTrue(PasswordHash.matches(h, "Secreto1"));
        assertFalse(PasswordHash.matches(h, "secreto1"));
        assertFalse(PasswordHash.matches(null, "Secreto1"));
        assertFalse(PasswordHash.matches(new byte[3], "Secreto1"));
        assertFalse(java.util.Arrays.equals(h, PasswordHash.hash("Secreto1")), "no salt");
    }

    @Test
    void storedPasswordsDecodeToWhatWasEntered() {
        assertEquals("clave€ñ", Codec.decode(Codec.toBytes("clave€ñ")));
        assertArrayEquals(Codec.toBytes("clave€ñ"), Codec.toBytes("clave€ñ".toCharArray()));
        assertNull(Codec.decode(null));
    }
}
