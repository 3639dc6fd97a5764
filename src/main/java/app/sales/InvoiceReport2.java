package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Page section that lists invoices, optionally with their delivery notes beneath and per-client
 * subtotals, followed by grand totals and the filter notes.
 */
class InvoiceReport2 extends ReportSection2 {

    final SalesInvoiceReport owner;
    private boolean groupByDetail;
    private boolean sortByClient;
	
    private SQLQuery query;
    private TableBuilder mainSection;
    private ArrayList invoiceColumns;
    private ArrayList deliveryNoteColumns;

    private Object currentClient;
    private FilterList notes;
    
    private BigDecimal clientBase = Amounts.ZERO;
    private BigDecimal grandBase = Amounts.ZERO;
    private BigDecimal clientTaxes = Amounts.ZERO;
    private BigDecimal grandTaxes = Amounts.ZERO;
    private BigDecimal clientTotal = Amounts.ZERO;
    private BigDecimal grandTotal = Amounts.ZERO;

    InvoiceReport2(SalesInvoiceReport st, Rectangle rect,
		   Connection context, DataRow params)
    {
	super(rect);
	owner = st;
	groupByDetail = params.getBoolean("DESGLOSAR");
	// Any ORDEN value beginning with "CLIENTE" turns on per-client subtotals.
	sortByClient = params.getString("ORDEN").startsWith("CLIENTE");
	buildHeader(params);
	buildColumns(params);
	query = st.runQuery(context, params);
    }
    
    private void buildHeader(DataRow params) {
	if (!params.getBoolean("SELECCION")) return;
	notes = new FilterList();
	notes.addValue("Cliente", params.getValue("CLIENTE"),params.getValue("C.NOMBRE"));
	notes.addValue("Forma pago", params.getValue("FORMAPAGO"),params.getValue("F.NOMBRE"));
	notes.addSelection(owner.typesFilter, "clientes");
	notes.addSelectionList(owner.seriesFilter, "series de facturación");
	notes.finish();
    }

    private void buildColumns(DataRow params) {
	TableBuilder table = mainSection = new TableBuilder
	    (getBounds(), FontStyle.PLAIN);
	// Invoice rows are bold when delivery-note lines follow them.
	FontStyle style = (groupByDetail) ? FontStyle.BOLD : FontStyle.PLAIN;
	DecimalFormatter taxFormat = new DecimalFormatter(9,2);
	DecimalFormatter amountFormat = new DecimalFormatter(10,2);

	table.addColumn("FACTURA", style, "Factura", "1234-WW.123456");
	table.addSpacing();
	table.addDateColumn("FACFECHA", style, "Fecha", new DateFormatter());
	table.addSpacing();
	table.addCodeColumn("CLIENTE", style, "", new IntColumnFormat(owner.owner.getLevelLimit()));
	table.addSpacing();
	table.addTextColumn("NOMBRE", style, "Cliente");
	table.skip(4);
	table.addAmountColumn("BASE", style, "B.Imponible", amountFormat);
	table.skip(4);
	table.addAmountColumn("IMPUESTOS", style, "Impuestos", taxFormat);
	table.skip(4);
	table.addAmountColumn("TOTAL", style, "Total", amountFormat);
	invoiceColumns = table.getColumns(); table.startRow();
	table.addField("IVANUL", -1, Alignment.RIGHT); table.startRow();

	Rectangle rect = table.getColumnBounds("NOMBRE");
	// The total label ends at the right edge of NOMBRE, just left of the amount columns.
	table.addRangeField("TITULOTOT", 0, rect.x+rect.width, Alignment.RIGHT);
	table.addStyledField("TEXTO", FontStyle.SMALL); table.startRow();

	if (groupByDetail) {
	    // Delivery-note columns start under the invoice date column.
	    table.skip(table.getColumnBounds("FACFECHA").x);
	    table.addSubColumn("ALBARAN", "Albarán", "1234-WW.123456");
	    table.addSpacing();
	    table.addSubDateColumn("FECHA", "Fecha", new DateFormatter());
	    table.addSpacing();
	    table.addSubTextColumn("REFERENCIA", "Referencia");
	    table.addSpacing();
	    table.addSubAmountColumn("PORTES", "Portes", taxFormat);
	    table.addSpacing();
	    table.addSubAmountColumn("EMBALAJES", "Embalajes", taxFormat);
	    table.addSpacing();
	    table.addSubAmountColumn("TOTALBARAN", "Total", taxFormat);
	    table.addSpacing();
	    table.skip(table.getColumnBounds("TOTAL").width);
	    deliveryNoteColumns = table.getColumns();
	    table.startRow();
	}

	if (!params.isNull("FECHAINI") || !params.isNull("FECHAFIN")) {
	    if (!params.isNull("FECHAINI"))
		table.putText("TEXTO", "Desde  "+params.getDate("FECHAINI").getDMY()+"  ");
	    if (!params.isNull("FECHAFIN"))
		table.set("TEXTO", "Hasta  "+params.getDate("FECHAFIN").getDMY());
	    table.newLine(); table.newLine();
	}

	table.writeTitles(invoiceColumns);
	if (deliveryNoteColumns != null) {
	    table.newLine(); table.writeTitles(deliveryNoteColumns);
	}
	
    }

