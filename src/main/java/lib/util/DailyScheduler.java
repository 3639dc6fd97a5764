package lib.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs jobs every day at a time of day until cancelled.
 */
public class DailyScheduler {

    final AtomicBoolean active = new AtomicBoolean(true);

    public void schedule(XTime time, Runnable job) {
        // A wait already under way when cancel is called ends without running the job.
        new DailyTask(this, time, () -> {
            if (active.get()) {
                job.run();
            }
        }).reschedule();
    }

    /**
     * Stops every job of this scheduler.
     */
    public void cancel() {
        active.set(false);
    }
}
