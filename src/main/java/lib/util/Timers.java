package lib.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs work after a delay, on a shared pool of daemon timer threads (a long job, such as a
 * backup, does not hold up the others).
 */
public final class Timers {

    static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(4, work -> {
        Thread thread = new Thread(work, "Timers");
        thread.setDaemon(true);
        return thread;
    });

    private Timers() {
    }

    public static ScheduledFuture<?> schedule(long delayMillis, Runnable work) {
        return executor.schedule(work, delayMillis, TimeUnit.MILLISECONDS);
    }
}
