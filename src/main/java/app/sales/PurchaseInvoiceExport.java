/*
 * Writes the purchase invoice listing as rows. The constructor builds the listing's query and
 * writes one heading row. Each nextRow call writes the current result row and then moves on.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

/** The purchase invoice listing (PurchaseInvoiceList) written as rows, with the printed columns. */
class PurchaseInvoiceExport extends RowReader {

    private final SQLQuery query;

    PurchaseInvoiceExport(PurchaseInvoiceList owner, OutputChannel out, Connection connection, DataRow info)
	    throws IOException {
	super(out);
	query = owner.buildQuery(connection, info);
	for (String header : new String[] { "Proveedor", "Nombre", "Fecha", "Factura", "Año registro", "Serie registro",
		"Número registro", "Observaciones" })
	    addCell(header);
	endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
	// Returns false once the query is used up; the cursor advances only after its row's cells are
	// written.
	if (!query.hasNext()) return false;
	for (String key : PurchaseInvoiceSection.COLUMNS) addCell(query.get(key));
	endRow();
	query.next();
	return true;
    }
}
