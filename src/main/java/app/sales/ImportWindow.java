package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

import lib.util.Callback;

/**
 * A process of the program started from the menu (an import, a purge, a mailing): it holds the
 * application context and its title, and shows its options dialog (the BaseDialog built with it)
 * when it is loaded.
 */
public class ImportWindow {

    protected final AppContext2 context;
    protected final String title;
    BaseDialog dialog;

    public ImportWindow(AppContext2 context, String title) {
	this.context = context;
	this.title = title;
    }

    public String getTitle() {
	return title;
    }

    public AppContext2 getContext() {
	return context;
    }

    public Connection getConnection() {
	return context.getConnection();
    }

    /** The main window as the parent of dialogs, when it is a frame. */
    public BaseMenu getMainFrame() {
	return context instanceof BaseMenu f ? f : null;
    }

    /** Starts the process: its options dialog is shown; a process with none does its work (run). */
    public void open() {
	prepare();
	if (dialog != null) dialog.open();
	else execute(this::run);
    }

    /** Hook: reads what the options dialog starts from, each time the process starts. */
    public void prepare() {
    }

    /** The work of a process that has no options dialog; none by default. */
    public void run() throws Exception {
    }

    /** Starts the process on the values of a record (e.g. the key of a document); by default it just opens. */
    public void load(DataRow params) throws ValidationException, EOFException, FileNotFoundException,
	    InterruptedIOException, SocketException {
	open();
    }

    /** Runs a piece of work; an error is reported, not thrown. */
    public void execute(Callback work) {
	try {
	    work.run();
	} catch (Exception e) {
	    handleError(e);
	}
    }

    public void handleError(Throwable error) {
	context.handleError(error);
    }
}
