package lib.util;

import java.util.LinkedList;

/**
 * Queue, stack and deque of objects (rows, files, iterators): add/poll/remove use it as a FIFO,
 * push/pop/peek as a stack on the same head, get(i) reads the i-th element from the head.
 */
public class XQueue extends LinkedList {

    public XQueue() {
    }
}
