/*
 * Lays out and paginates a printable cash box report from the rows of the INF_CAJA_TPV procedure.
 * The constructor builds one TableBuilder template with a summary block and six detail groups
 * (miscellaneous cash movements, collections, tickets, invoices, notes and delivery notes), then
 * runs the query. getPage copies that template per page and consumes rows until the page fills,
 * choosing each row's kind by which key column is non-null. currentGroup, the running totals and
 * pendingCashRows persist across pages, so a group cut by a page break continues on the next page
 * under repeated headers.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Printable TPV cash box report.
 */

class CashBoxReport extends ReportSection2 {

    /**
     * True when the HORA parameter is present; it selects the wide strip and adds a date column to
     * every detail group.
     */
    private boolean withTime;

    final CashReportBuilder session;

    private SQLQuery query;

    private TableBuilder report;

    /**
     * Line count of an untouched page, taken from the template after layout; a page with this many
     * lines left has nothing written on it yet.
     */
    private int minRows;

    private DateFormatter dateFormat = new DateFormatter();

    private TimeFormatter timeFormat = new TimeFormatter();

    private IntColumnFormat numberFormat;

    private DecimalFormatter amountFormat;

    /**
     * Column names of one detail group, in print order; they drive printHeaders and the row copy
     * in writeDocumentGroup.
     */
    private ArrayList cashRows;

    private ArrayList collectionRows;

    private ArrayList ticketRows;

    private ArrayList invoiceRows;

    private ArrayList noteRows;

    private ArrayList deliveryRows;


    // Reference value of last open group
    private Object currentGroup;

    // Totals of current group
    private BigDecimal bonoTotal, cashTotal, cardTotal;

    /**
     * Remaining wrapped lines of the last cash movement description, printed by getPage before any
     * further query row.
     */
    private LinkedList pendingCashRows;

    CashBoxReport(CashReportBuilder session,
	    Rectangle bounds, XMap params) {
	super(bounds);
	this.session = session;
	numberFormat = new IntColumnFormat(session.session.getGeneralIntValue());
	amountFormat = new DecimalFormatter(8, 2);
	// Only the presence of HORA matters here; its value is passed to the query below.
	withTime = params.get("HORA") != null;
	buildLayout();
	// The ten positional arguments are set in the order of the placeholders.
	query = session.createQuery(
		"CALL INF_CAJA_TPV (?,?,?,?,?,?,?,?,?,?)");
	int k = 1;
	query.set(k++, params.get("ALMACEN"));
	query.set(k++, params.get("CAJA"));
	query.set(k++, params.get("FECHA"));
	query.set(k++, params.get("HORA"));
	query.set(k++, params.get("CAJASCPV"));
	query.set(k++, params.get("CAJASCOB"));
	query.set(k++, params.get("TICKET"));
	query.set(k++, params.get("FACTURA"));
	query.set(k++, params.get("NOTA"));
	query.set(k++, params.get("ALBARAN"));
	query.run();
    }

