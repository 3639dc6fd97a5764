package lib.util;

/**
 * Runs work on a new thread of its own.
 */
public final class Threads {

    private Threads() {
    }

    public static Thread start(Runnable work) {
        Thread thread = new Thread(work);
        thread.start();
        return thread;
    }
}
