/*
 * Checks GuardFactory locking. acquire returns a Guard that try-with-resources releases, and the
 * thread holding it can acquire again. Other threads block until the guard is released. await
 * gives up the lock until signalAll, and a timed await with no signal returns false.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class GuardTest {

    @Test
    void aHeldGuardExcludesOtherThreadsAndIsReentrant() throws Exception {
        GuardFactory lock = new GuardFactory();
        AtomicBoolean entered = new AtomicBoolean();
        Thread other;
        try (Guard g = lock.acquire()) {
            try (Guard again = lock.acquire()) {
                // reentrant: the same thread passes
            }
            other = Threads.start(() -> {
                try (Guard g2 = lock.acquire()) {
                    entered.set(true);
                }
            });
            // The other thread is given 200 ms while the outer guard is still held, so it must
            // still be blocked.
            other.join(200);
            assertFalse(entered.get(), "entered while the lock was held");
        }
        // Once the outer guard is closed, the other thread gets in and finishes.
        other.join(5000);
        assertTrue(entered.get());
    }

    @Test
    void awaitReleasesTheLockUntilSignalled() throws Exception {
        GuardFactory lock = new GuardFactory();
        CountDownLatch waiting = new CountDownLatch(1);
        AtomicBoolean woke = new AtomicBoolean();
        Thread waiter = Threads.start(() -> {
            try (Guard g = lock.acquire()) {
                waiting.countDown();
                g.await();
                woke.set(true);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        });
        // Waits until the waiter holds the lock and is about to await, so that main's acquire
        // below can only succeed if await gave up the lock.
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        try (Guard g = lock.acquire()) {
            // reached only because await released the lock
            g.signalAll();
        }
        // signalAll wakes the waiter, which must get the lock back after main releases it before
        // it can set woke.
        waiter.join(5000);
        assertTrue(woke.get());
        try (Guard g = lock.acquire()) {
            assertFalse(g.await(20), "a timed wait with no signal reports the timeout");
        }
    }
}
