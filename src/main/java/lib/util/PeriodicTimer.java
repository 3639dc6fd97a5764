/*
 * Wraps work that repeats at a fixed rate on the shared Timers pool; the ScheduledFuture it keeps
 * is used only to stop the repetition.
 */
package lib.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Work repeated at a fixed rate on the timer thread until cancelled.
 */
public final class PeriodicTimer {

    private final ScheduledFuture<?> future;

    private PeriodicTimer(ScheduledFuture<?> future) {
        this.future = future;
    }

    public static PeriodicTimer schedule(long initialDelayMillis, long periodMillis, Runnable work) {
        return new PeriodicTimer(Timers.executor.scheduleAtFixedRate(work, initialDelayMillis, periodMillis,
                TimeUnit.MILLISECONDS));
    }

    public void cancel() {
        // false lets a run already in progress finish instead of interrupting it.
        future.cancel(false);
    }
}
