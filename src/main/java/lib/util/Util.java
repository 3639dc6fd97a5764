package lib.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Program-wide defaults.
 */
public final class Util {

    /** Charset of the text files the program reads and writes. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private Util() {
    }

    /**
     * Pages a database session keeps cached: one sixteenth of the heap, in 8 KB pages, no less
     * than 256.
     */
    public static int defaultCacheSize() {
        return (int) Math.max(256, Runtime.getRuntime().maxMemory() / 16 / 8192);
    }
}
