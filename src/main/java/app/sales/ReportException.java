package app.sales;

/**
 * A failure of a report or of a process of the program, reported to the user with its message.
 */
public class ReportException extends Exception {

    public ReportException(String message) {
	super(message);
    }
}
