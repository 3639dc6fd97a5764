/*
 * In XQueue, add appends at the tail and push puts at the head, so the order is z, a, b. peek,
 * pop, poll and remove all take from the head, and get counts from the head.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XQueueTest {

    @Test
    void queueAndStackUseTheSameHead() {
        XQueue q = new XQueue();
        q.add("a");
        q.add("b");
        q.push("z");
        assertEquals("b", q.get(2));
        assertEquals("z", q.peek());
        assertEquals("z", q.pop());
        assertEquals("a", q.poll());
        assertEquals("b", q.remove());
        assertNull(q.poll());
        // On an empty queue poll gives null, but get(0) throws.
        assertThrows(IndexOutOfBoundsException.class, () -> q.get(0));
    }
}
