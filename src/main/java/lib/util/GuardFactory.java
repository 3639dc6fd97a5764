package lib.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock with one condition. acquire() takes the lock and returns the Guard that
 * releases it on close, so it is held for a try-with-resources block.
 */
public class GuardFactory {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    private final Guard guard = new Guard(lock, condition);

    public Guard acquire() {
        lock.lock();
        return guard;
    }
}
