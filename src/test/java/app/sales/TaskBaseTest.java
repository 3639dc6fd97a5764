/*
 * Exercises TaskBase through a proxy AppContext2 that records reported errors and added frames
 * instead of showing them. Each task is built on the event thread and its execute is never called
 * by the test; the test waits on latches and polls the recorded lists, so execute is started by
 * TaskBase, and stopping goes through close and isRunning.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;

/** The background work of the process windows. */
class TaskBaseTest {

    /**
     * Both lists are written by the task's work and read by the test thread, hence copy-on-write
     * lists.
     */
    final List<Object> reported = new CopyOnWriteArrayList<>();
    final List<JInternalFrame> frames = new CopyOnWriteArrayList<>();

    /**
     * The handler records the argument of handleError and addFrame, gives System.out as the log
     * stream and returns null for any other method.
     */
    final AppContext2 context = (AppContext2) Proxy.newProxyInstance(getClass().getClassLoader(),
	    new Class<?>[] { AppContext2.class }, (p, m, args) -> {
		switch (m.getName()) {
		case "handleError" -> reported.add(args[0]);
		case "addFrame" -> frames.add((JInternalFrame) args[0]);
		case "getLogStream" -> {
		    return System.out;
		}
		default -> {
		}
		}
		return null;
	    });

    @Test
    void theWorkStartsOnceTheTaskIsBuiltAndAnErrorIsReported() throws Exception {
	CountDownLatch ended = new CountDownLatch(1);
	String[] seen = new String[1];
	// file is set only after super(context) returns; if the work began inside the constructor,
	// execute would see null and the first assertion would fail.
	class Failing extends TaskBase {
	    final String file;

	    Failing() {
		super(context);
		file = "copia.bd4";
	    }

	    @Override
	    public void execute() throws SQLException {
		seen[0] = file;
		ended.countDown();
		throw new SQLException("No se ha podido escribir.");
	    }
	}
	// Built on the event thread, as a task that adds a Swing frame needs.
	EventQueue.invokeAndWait(Failing::new);
	assertTrue(ended.await(5, TimeUnit.SECONDS));
	// The error arrives after execute has ended, so this polls for up to 250 × 20 ms = 5 s.
	for (int i = 0; i < 250 && reported.isEmpty(); i++) Thread.sleep(20);
	assertEquals("copia.bd4", seen[0]);
	assertEquals("No se ha podido escribir.", ((SQLException) reported.get(0)).getMessage());
	// One task, one frame added through addFrame.
	assertEquals(1, frames.size());
    }

    @Test
    void stoppingTheTaskEndsItsWork() throws Exception {
	CountDownLatch started = new CountDownLatch(1), ended = new CountDownLatch(1);
	TaskBase[] task = new TaskBase[1];
	EventQueue.invokeAndWait(() -> task[0] = new TaskBase(context) {
	    @Override
	    public void execute() throws InterruptedException {
		started.countDown();
		while (isRunning()) Thread.sleep(5);
		ended.countDown();
	    }
	});
	assertTrue(started.await(5, TimeUnit.SECONDS));
	task[0].close();
	assertTrue(ended.await(5, TimeUnit.SECONDS));
	assertFalse(task[0].isRunning());
	// execute returned normally, so nothing reached handleError.
	assertEquals(List.of(), reported);
    }
}
