package lib.io;

import java.nio.charset.Charset;

/**
 * The single-byte character set of the text files exchanged with banks and older programs
 * (windows-1252), decoded one byte at a time.
 */
public final class ByteDecoder {

    public static final Charset CHARSET = Charset.forName("windows-1252");

    private static final char[] TABLE = new char[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        new String(all, CHARSET).getChars(0, 256, TABLE, 0);
    }

    private ByteDecoder() {
    }

    /**
     * The character of byte b (0-255); -1, the end of a stream, stays -1.
     */
    public static int decode(int b) {
        return b < 0 ? b : TABLE[b];
    }
}
