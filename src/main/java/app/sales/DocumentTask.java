package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Server procedure that cancels a sales invoice and recovers it from its documents (delivery notes,
 * jobs): the cancellation is the invoice's IVANUL row, with its date and time.
 * {@link #unlinkInvoice} records it and {@link #startLink} takes it away; the subclass does the rest.
 */
public abstract class DocumentTask extends Procedure {

    private PreparedStatement cancelInsert;
    private PreparedStatement cancelDelete;

    /** Records the cancellation of the invoice, now. */
    protected void unlinkInvoice(Integer year, String series, Integer number) throws SQLException {
	if (cancelInsert == null)
	    cancelInsert = prepareInsert("IVANUL", "ANYO", "SERIE", "NUMERO", "FECHA", "HORA");
	int k = 1;
	cancelInsert.setObject(k++, year);
	cancelInsert.setObject(k++, series);
	cancelInsert.setObject(k++, number);
	cancelInsert.setObject(k++, new XDate());
	cancelInsert.setObject(k++, new XTime());
	cancelInsert.executeUpdate();
    }

    /** Takes the cancellation off the invoice before its documents are linked to it again. */
    protected void startLink(Integer year, String series, Integer number) throws SQLException {
	if (cancelDelete == null)
	    cancelDelete = prepare("DELETE FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	int k = 1;
	cancelDelete.setObject(k++, year);
	cancelDelete.setObject(k++, series);
	cancelDelete.setObject(k++, number);
	cancelDelete.executeUpdate();
    }

    @Override
    public void close() {
	closeQuietly(cancelInsert);
	closeQuietly(cancelDelete);
	cancelInsert = cancelDelete = null;
	super.close();
    }
}
