/*
 * Lays out the printed columns of the purchase invoice listing: the owner's query fills a compact
 * table, and the columns named in COLUMNS are added one by one, with gaps between groups.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/** Printed pages of the purchase invoice listing (PurchaseInvoiceList): one line per invoice. */
class PurchaseInvoiceSection extends QueryTablePage {

    static final String[] COLUMNS = { "PROVEEDOR", "NOMBREF", "FECHA", "NUMERO", "IVAANYO", "IVASERIE", "IVANUMERO", "OBSERV" };

    PurchaseInvoiceSection(PurchaseInvoiceList owner, Rectangle area, Connection connection, DataRow info) {
	super(area, owner.buildQuery(connection, info), FontStyle.COMPACT, COLUMNS);
	// The supplier column is as wide as the source's level limit, so it follows the length of
	// supplier codes.
	table.addColumn("PROVEEDOR", "Proveedor", owner.reportSource.getLevelLimit());
	table.addGap();
	table.addColumn("NOMBREF", "Nombre", 30);
	table.addGap();
	table.addColumn("FECHA", "Fecha", new DateFormatter());
	table.addGap();
	table.addColumn("NUMERO", "Factura", 15);
	table.addGap();
	// Year, series and register number have no gap between them, so they print together as one
	// reference.
	table.addColumn("IVAANYO", "Año", 4);
	table.addColumn("IVASERIE", "S", 2);
	table.addColumn("IVANUMERO", "Registro", 6);
	table.addGap();
	table.addColumn("OBSERV", "Observaciones", -1);
	table.endGroup();
    }
}
