package lib.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Queue, stack and deque of objects (rows, files, iterators): add/poll/remove take it as a FIFO,
 * push/pop/peek as a stack on the same head. Nulls are not allowed.
 */
public class XQueue extends ArrayDeque {

    public XQueue() {
    }

    /**
     * The element at position index counted from the head.
     */
    public Object get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(index);
        }
        Iterator it = iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }
}
