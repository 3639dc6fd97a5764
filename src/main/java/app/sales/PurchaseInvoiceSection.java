package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/** Printed pages of the purchase invoice listing (PurchaseInvoiceList): one line per invoice. */
class PurchaseInvoiceSection extends ReportSection2 {

    static final String[] COLUMNS = { "PROVEEDOR", "NOMBREF", "FECHA", "NUMERO", "IVAANYO", "IVASERIE", "IVANUMERO", "OBSERV" };

    private final SQLQuery query;
    private final TableBuilder table;

    PurchaseInvoiceSection(PurchaseInvoiceList owner, Rectangle area, Connection connection, DataRow info) {
	super(area);
	query = owner.buildQuery(connection, info);
	table = new TableBuilder(getArea(), FontStyle.COMPACT);
	table.addColumn("PROVEEDOR", "Proveedor", owner.reportSource.getLevelLimit());
	table.addGap();
	table.addColumn("NOMBREF", "Nombre", 30);
	table.addGap();
	table.addColumn("FECHA", "Fecha", new DateFormatter());
	table.addGap();
	table.addColumn("NUMERO", "Factura", 15);
	table.addGap();
	table.addColumn("IVAANYO", "Año", 4);
	table.addColumn("IVASERIE", "S", 2);
	table.addColumn("IVANUMERO", "Registro", 6);
	table.addGap();
	table.addColumn("OBSERV", "Observaciones", -1);
	table.endGroup();
    }

    @Override
    public ReportPage getPage(int page) {
	if (!query.hasNext()) return null;
	ReportPage p = newPage();
	TableBuilder lines = new TableBuilder(table);
	p.add(lines);
	while (query.hasNext() && lines.remainingLines() >= 1) {
	    for (String key : COLUMNS) lines.setValue(key, query.get(key));
	    lines.newLine();
	    query.next();
	}
	return p;
    }
}
