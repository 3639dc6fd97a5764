package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The work of a process window (its import, mailing, renumbering...), run on its own thread once
 * created: execute() runs with the connection of the main window, while a small window in the
 * desktop shows its progress (showProgress) and messages (addMessage) and lets the user stop it
 * (isRunning() then turns false). A task commits its work when it is done; the work of a task that
 * fails or is stopped is rolled back, and an error is reported through the main window.
 */
public abstract class TaskBase {

    private final Object owner;
    private final AppContext2 context;
    private volatile boolean running = true;
    private final JLabel progress = new JLabel(" ");
    private final JTextArea messages = new JTextArea(8, 50);
    private final JInternalFrame frame;

    /** @param owner the process window (or its dialog) that starts the task */
    public TaskBase(Object owner) {
	this.owner = owner;
	context = owner instanceof ImportWindow w ? w.getContext()
		: owner instanceof BaseDialog d ? d.getContext()
		: owner instanceof BaseFrame f ? f.getContext() : owner instanceof AppContext2 c ? c : null;
	frame = new JInternalFrame(owner instanceof ImportWindow w ? w.getTitle() : "Proceso", true, false, false, false);
	JButton stop = new JButton("Cancelar");
	stop.addActionListener(e -> close());
	messages.setEditable(false);
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(progress, BorderLayout.NORTH);
	panel.add(new JScrollPane(messages), BorderLayout.CENTER);
	panel.add(stop, BorderLayout.SOUTH);
	frame.setContentPane(panel);
	// The subclass sets its fields after this constructor, so the work starts afterwards.
	EventQueue.invokeLater(this::start);
    }

    private void start() {
	if (context != null) context.addFrame(frame);
	Thread thread = new Thread(() -> {
	    try {
		execute();
		// A task commits its work when it is done; a stopped task never commits, as the tasks
		// that commit themselves do.
		if (getConnection() != null) {
		    if (isRunning()) getConnection().commit();
		    else getConnection().rollback();
		}
	    } catch (Throwable e) {
		// What a failure left pending is undone, so that no later commit of the shared
		// connection writes half of it.
		if (getConnection() != null) try {
		    getConnection().rollback();
		} catch (SQLException r) {
		    e.addSuppressed(r);
		}
		EventQueue.invokeLater(() -> {
		    if (context != null) context.handleError(e);
		    else e.printStackTrace();
		});
	    } finally {
		running = false;
		EventQueue.invokeLater(() -> progress.setText(messages.getText().isEmpty() ? "Finalizado." : "Finalizado. "
			+ messages.getText().lines().reduce((a, b) -> b).orElse("")));
	    }
	}, frame.getTitle());
	thread.setDaemon(true);
	thread.start();
    }

    /** The work of the task. */
    public abstract void execute() throws Exception;

    public Object getOwner() {
	return owner;
    }

    public AppContext2 getContext() {
	return context;
    }

    public Connection getConnection() {
	return context == null ? null : context.getConnection();
    }

    /** False once the user stops the task (or it ends): the work stops at its next check. */
    public boolean isRunning() {
	return running;
    }

    /** Asks the task to stop. */
    public void cancel() {
	running = false;
    }

    /** Stops the task; its window closes. */
    public void close() {
	cancel();
	finish();
    }

    /** Closes the window of the task, whose work is done. */
    public void finish() {
	EventQueue.invokeLater(frame::dispose);
    }

    /** Shows how far the work has got. */
    public void showProgress(String text) {
	EventQueue.invokeLater(() -> {
	    progress.setText(text);
	    if (context != null) context.showStatus(text);
	});
    }

    /** Adds a line to the messages of the task. */
    public void addMessage(String text) {
	EventQueue.invokeLater(() -> messages.append(text + "\n"));
	if (context != null) context.getLogStream().println(text);
    }
}