    private void writeClientTotals(TableBuilder table) {
	if (currentClient != null) {
	    table.newLine();
	    table.set("TITULOTOT", "Total cliente:");
	    table.set("BASE", clientBase);
	    table.set("IMPUESTOS", clientTaxes);
	    table.set("TOTAL", clientTotal);
	    if (groupByDetail)
		table.drawWideLine("FACTURA", "TOTAL");
	    else
		table.drawLine("BASE", "TOTAL");
	    table.newLine();
	    // A null currentClient marks the subtotal as written, so a repeated call adds nothing.
	    currentClient = null;
	    clientTotal = clientTaxes = clientBase = Amounts.ZERO;
	}
    }

    private void writeGrandTotals(TableBuilder table) {
	// grandBase is set to null once the totals are written, so a later page call skips them.
	if (grandBase != null) {
	    // When sorting by client without detail, the client subtotal has already ended the line.
	    if (groupByDetail || !sortByClient) table.newLine();
	    table.set("TITULOTOT", "Total general:");
	    table.set("BASE", grandBase);
	    table.set("IMPUESTOS", grandTaxes);
	    table.set("TOTAL", grandTotal);
	    table.drawLine("BASE", "TOTAL");
	    grandBase = null;
	}
    }

    /**
     * Notes are consumed with next(), so lines that do not fit continue on the following page.
     */
    private void writeNotes(TableBuilder table) {
	if (notes != null)
	    while (table.remainingLines() > 0 && !notes.isEmpty()) {
		table.set("TEXTO", notes.next()); table.newLine();
	    }
    }

    // Returns the page when at least one line was written, otherwise null.
    @Override
    public ReportPage getPage(int pageNumber) throws SQLException {
	ReportPage page = newPage();
	// Each page starts from a copy of the layout built in the constructor.
	TableBuilder table = new TableBuilder(mainSection);
	int initRows = table.remainingLines();
	page.add(table);

	while (query.hasNext() && table.remainingLines() > 0) {
	    // Each row is either an invoice (FACTURA set) or one of its delivery notes (ALBARAN set).
	    // Any other row raises SQLException.
	    if (query.get("FACTURA") != null) {
		if (sortByClient) {
		    Object client = query.get("CLIENTE");
		    if (!client.equals(currentClient)) {
			// A client change needs room for the subtotal block. Breaking before query.next()
			// leaves this row unread, so it is retried on the next page.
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
		// Cancelled invoices print a marker and stay out of every total.
		if (query.getBoolean("IVANUL"))
		    table.set("IVANUL", "Registro anulado");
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
		// The blank separator after an invoice in detail mode is skipped when the page is full.
		if (groupByDetail && table.remainingLines() > 0) table.newLine();
	    } else if (query.get("ALBARAN") != null) {
		if (table.remainingLines() < 1) break;
		ReportJob.fillQueryParams(query, deliveryNoteColumns, table);
	    } else throw new SQLException();
	    query.next();
	}
	// Totals and notes are written only once the query is exhausted and more than five lines
	// remain. Otherwise the next call gets an empty loop and writes them on a fresh page.
	if (!query.hasNext() && table.remainingLines() > 5) {
	    writeClientTotals(table);
	    writeGrandTotals(table);
	    writeNotes(table);
	}
	// initRows is the empty-page baseline. A page that only received totals or notes still counts
	// as written.
	return table.remainingLines() < initRows ? page : null;
    }

}
