package lib.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The form in which passwords that the program must send on (mail, keystores, payment terminal)
 * are stored and passed: their UTF-8 bytes.
 */
public final class Codec {

    private Codec() {
    }

    public static byte[] toBytes(String password) {
        return password == null ? null : password.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(char[] password) {
        if (password == null) {
            return null;
        }
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        return Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    }

    public static String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
