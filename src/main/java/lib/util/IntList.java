package lib.util;

import java.util.ArrayList;

/**
 * Growable list of ints (ticket and record numbers).
 */
public class IntList extends ArrayList<Integer> {

    public IntList() {
    }
}
