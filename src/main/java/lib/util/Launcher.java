package lib.util;

/**
 * Support for the stand-alone tools started from a command line (e.g. DatabaseRestorer): error
 * reporting, the exit status, and cancellation (an interrupt of the thread running the tool).
 */
public final class Launcher {

    private static volatile boolean failed;

    private Launcher() {
    }

    public static void reportError(Throwable t) {
        failed = true;
        Errors.report(t);
    }

    public static boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Ends the tool, with exit status 1 if an error was reported.
     */
    public static void finish() {
        System.exit(failed ? 1 : 0);
    }
}
