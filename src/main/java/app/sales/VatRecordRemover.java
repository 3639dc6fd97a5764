package app.sales;

import java.sql.SQLException;

import bd4.jdbc.Procedure;

/**
 * Removes the received VAT record (IVASOP) of a purchase invoice through {@link VatRecord}, which
 * takes its payments and journal entry with it.
 */
public class VatRecordRemover extends Procedure {

    private VatRecord vatRecord;

    public void remove(Integer year, String series, Integer number) throws SQLException {
	if (vatRecord == null) {
	    vatRecord = new VatRecord();
	    vatRecord.attach(this);
	}
	vatRecord.prepareRecord("IVASOP");
	if (vatRecord.find(year, series, number))
	    vatRecord.delete();
    }

    @Override
    public void close() {
	closeQuietly(vatRecord);
	vatRecord = null;
	super.close();
    }
}
