/*
 * Schedules one job on a DailyScheduler for a time of day two seconds ahead, and a second job on
 * another scheduler that is cancelled at once. The first job has to run within six seconds and the
 * second never.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DailySchedulerTest {

    @Test
    void runsTheJobAtItsTimeOfDayUnlessCancelled() throws Exception {
        XTime soon = new XTime(System.currentTimeMillis() + 2000);
        CountDownLatch ran = new CountDownLatch(1);
        AtomicInteger cancelledRuns = new AtomicInteger();

        DailyScheduler scheduler = new DailyScheduler();
        scheduler.schedule(soon, ran::countDown);
        DailyScheduler cancelled = new DailyScheduler();
        cancelled.schedule(soon, cancelledRuns::incrementAndGet);
        cancelled.cancel();

        assertTrue(ran.await(6, TimeUnit.SECONDS), "the job did not run at its time");
        // The extra 200 ms gives a wrongly kept cancelled job time to fire before its counter is
        // checked.
        Thread.sleep(200);
        assertEquals(0, cancelledRuns.get());
        scheduler.cancel();
    }
}
