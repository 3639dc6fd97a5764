package lib.util;

import java.util.BitSet;

/**
 * Set of small non-negative ints, e.g. column positions selected or null in a row.
 */
public class IntSet extends BitSet {

    public IntSet() {
    }

    public IntSet(int size) {
        super(size);
    }

    /**
     * Adds value, telling whether it was not there yet.
     */
    public boolean add(int value) {
        boolean had = get(value);
        set(value);
        return !had;
    }

    public boolean contains(int value) {
        return get(value);
    }
}
