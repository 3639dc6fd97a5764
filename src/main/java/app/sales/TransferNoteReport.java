/*
 * Drives transfer-note printing. Construction builds the print dialog once, each execute refills
 * and opens it, and the dialog asks this job for a TransferNotePage2 runner. The text helpers read
 * the name and observation from a query. The append hooks are empty for subclasses.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TransferNoteReport extends ReportJob {

	ManagementParams printOptions;
	private TransferNotePrintDialog printDialog;

	public TransferNoteReport(AppContext2 apl, ManagementParams printOptions) {
		super(apl, "Albaranes de traspaso");
		this.printOptions = printOptions;
		resetMargins();
		// The dialog is built last because its constructor sets this job's destination and asks it
		// for destination options.
		printDialog = new TransferNotePrintDialog(this);
	}

	@Override
	public void execute(DataRow args) {
		printDialog.restoreParams(args);
	}

	@Override
	public JobRunner createRunner(DataRow args)
			throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
		return new TransferNotePage2(this, args);
	}

	protected String getObservation(ResultSet rs) throws SQLException {
		return rs.getString("OBSERV");
	}

	/**
	 * Returns the name, followed by the observation on a new line when OBSERV is not null. For
	 * example, name "X" with no observation gives "X".
	 */
	String buildDescription(SQLQuery q) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(getName(q));
		String text = q.getString("OBSERV");
		if (text != null) {
			buffer.append('\n');
			buffer.append(text);
		}
		return buffer.toString();
	}

	/**
	 * Reads the column by its qualified name A.NOMBRE.
	 */
	protected String getName(SQLQuery q) {
		return q.getString("A.NOMBRE");
	}

	/**
	 * The append hooks below do nothing by default.
	 */
	protected void appendHeader(StringBuilder buffer) {
	}

	protected void appendBody(StringBuilder buffer) {
	}

	protected void appendNotes(StringBuilder buffer) {
	}

	protected void appendSummary(StringBuilder buffer) {
	}

	protected void appendFooter(StringBuilder buffer) {
	}

}
