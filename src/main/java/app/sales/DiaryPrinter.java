package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/** The journal listing written to a file: a row for each line of the entries of INF_DIARIO. */
class DiaryPrinter extends RowReader {
    private final SQLQuery query;
    private final boolean notes, journalHeader;
    private Object date, entry, journal;

    DiaryPrinter(DiaryListingReport owner, OutputChannel out, Connection connection, DataRow params) throws IOException {
	super(out);
	notes = params.getBoolean("OBSERV");
	journalHeader = params.getBoolean("INDICARIO");
	query = owner.queryDiary(connection, params);
	addCell("Fecha");
	addCell("Asiento");
	if (journalHeader) addCell("Diario");
	addCell("L\u00ednea");
	addCell("Cuenta");
	addCell("Nombre");
	addCell("Concepto");
	addCell("Documento");
	addCell("Debe");
	addCell("Haber");
	if (notes) addCell("Observaciones");
	endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
	// An entry's row gives the date, number and journal of the lines that follow it.
	while (query.hasNext() && query.get("ASIENTO") != null) {
	    date = query.get("FECHA");
	    entry = query.get("ASIENTO");
	    journal = query.get("DIARIO");
	    query.next();
	}
	if (!query.hasNext()) return false;
	addCell(date);
	addCell(entry);
	if (journalHeader) addCell(journal);
	for (String column : new String[] { "LINEA", "CUENTA", "NOMBRE", "CONCEP", "DOCUM", "DEBE", "HABER" })
	    addCell(query.get(column));
	if (notes) addCell(query.get("OBSERV"));
	endRow();
	query.next();
	return true;
    }
}
