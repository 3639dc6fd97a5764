package app.sales;

import java.io.PrintStream;
import java.sql.Connection;

import javax.swing.JInternalFrame;

/**
 * The main window's contract: what the windows, forms and dialogs ask of the application that hosts
 * them (the session's connection, list definitions by table name, status and error reporting). The
 * main window (BaseMenu) implements it.
 */
public interface AppContext2 {

    /** The connection to the current company and year database. */
    Connection getConnection();

    /** The list definition registered for a table name, or null. */
    TableDefinition getTableDefinition(String name);

    PrintStream getLogStream();

    PrintStream getErrorStream();

    void showStatus(String message);

    void handleError(Throwable error);

    /** Shows a window of the program in the desktop of the main window. */
    void addFrame(JInternalFrame frame);
}
