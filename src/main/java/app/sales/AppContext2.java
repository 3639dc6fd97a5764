package app.sales;

import java.io.PrintStream;
import java.sql.Connection;

import javax.swing.JInternalFrame;

import lib.util.Callback;

/**
 * The main window's contract: what the windows, forms and dialogs ask of the application that hosts
 * them (the session's connection, list definitions by table name, status and error reporting). The
 * main window (BaseMenu) implements it.
 */
public interface AppContext2 {

    /** The connection to the current company and year database. */
    Connection getConnection();

    /** A new connection of the user to the database of getConnection(), closed by the caller. */
    default Connection openConnection() throws java.sql.SQLException {
	AccountCredentials login = getCredentials();
	return bd4.jdbc.Connector.connect(getConnection().getMetaData().getURL(), login.getUser(), login.getPassword());
    }

    /** A new connection of the user to a database beside that of getConnection() (the main one, another year), closed by the caller. */
    default Connection openConnection(String database) throws java.sql.SQLException {
	AccountCredentials login = getCredentials();
	String url = getConnection().getMetaData().getURL();
	Connection c = bd4.jdbc.Connector.connect(url.substring(0, url.lastIndexOf('/') + 1) + database, login.getUser(), login.getPassword());
	c.setAutoCommit(false);
	return c;
    }

    /** The list definition registered for a table name, or null. */
    TableDefinition getTableDefinition(String name);

    PrintStream getLogStream();

    PrintStream getErrorStream();

    void showStatus(String message);

    void handleError(Throwable error);

    /** Shows a window of the program in the desktop of the main window. */
    void addFrame(JInternalFrame frame);

    /** The name of the open company, for the heading of reports. */
    String getName();

    /** The context that opened this one, or null for the main window. */
    default AppContext2 getParentContext() {
	return null;
    }

    /** Keeps the record last chosen in a window of the table as the table's selection. */
    void setSelection(String table, DataRow row);

    /** The name of the database of getConnection(). */
    String getDatabase();

    /** The user and password of the login. */
    AccountCredentials getCredentials();

    /** The menu codes (FRM_, INF_, PRO_, OPC_) that the user's permission profile leaves out. */
    HiddenItems getHiddenItems();

    /**
     * Opens the program of a menu code (a window, a report or a process); a window shows the
     * record of the key when one is given (a DataRow, the values of the key, or the one value).
     */
    void openForm(String code, Object key);

    /**
     * Whether the user's permission profile grants an option of the windows: its OPC_ code is not
     * hidden (an option that MENUS does not list is granted).
     */
    /** The licence of the program (no licence: none of the licensed parts). */
    default License getLicense() {
	return new License();
    }

    default boolean hasPermission(String option) {
	return getHiddenItems().isOptionVisible(option);
    }

    /**
     * Whether the edition that runs has the extended features; the fields of the extended edition
     * stay disabled without them. No edition is granted unless the main window says so.
     */
    default boolean hasExtendedFeatures() {
	return false;
    }

    /**
     * Whether the program runs in advanced mode, where the windows also offer the options meant for
     * expert users. Off unless the main window says so.
     */
    default boolean isAdvancedMode() {
	return false;
    }

    /** Whether a module of the program (PRESUPUESTOS, REPRESENTANTES...) is part of this run. */
    boolean hasModule(String module);

    /** The program of a code that is open (a window, a process), or null. */
    Object getWindow(String code);

    /** A new process of a code, not shown, for its work to be called. */
    ImportWindow getAction(String code);

    /** A new report of a menu code, not run, or null when the code names none. */
    ReportJob getReport(String code);

    /** Runs the report of a menu code with the values given. */
    void printReport(String code, DataRow params);

    /** The certificate the company signs documents with, or null when it keeps none to sign with. */
    DigitalSigner getSigner();

    /** Reads the parameters of the open company year again, after a window has changed them. */
    void reloadSettings();

    /** Opens the company year again, with a new connection. */
    void restart();

    /** Ends the program. */
    void exit();

    /** Runs a piece of work, as a dialog's process does: an error is written to the log and thrown on to the caller, which reports it. */
    default void execute(Callback work) {
	lib.util.Platform.execute(getLogStream(), work);
    }
}
