package lib.util;

import java.util.HashMap;

/**
 * Map from int keys (table and entry numbers) to objects.
 */
public class IntMap extends HashMap<Integer, Object> {

    public IntMap() {
    }
}
