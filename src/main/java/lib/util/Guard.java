package lib.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The held lock of a GuardFactory: close() releases it, and the await and signal methods use the
 * lock's condition, so they may only be called while holding it.
 */
public final class Guard implements AutoCloseable {

    private final ReentrantLock lock;
    private final Condition condition;

    Guard(ReentrantLock lock, Condition condition) {
        this.lock = lock;
        this.condition = condition;
    }

    @Override
    public void close() {
        lock.unlock();
    }

    public void await() throws InterruptedException {
        condition.await();
    }

    /**
     * Waits at most millis milliseconds, telling whether it was signalled in time.
     */
    public boolean await(long millis) throws InterruptedException {
        return condition.await(millis, TimeUnit.MILLISECONDS);
    }

    public void signal() {
        condition.signal();
    }

    public void signalAll() {
        condition.signalAll();
    }
}