    private void buildLayout() {
	FontStyle strip;
	TableBuilder table;
	// The wider strip leaves room for the extra date columns added when withTime is set.
	strip = withTime ? FontStyle.WIDE : FontStyle.NARROW;

	report = table = new TableBuilder(getArea(), strip);

	table.addColumn("TITULO", FontStyle.BOLD);
	table.endGroup();
	table.addColumn("CT", FontStyle.NORMAL, new TextFormat("Importe retirado 12345"),
		Alignment.RIGHT);
	table.addGap();
	table.addColumn("CVN", FontStyle.NORMAL, amountFormat);
	table.addGap();
	table.addGap();
	table.addColumn("CVD", FontStyle.NORMAL);
	table.addGap();
	table.addGap();
	table.addColumn("RT", FontStyle.NORMAL, new TextFormat("AlbaranesWW"), Alignment.RIGHT);
	table.addGap();
	table.addColumn("RV", FontStyle.NORMAL, new TextFormat("1234567 (1234567 a 1234567)"));
	table.endGroup();
	// CVS spans from the left edge of CVN to the right edge of CVD, e.g. CVN at x=100 and CVD at
	// x=200 with width 80 give x=100, width 180.
	Rectangle rc1 = table.getColumnBounds("CVN");
	Rectangle rc2 = table.getColumnBounds("CVD");
	table.addColumn("CVS", FontStyle.BOLD,
		rc1.x, rc2.x + rc2.width - rc1.x);
	// Resumes the layout just after CVN so CT2 and CV2 share the line with the CVN amounts.
	table.moveTo(rc1.x + rc1.width);
	table.addGap();
	table.addGap();
	table.addColumn("CT2", FontStyle.NORMAL, new TextFormat("Cobros con bono:"), Alignment.RIGHT);
	table.addGap();
	table.addColumn("CV2", FontStyle.NORMAL);
	table.endGroup();
	if (withTime) {
	    table.addColumn("V.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("V.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("V.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("V.NOMBRE", "Sujeto"); table.addGap();
	table.addColumn("V.CAJASCPV", "Descripción"); table.addGap();
	table.addColumn("V.COBRO", "Cobro", amountFormat); table.addGap();
	table.addColumn("V.PAGO", "Pago", amountFormat);
	// Captured before endGroup so the list holds only this group's columns.
	cashRows = table.getColumns();
	table.endGroup();
	rc1 = table.getColumnBounds("V.CAJASCPV");
	// Label column running from the left margin to the right edge of V.CAJASCPV, right-aligned so
	// "Total:" sits just before the amount columns.
	table.addColumn("V_TOTAL", 0, rc1.x + rc1.width, Alignment.RIGHT);
	if (withTime) {
	    table.addColumn("C.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("C.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("C.CAJASCOB", "Documento", "WW.123456/1234"); table.addGap();
	table.addColumn("C.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("C.NOMBRE", "Cliente"); table.addGap();
	table.addColumn("C.EFECTIVO", "Efectivo", amountFormat); table.addGap();
	table.addColumn("C.TARJETA", "Tarjeta", amountFormat);
	collectionRows = table.getColumns();
	table.endGroup();
	rc1 = table.getColumnBounds("C.NOMBRE");
	table.addColumn("C_TOTAL", 0, rc1.x + rc1.width, Alignment.RIGHT);
	if (withTime) {
	    table.addColumn("T.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("T.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("T.TICKET", "Nº", new IntColumnFormat(6)); table.addGap();
	table.addColumn("T.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("T.NOMBRE", "Cliente"); table.addGap();
	table.addColumn("T.VENDEDOR", "", numberFormat); table.addGap();
	table.addColumn("T.V.NOMBRE", "Vendedor"); table.addGap();
	table.addColumn("T.BONO", "Bono", amountFormat); table.addGap();
	table.addColumn("T.EFECTIVO", "Efectivo", amountFormat); table.addGap();
	table.addColumn("T.TARJETA", "Tarjeta", amountFormat);
	ticketRows = table.getColumns();
	table.endGroup();
	rc1 = table.getColumnBounds("T.V.NOMBRE");
	table.addColumn("T_TOTAL", 0, rc1.x + rc1.width, Alignment.RIGHT);
	if (withTime) {
	    table.addColumn("F.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("F.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("F.FACTURA", "Nº", new IntColumnFormat(6)); table.addGap();
	table.addColumn("F.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("F.NOMBRE", "Cliente"); table.addGap();
	table.addColumn("F.VENDEDOR", "", numberFormat); table.addGap();
	table.addColumn("F.V.NOMBRE", "Vendedor"); table.addGap();
	table.addColumn("F.EFECTIVO", "Efectivo", amountFormat); table.addGap();
	table.addColumn("F.TARJETA", "Tarjeta", amountFormat);
	invoiceRows = table.getColumns();
	table.endGroup();
	rc1 = table.getColumnBounds("T.V.NOMBRE");
	table.addColumn("F_TOTAL", 0, rc1.x + rc1.width, Alignment.RIGHT);
	if (withTime) {
	    table.addColumn("N.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("N.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("N.NOTA", "Nº", new IntColumnFormat(6)); table.addGap();
	table.addColumn("N.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("N.NOMBRE", "Cliente"); table.addGap();
	table.addColumn("N.VENDEDOR", "", numberFormat); table.addGap();
	table.addColumn("N.V.NOMBRE", "Vendedor"); table.addGap();
	table.addColumn("N.TOTAL", "Total", amountFormat); table.addGap();
	table.addColumn("N.PENDIENTE", "Pendiente", amountFormat);
	noteRows = table.getColumns();
	table.endGroup();
	if (withTime) {
	    table.addColumn("A.FECHA", "Fecha", new DateFormatter()); table.addGap();
	}
	table.addColumn("A.HORA", "Hora", new TimeFormatter()); table.addGap();
	table.addColumn("A.ALBARAN", "Nº", "2006.WW.123456"); table.addGap();
	table.addColumn("A.SUJETO", "", numberFormat); table.addGap();
	table.addColumn("A.NOMBRE", "Cliente"); table.addGap();
	table.addColumn("A.VENDEDOR", "", numberFormat); table.addGap();
	table.addColumn("A.V.NOMBRE", "Vendedor"); table.addGap();
	table.addColumn("A.TOTAL", "Importe", amountFormat);
	deliveryRows = table.getColumns();
	table.endGroup();
	rc1 = table.getColumnBounds("A.V.NOMBRE");
	table.addColumn("A_TOTAL", 0, rc1.x + rc1.width, Alignment.RIGHT);

	// Measured after every group is defined, so it reflects the template's full line count.
	minRows = table.remainingLines();
    }

    /**
     * Prints the header block for one summary row and then consumes that row with query.next.
     */
    private void writeSummary(TableBuilder table) {
	Object seller = query.get("VENDEDOR");
	if (seller != null)
	    seller = seller + " : " + query.get("V.NOMBRE");
	BigDecimal changef = query.getBigDecimal("CAMBIOINI");
	BigDecimal changed = query.getBigDecimal("CAMBIOFIN");
	BigDecimal cashc = query.getBigDecimal("COBROSEFECTIVO");
	BigDecimal cardc = query.getBigDecimal("COBROSTARJETA");
	BigDecimal bonoc = query.getBigDecimal("COBROSBONO");
	BigDecimal cashp = query.getBigDecimal("PAGOSEFECTIVO");
	BigDecimal rets = query.getBigDecimal("RETIRADO");
	// Cash expected in the drawer is initial change plus cash collections minus cash payments, and
	// the difference is final change plus withdrawn minus that: with 100, 250 and 30 the expected
	// cash is 320, and final change 90 with 230 withdrawn gives a difference of 0. These columns
	// must be non-null, since add and subtract are called on them directly.
	BigDecimal totc = changef.add(cashc.subtract(cashp));
	BigDecimal diff = changed.add(rets.subtract(totc));
	table.setValue("CT", "Almacén:");
	table.setValue("CVS", query.get("ALMACEN"));
	table.newLine();
	table.setValue("CT", "Caja:");
	table.setValue("CVS", query.get("CAJA"));
	if (seller != null)
	    table.newLine();
	table.setValue("CT", "Fecha:");
	table.setValue("CVS", dateTimeText());
	if (seller != null) {
	    table.setValue("CT", "Vendedor:"); table.setValue("CVS", seller);
	}
	table.setValue("RT", "Tickets:");
	table.setValue("RV", rangeText("TICKET"));
	table.setValue("RT", "Total:");
	table.setValue("RV", amountFormat.format(query.get("TICKETTOT")));
	table.newLine();
	table.newLine();
	table.setValue("CT", "Cambio inicial:");
	table.setValue("CVN", changef);
	table.newLine("CVN", "CVN");
	table.setValue("RT", "Facturas:");
	table.setValue("RV", rangeText("FACTURA"));
	table.newLine();
	table.setValue("CT", "Cobros efectivo:");
	table.setValue("CVN", cashc);
	table.newLine("CVN", "CVN");
	table.setValue("CT2", "Tarjeta bancaria:");
	table.setValue("CV2", amountFormat.format(cardc));
	table.setValue("RT", "Total:");
	table.setValue("RV", amountFormat.format(query.get("FACTURATOT")));
	table.setValue("CT", "Pagos efectivo:");
	table.setValue("CVN", cashp);
	table.newLine("CVN", "CVN");
	table.setValue("CT2", "Cobros con bono:");
	table.setValue("CV2", amountFormat.format(bonoc));
	table.newLine();
	table.setValue("CT", "Total efectivo:");
	table.setValue("CVN", totc);
	table.newLine("CVN", "CVN");
	table.setValue("RT", "Notas:");
	table.setValue("RV", query.get("NOTANUM"));
	table.setValue("RT", "Total:");
	table.setValue("RV", query.get("NOTATOT"));
	table.newLine();
	table.setValue("CT", "Importe retirado:");
	table.setValue("CVN", rets);
	table.newLine("CVN", "CVN");
	// The seller variable is reused here to hold the BANCO value.
	if ((seller = query.get("BANCO")) != null)
	    table.setValue("CVD", "Banco:   " + seller);
	table.newLine();
	table.setValue("CT", "Cambio final:");
	table.setValue("CVN", changed);
	table.newLine("CVN", "CVN");
	table.setValue("CT", "Diferencias caja:");
	table.setValue("CVN", diff);
	table.newLine("CVN", "CVN");
	table.setValue("RT", "Albaranes:");
	table.setValue("RV", query.get("ALBNUM"));
	table.setValue("RT", "Total:");
	table.setValue("RV", query.get("ALBTOT"));
	table.newLine();
	table.newLine();
	query.next();
    }

    /**
     * Builds "count (first a last)" from the prefix's NUM, INI and FIN columns, e.g. 12, 101 and
     * 112 give "12 (101 a 112)"; if either end is null only the count is printed.
     */
    private String rangeText(String prefix) {
	StringBuilder itemText = new StringBuilder();
	itemText.append(query.get(prefix + "NUM"));
	Object first = query.get(prefix + "INI");
	Object last = query.get(prefix + "FIN");
	if (first != null && last != null)
	    itemText.append(" (" + first + " a " + last + ")");
	return itemText.toString();
    }

    /**
     * The time part is appended only when HORA is non-null.
     */
    private String dateTimeText() {
	XDate date = query.getDate("FECHA");
	XTime time = query.getTime("HORA");
	StringBuilder s = new StringBuilder();
	s.append(dateFormat.format(date));
	if (time != null)
	    s.append(", ").append(timeFormat.format(time));
	return s.toString();
    }

    /**
     * In the cash movement group cashTotal holds the summed COBRO values and cardTotal the summed
     * PAGO values.
     */
    private void writeCashTotal(TableBuilder table) {
	table.setValue("V_TOTAL", "Total:");
	table.setValue("V.COBRO", cashTotal);
	table.setValue("V.PAGO", cardTotal);
	table.underline("V.COBRO", "V.PAGO");
    }

    private void writeCollectionTotal(TableBuilder table) {
	table.setValue("C_TOTAL", "Total:");
	table.setValue("C.EFECTIVO", cashTotal);
	table.setValue("C.TARJETA", cardTotal);
	table.underline("C.EFECTIVO", "C.TARJETA");
    }

    private void writeTicketTotal(TableBuilder table) {
	table.setValue("T_TOTAL", "Total:");
	table.setValue("T.BONO", bonoTotal);
	table.setValue("T.EFECTIVO", cashTotal);
	table.setValue("T.TARJETA", cardTotal);
	table.underline("T.BONO", "T.TARJETA");
    }

    private void writeInvoiceTotal(TableBuilder table) {
	table.setValue("F_TOTAL", "Total:");
	table.setValue("F.EFECTIVO", cashTotal);
	table.setValue("F.TARJETA", cardTotal);
	table.underline("F.EFECTIVO", "F.TARJETA");
    }

    private void writeDeliveryTotal(TableBuilder table) {
	table.setValue("A_TOTAL", "Total:");
	table.setValue("A.TOTAL", cashTotal);
	table.underline("A.TOTAL", "A.TOTAL");
    }

    /**
     * Prints the totals of the open group when the next row belongs to a different group; a
     * non-null cashTotal marks a group as open. Returns false when no line is left, leaving the
     * row unconsumed so the next page retries it.
     */
    private boolean closeGroup(TableBuilder table, Object nextGroup) {
	// Finish detail group
	if (currentGroup != nextGroup && cashTotal != null) {
	    // No space left for the totals row
	    if (table.remainingLines() < 1)
		return false;
	    // Group values are string literals of this class, so the identity test above and these
	    // name tests agree.
	    if ("CAJASCPV".equals(currentGroup))
		writeCashTotal(table);
	    else if ("CAJASCOB".equals(currentGroup))
		writeCollectionTotal(table);
	    else if ("TICKET".equals(currentGroup))
		writeTicketTotal(table);
	    else if ("FACTURA".equals(currentGroup))
		writeInvoiceTotal(table);
	    else if ("ALBARAN".equals(currentGroup))
		writeDeliveryTotal(table);
	    else if ("NOTA".equals(currentGroup))
		table.newLine();
	    else
		throw new AssertionError();
	    // Null totals mark that no group is open, so a second call writes nothing.
	    cashTotal = bonoTotal = cardTotal = null;
	}
	return true;
    }

    /**
     * Prints the title and column headers on a fresh page or when the group changes, and needs at
     * least 4 lines for title, headers and a first row. Example: on a fresh page k equals minRows,
     * so a group continuing from the previous page gets its headers again; mid-page within the
     * same group nothing is printed.
     */
    private boolean openGroup(TableBuilder table, Object group,
	    ArrayList rows, String title) {
	int k = table.remainingLines();
	if (k >= minRows || currentGroup != group) {
	    if (k < 4) {
		// Not enough space left for the title, the headers and a row
		return false;
	    }
	    table.setValue("TITULO", title);
	    table.newLine();
	    table.printHeaders(rows);
	}
	if (currentGroup != group) {
	    currentGroup = group;
	    // Totals restart only on a group change, so they keep adding up across page breaks.
	    cashTotal = bonoTotal = cardTotal = Amounts.ZERO;
	}
	return true;
    }

    /**
     * Prints one cash movement row and adds its amounts to the group totals; returns false,
     * without consuming the row, when openGroup finds no room.
     */
    private boolean writeCashBoxRows(TableBuilder table) {
	// Write a miscellaneous collection/payment row.
	if (! openGroup(table, "CAJASCPV", cashRows, "Cobros y pagos varios"))
	    return false;
	// The description is wrapped to the column width; the first line prints now and the rest go
	// through pendingCashRows in getPage.
	pendingCashRows = table.splitLines("V.CAJASCPV",
		query.getString("CAJASCPV"));
	if (withTime)
	    table.setValue("V.FECHA", query.get("FECHA"));
	table.setValue("V.HORA", query.get("HORA"));
	table.setValue("V.SUJETO", query.get("SUJETO"));
	table.setValue("V.NOMBRE", query.get("NOMBRE"));
	table.setValue("V.CAJASCPV", pendingCashRows.removeFirst());
	table.setValue("V.COBRO", query.get("COBRO"));
	table.setValue("V.PAGO", query.get("PAGO"));
	table.newLine();

	// Null COBRO or PAGO values are skipped rather than added.
	BigDecimal cash = query.getBigDecimal("COBRO");
	BigDecimal card = query.getBigDecimal("PAGO");
	if (cash != null)
	    cashTotal = cashTotal.add(cash);
	if (card != null)
	    cardTotal = cardTotal.add(card);
	query.next();
	return true;
    }

    /**
     * Closes the previous group if needed, opens this one, prints one row and consumes it; a false
     * result leaves the row for the next page.
     */
    private boolean writeDocumentGroup(TableBuilder table,
	    ArrayList rows, Object group, String title) {

	if (! closeGroup(table, group))
	    return false;

	if (! openGroup(table, group, rows, title))
	    return false;

	// Write a single row
	Iterator it = rows.iterator();
	while (it.hasNext()) {
	    String columnName = (String) it.next();
	    // Strips the two-character group prefix to get the query column, e.g. "T.TICKET" reads
	    // TICKET and "T.V.NOMBRE" reads V.NOMBRE.
	    String fieldName = columnName.substring(2);
	    Object value = query.get(fieldName);
	    table.setValue(columnName, value);
	}
	table.newLine();

	// Collections, tickets and invoices add BONO, EFECTIVO and TARJETA, with nulls counted as
	// zero; delivery notes add only TOTAL to cashTotal.
	if ("CAJASCOB".equals(currentGroup)
		|| "TICKET".equals(currentGroup)
		|| "FACTURA".equals(currentGroup)) {
	    bonoTotal = bonoTotal.add(amountOrZero("BONO"));
	    cashTotal = cashTotal.add(amountOrZero("EFECTIVO"));
	    cardTotal = cardTotal.add(amountOrZero("TARJETA"));
	}
	else if ("ALBARAN".equals(currentGroup))
	     cashTotal = cashTotal.add(query.getBigDecimal("TOTAL"));
	else {
	    // No totals for notes
	    assert "NOTA".equals(currentGroup);
	}
	query.next();
	return true;
    }

    private BigDecimal amountOrZero(String columnName) {
	BigDecimal value = query.getBigDecimal(columnName);
	return value == null ? Amounts.ZERO : value;
    }

    /**
     * Fills one page from the template copy and returns it, or null when nothing was written on
     * it.
     */
    @Override
    public ReportPage getPage(int pageNumber) {
	ReportPage page = newPage();
	TableBuilder table = new TableBuilder(report);

	page.add(table);

	// One line is always kept free, and the loop also runs after the query is exhausted while
	// wrapped description lines remain.
	while (table.remainingLines() > 1
		&& (query.hasNext()
			|| pendingCashRows != null
			&& ! pendingCashRows.isEmpty())) {
	    // Leftover description lines go first so a wrapped entry stays contiguous, even across a
	    // page break.
	    if (pendingCashRows != null && ! pendingCashRows.isEmpty()) {
		table.setValue("V.CAJASCPV",
			pendingCashRows.removeFirst());
		table.newLine();
		continue;
	    }
	    // A non-null ALMACEN marks a summary row; otherwise the first non-null key column picks
	    // the detail group.
	    if (query.get("ALMACEN") != null) {
		writeSummary(table);
	    }
	    else if (query.get("CAJASCPV") != null) {
		if (! writeCashBoxRows(table))
		    break;
	    }
	    else if (query.get("CAJASCOB") != null) {
		if (! writeDocumentGroup(table,
			collectionRows, "CAJASCOB",
			"Cobros de facturas"))
		    break;
	    }
	    else if (query.get("TICKET") != null){
		if (! writeDocumentGroup(table,
			ticketRows, "TICKET", "Tickets"))
		    break;
	    }
	    else if (query.get("FACTURA") != null) {
		if (! writeDocumentGroup(table,
			invoiceRows, "FACTURA", "Facturas"))
		    break;
	    }
	    else if (query.get("NOTA") != null) {
		if (! writeDocumentGroup(table,
			noteRows, "NOTA", "Notas"))
		    break;
	    }
	    else if (query.get("ALBARAN") != null) {
		if (! writeDocumentGroup(table,
			deliveryRows, "ALBARAN", "Albaranes"))
		    break;
	    }
	    else {
		throw new AssertionError();
	    }
	}
	// Closes the open group once the query is exhausted or the current row no longer has the
	// group's key column, which shares the group's name; currentGroup is cleared only if the
	// totals line fitted.
	if (! query.hasNext() ||
		currentGroup != null
		&& query.get(currentGroup.toString()) == null) {
	    if (closeGroup(table, null))
		currentGroup = null;
	}

	// A page with no line used yields null.
	return table.remainingLines() < minRows ? page : null;
    }
}
