package lib.util;

/**
 * Sizes of the engine's stored rows.
 */
public final class Sizes {

    private Sizes() {
    }

    /**
     * Bytes a stored row of columns values takes beside the values: its null mask, one bit per
     * column rounded up to whole bytes.
     */
    public static int rowOverhead(int columns) {
        return (columns + 7) / 8;
    }
}
