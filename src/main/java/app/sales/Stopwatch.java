package app.sales;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times a named step of a calculation on the current thread: in debug mode
 * ({@link AccountingParams#isDebugMode()}) stop prints how long the step took since start.
 */
public final class Stopwatch {

    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

    private Stopwatch() {
    }

    public static void start(String name) {
	STARTS.put(key(name), System.nanoTime());
    }

    public static void stop(String name) {
	Long start = STARTS.remove(key(name));
	if (start != null && AccountingParams.isDebugMode())
	    System.out.println(name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
    }

    private static String key(String name) {
	return Thread.currentThread().getId() + ":" + name;
    }
}
