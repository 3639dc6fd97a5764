/*
 * Lays out and fills pages of an invoice listing from a query built by
 * SalesInvoiceReport.queryFor. Each row of that query is either an invoice (FACTURA set) or a
 * delivery note (ALBARAN set). The constructor builds a template TableBuilder once, with headers,
 * column groups and an optional date-range line. Each getPage copies that template and writes rows
 * until lines run out. The query cursor, the open client and the running totals are fields kept
 * between getPage calls, so pages must be requested in order. When the query is exhausted and room
 * remains, client totals, grand totals and filter notes close the listing.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class InvoiceListSection extends ReportSection2 {

    final SalesInvoiceReport owner;
    private boolean groupByDetail;
    private boolean sortByClient;
	
    private SQLQuery query;
    private TableBuilder mainSection;
    private ArrayList invoiceColumns;
    private ArrayList deliveryNoteColumns;

    /**
     * Client of the subtotal group now open; null means none, so writeClientTotals prints nothing.
     */
    private Object currentClient;
    /**
     * Stays null unless the SELECCION parameter is set, in which case writeNotes has nothing to
     * print.
     */
    private FilterList notes;
    
    /**
     * Per-client sums reset after each client totals line, while grand sums run over all pages.
     * For example, invoices of 100+21=121 and 50+10.5=60.5 leave grandBase 150 and grandTotal
     * 181.5. grandBase becomes null once grand totals are printed.
     */
    private BigDecimal clientBase = Amounts.ZERO;
    private BigDecimal grandBase = Amounts.ZERO;
    private BigDecimal clientTaxes = Amounts.ZERO;
    private BigDecimal grandTaxes = Amounts.ZERO;
    private BigDecimal clientTotal = Amounts.ZERO;
    private BigDecimal grandTotal = Amounts.ZERO;

    InvoiceListSection(SalesInvoiceReport st, Rectangle rect,
		   Connection context, DataRow params)
    {
	super(rect);
	owner = st;
	groupByDetail = params.getBoolean("DESGLOSAR");
	sortByClient = params.getString("ORDEN").startsWith("CLIENTE");
	buildHeader(params);
	buildColumns(params);
	query = SalesInvoiceReport.queryFor(st, context, params);
    }
    
    private void buildHeader(DataRow params) {
	if (!params.getBoolean("SELECCION")) return;
	notes = new FilterList();
	notes.addCode("Cliente", params.getValue("CLIENTE"),params.getValue("C.NOMBRE"));
	notes.addCode("Forma pago", params.getValue("FORMAPAGO"),params.getValue("F.NOMBRE"));
	notes.addFilter(owner.typesFilter, "clientes");
	notes.addFilter(owner.seriesFilter, "series de facturación");
	notes.close();
    }

    private void buildColumns(DataRow params) {
	// mainSection is kept as the template that each getPage copies.
	TableBuilder table = mainSection = new TableBuilder
	    (getBounds(), FontStyle.PLAIN);
	FontStyle style = (groupByDetail) ? FontStyle.BOLD : FontStyle.PLAIN;
	DecimalFormatter taxFormat = new DecimalFormatter(9,2);
	DecimalFormatter amountFormat = new DecimalFormatter(10,2);

	table.addColumn("FACTURA", style, "Factura", "1234-WW.123456");
	table.addGap();
	table.addColumn("FACFECHA", style, "Fecha", new DateFormatter());
	table.addGap();
	table.addColumn("CLIENTE", style, "", new IntColumnFormat(owner.owner.getLevelLimit()));
	table.addGap();
	table.addColumn("NOMBRE", style, "Cliente");
	table.addGap(4);
	table.addColumn("BASE", style, "B.Imponible", amountFormat);
	table.addGap(4);
	table.addColumn("IMPUESTOS", style, "Impuestos", taxFormat);
	table.addGap(4);
	table.addColumn("TOTAL", style, "Total", amountFormat);
	// Invoice columns are captured before their group closes; IVANUL, then TITULOTOT with TEXTO,
	// then the delivery-note columns form the later groups.
	invoiceColumns = table.getColumns(); table.endGroup();
	table.addColumn("IVANUL", -1, Alignment.RIGHT); table.endGroup();

	Rectangle rect = table.getColumnBounds("NOMBRE");
	// The totals caption is sized from the NOMBRE column bounds (x plus width) and right-aligned,
	// so it ends where the client name ends, ahead of the amount columns.
	table.addColumn("TITULOTOT", 0, rect.x+rect.width, Alignment.RIGHT);
	table.addColumn("TEXTO", FontStyle.SMALL); table.endGroup();

	if (groupByDetail) {
	    // Delivery-note lines start at the FACFECHA column's x, so they are indented under the
	    // invoice number.
	    table.addGap(table.getColumnBounds("FACFECHA").x);
	    table.addColumn("ALBARAN", "Albarán", "1234-WW.123456");
	    table.addGap();
	    table.addColumn("FECHA", "Fecha", new DateFormatter());
	    table.addGap();
	    table.addColumn("REFERENCIA", "Referencia");
	    table.addGap();
	    table.addColumn("PORTES", "Portes", taxFormat);
	    table.addGap();
	    table.addColumn("EMBALAJES", "Embalajes", taxFormat);
	    table.addGap();
	    table.addColumn("TOTALBARAN", "Total", taxFormat);
	    table.addGap();
	    table.addGap(table.getColumnBounds("TOTAL").width);
	    deliveryNoteColumns = table.getColumns();
	    table.endGroup();
	}

	// Either date bound prints alone: FECHAINI fills TEXTO, FECHAFIN is appended, and the two
	// newLine calls leave a blank line.
	if (!params.isNull("FECHAINI") || !params.isNull("FECHAFIN")) {
	    if (!params.isNull("FECHAINI"))
		table.setValue("TEXTO", "Desde  "+params.getDate("FECHAINI").getDMY()+"  ");
	    if (!params.isNull("FECHAFIN"))
		table.appendText("TEXTO", "Hasta  "+params.getDate("FECHAFIN").getDMY());
	    table.newLine(); table.newLine();
	}

	table.printHeaders(invoiceColumns);
	if (deliveryNoteColumns != null) {
	    table.newLine(); table.printHeaders(deliveryNoteColumns);
	}
	
    }

    /**
     * Prints the open client's base, taxes and total, then clears the group so a second call does
     * nothing. The sumColumns range starts at FACTURA in detail mode, otherwise at BASE.
     */
    private void writeClientTotals(TableBuilder table) {
	if (currentClient != null) {
	    table.newLine();
	    table.setValue("TITULOTOT", "Total cliente:");
	    table.setValue("BASE", clientBase);
	    table.setValue("IMPUESTOS", clientTaxes);
	    table.setValue("TOTAL", clientTotal);
	    if (groupByDetail)
		table.sumColumns("FACTURA", "TOTAL");
	    else
		table.sumColumns("BASE", "TOTAL");
	    table.newLine();
	    currentClient = null;
	    clientTotal = clientTaxes = clientBase = Amounts.ZERO;
	}
    }

    private void writeGrandTotals(TableBuilder table) {
	// The null check lets grand totals print only once, even if several pages reach the end of the
	// query.
	if (grandBase != null) {
	    // In a listing sorted by client without detail, the client totals already ended with
	    // newLine, so no extra line is added.
	    if (groupByDetail || !sortByClient) table.newLine();
	    table.setValue("TITULOTOT", "Total general:");
	    table.setValue("BASE", grandBase);
	    table.setValue("IMPUESTOS", grandTaxes);
	    table.setValue("TOTAL", grandTotal);
	    table.sumColumns("BASE", "TOTAL");
	    grandBase = null;
	}
    }

    private void writeNotes(TableBuilder table) {
	// Writes notes while lines remain; any notes left stay in the list for the next page's call.
	if (notes != null)
	    while (table.remainingLines() > 0 && !notes.isEmpty()) {
		table.setValue("TEXTO", notes.nextLine()); table.newLine();
	    }
    }

    // Returns the page when at least one line was written, otherwise null.
    @Override
    public ReportPage getPage(int pageNumber) throws SQLException {
	ReportPage page = newPage();
	TableBuilder table = new TableBuilder(mainSection);
	// Compared with the final remaining count to tell whether this page received any line.
	int initRows = table.remainingLines();
	page.add(table);

	while (query.hasNext() && table.remainingLines() > 0) {
	    // A row with neither FACTURA nor ALBARAN aborts the page with SQLException.
	    if (query.get("FACTURA") != null) {
		if (sortByClient) {
		    Object client = query.get("CLIENTE");
		    if (!client.equals(currentClient)) {
			// A client change needs at least 4 free lines for the totals block. Otherwise the loop
			// breaks without query.next(), so the row is read again on the next page. For example,
			// with 3 lines left the new client starts a fresh page.
			if (table.remainingLines() < 4) break;
			writeClientTotals(table);
			currentClient = client;
		    }
		}
		if (groupByDetail) {
		    if (table.remainingLines() < 1) break;
		    table.newLine();
		}
		if (table.remainingLines() < 1) break;
		// Voided invoices print a notice and add nothing to any total.
		if (query.getBoolean("IVANUL"))
		    table.setValue("IVANUL", "Registro anulado");
		else {
		    BigDecimal base = query.getBigDecimal("BASE");
		    BigDecimal taxes = query.getBigDecimal("IMPUESTOS");
		    BigDecimal total = query.getBigDecimal("TOTAL");
		    if (sortByClient) {
			clientBase = clientBase.add(base);
			clientTaxes = clientTaxes.add(taxes);
			clientTotal = clientTotal.add(total);
		    }
		    grandBase = grandBase.add(base);
		    grandTaxes = grandTaxes.add(taxes);
		    grandTotal = grandTotal.add(total);
		}
		ReportJob.fillQueryParams(query, invoiceColumns, table);
		// In detail mode the extra line moves the following delivery notes below their invoice.
		if (groupByDetail && table.remainingLines() > 0) table.newLine();
	    } else if (query.get("ALBARAN") != null) {
		if (table.remainingLines() < 1) break;
		ReportJob.fillQueryParams(query, deliveryNoteColumns, table);
	    } else throw new SQLException();
	    // The cursor advances only after a row is written, so every break above retries that row.
	    query.next();
	}
	// The closing lines need more than 5 free lines. With fewer, the next getPage finds the query
	// empty, skips the loop and writes them on a fresh page.
	if (!query.hasNext() && table.remainingLines() > 5) {
	    writeClientTotals(table);
	    writeGrandTotals(table);
	    writeNotes(table);
	}
	return table.remainingLines() < initRows ? page : null;
    }

}
