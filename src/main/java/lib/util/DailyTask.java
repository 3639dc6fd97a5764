/*
 * Runs a wrapped Runnable once a day at a fixed hour, minute and second. reschedule asks Timers to
 * call run after the delay to the next occurrence, and run calls reschedule again when it
 * finishes, so one initial reschedule keeps the cycle going until the scheduler's active flag
 * becomes false.
 */
package lib.util;

import java.util.GregorianCalendar;

class DailyTask implements Runnable {

    final DailyScheduler scheduler;
    private final GregorianCalendar calendar;
    private final int hora;
    private final int minuto;
    private final int segundo;
    private final Runnable runnable;

    DailyTask(DailyScheduler scheduler, XTime xtime, Runnable runnable) {
        this.scheduler = scheduler;
        this.calendar = new GregorianCalendar();
        this.hora = xtime.getHora();
        this.minuto = xtime.getMinuto();
        this.segundo = xtime.getSegundo();
        this.runnable = runnable;
    }

    final void reschedule() {
        // While the scheduler is inactive nothing is queued, which ends the chain of daily runs.
        if (!scheduler.active.get()) {
            return;
        }

        long millis = millisUntilNext();
        Timers.schedule(millis, this);
    }

    private long millisUntilNext() {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, hora);
        calendar.set(GregorianCalendar.MINUTE, minuto);
        calendar.set(GregorianCalendar.SECOND, segundo);
        long time;
        time = calendar.getTimeInMillis();
        // A target at or before now moves to tomorrow. Example: now 10:00:00, target 09:30:00, so
        // today's time is past, a day is added and the delay is about 23.5 hours.
        if (time <= now) {
            calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            time = calendar.getTimeInMillis();
        }
        return time - now;
    }

    @Override
    public void run() {
        // Calculamos siempre la siguiente ejecución y reprogramamos
        try {
            runnable.run();
        } finally {
            // Being in finally, the next run is queued even when the wrapped task throws.
            reschedule();
        }
    }

}
