package lib.util;

import java.io.PrintStream;

import lombok.SneakyThrows;

/**
 * Look settings of the desktop, taken from system properties (-Dsecurity.narrowMargins=true,
 * -Dsecurity.simpleUi=true), and running a task on behalf of a window.
 */
public final class Platform {

    /** Buttons keep narrower margins around their icon. */
    public static boolean narrowMargins = Boolean.getBoolean("security.narrowMargins");

    /** Toolbars are drawn plain. */
    public static boolean simpleUi = Boolean.getBoolean("security.simpleUi");

    private Platform() {
    }

    /**
     * Runs task; a failure is written to log and then thrown on unchanged to the caller.
     */
    @SneakyThrows
    public static void execute(PrintStream log, Callback task) {
        try {
            task.run();
        } catch (Exception ex) {
            ex.printStackTrace(log);
            throw ex;
        }
    }
}
