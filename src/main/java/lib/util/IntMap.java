package lib.util;

import java.util.HashMap;

/**
 * Map from int keys (table and entry numbers) to objects.
 */
public class IntMap extends HashMap<Integer, Object> {

    public IntMap() {
    }

    /** The object of an int key; a short or char key is taken as its int value. */
    public Object get(int key) {
        return super.get(key);
    }
}
