/*
 * Builds a printed sales receipt from one stored-procedure result. load runs the query and keeps
 * the header values, and the first getPage call queues every body row into rows before drawing the
 * letterhead directly on the page. Each getPage call then moves queued rows onto its page until
 * the lines run out, so a long receipt continues on later pages. The VAT total map shared by the
 * line and summary steps exists only when XIVAPOR is set, and the TBAI QR code is placed once, on
 * the first page with room for it.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XDate;
import lib.util.XMap;

public class ReceiptReport extends ReportSection2 {

	protected SQLRowType columns = new SQLRowType();
	/**
	 * Queue filled once by fillRows and drained by getPage; rows left when a page fills are
	 * printed by the next getPage call.
	 */
	protected LinkedList rows = new LinkedList();

	private String saleType;
	private String qrText;
	/**
	 * Cleared by printPendingQr once its QR is placed, so that QR appears on one page only.
	 */
	private String tbaiCode;
	/**
	 * Built as ANYO-ALMACEN.CAJA; with ticketNumber it identifies the ticket in both QR texts.
	 */
	private String ticketRef;
	private Integer ticketNumber;
	private BigDecimal total;
	/**
	 * VAT-inclusive amounts summed per VAT percentage; null unless XIVAPOR is set, which turns off
	 * both accumulateVat and addVatSummary. As a TreeMap keyed by BigDecimal it merges rates equal
	 * by compareTo, such as 21 and 21.00, and lists them in ascending order.
	 */
	private TreeMap vatTotals;

	final TicketPrintLayout parent;

	protected ReceiptReport(TicketPrintLayout parent, Rectangle bounds) {
		super(bounds);
		this.parent = parent;
		if (parent.data.getBoolean("XIVAPOR"))
			vatTotals = new TreeMap();

		initColumns();
	}

	/**
	 * Reads the header values from the procedure's current row; ticketRef, ticketNumber and total
	 * must be set before buildFiscalCode, which reads them. The query is then handed to the
	 * parent, where getPage picks it up.
	 */
	protected void load(XMap params) {
		SQLQuery q = parent.createQuery("CALL INF_TPVTICKETS (?)");
		q.set(1, params.get("CODIGO"));
		q.run();

		saleType = q.getString("TIPO");
		ticketRef = q.get("ANYO") + "-" + q.get("ALMACEN") + "." + q.get("CAJA");
		ticketNumber = q.getInteger("NUMERO");
		total = q.getBigDecimal("TOTAL");
		tbaiCode = q.getString("TBAI");
		qrText = buildFiscalCode(q);

		parent.setQuery(q);
	}

	/**
	 * Only valued receipts get price, amount, total and VAT columns.
	 */
	private void initColumns() {
		columns.add("NEGRITA");

		columns.add("TEXTO");

		columns.add("UNIDADES");
		columns.add("CONCEPTO");
		if (parent.valued) {
			columns.add("PRECIO");
			columns.add("TITULO");
			columns.add("VALOR");
			columns.add("TOTAL");
			columns.add("IVAPOR");
			columns.add("IVABIM");
			columns.add("IVAIMP");
		}
	}

	/**
	 * Draws straight onto the chart instead of through the row queue; because getPage calls it
	 * after fillRows, the queued rows start below the QR block, logo and letterhead texts.
	 */
	private void printLetterhead(ReportPage p, TableBuilder chart) {
		printVerifactuCode(p, chart);
		if (parent.logo != null) {

			// The logo takes the current TEXTO row position as its top.
			int yOffset = chart.getColumnBounds("TEXTO").y;

			ImageBox logoImg = new ImageBox(parent.logo);
			logoImg.getBounds().y = yOffset;
			p.add(logoImg);

			// Skip text lines until the logo height is covered
			int yLimit = yOffset + logoImg.getBounds().height;
			while (chart.getColumnBounds("TEXTO").y < yLimit)
				chart.newLine();

			chart.newLine();
		}

		String topHdrText = parent.data.getString("M.MEMBRETN");
		String botHdrText = parent.data.getString("M.MEMBRETR");

		if (topHdrText != null) {
			for (String line : chart.splitLines("MEMBRETE", topHdrText))
				chart.setValue("MEMBRETE", (Object) line);

			chart.newLine();
		}

		if (botHdrText != null) {
			for (String line : chart.splitLines("TEXTO", botHdrText))
				chart.setValue("TEXTO", (Object) line);

			chart.newLine();
		}

		// One more blank line closes the letterhead when either text was printed.
		if (topHdrText != null || botHdrText != null)
			chart.newLine();
	}

	/**
	 * Queues two rows: the document label (TICKET for type T, NOTA for type N) with the optional
	 * box number and the ticket number, then the date and time. Any other sale type throws
	 * AssertionError.
	 */
	protected void addHeader(SQLQuery q) {
		StringBuilder buf = new StringBuilder();

		if (saleType.equals("T"))
			buf.append(parent.data.getString("TICKET"));
		else if (saleType.equals("N"))
			buf.append(parent.data.getString("NOTA"));
		else
			throw new AssertionError();

		buf.append(":  ");
		if (parent.data.getBoolean("XCAJA"))
			buf.append(q.get("CAJA") + " . ");
		buf.append(ticketNumber);

		SQLRow xx = new SQLRow(columns);
		xx.set("TEXTO", buf.toString());
		rows.add(xx);

		buf.setLength(0);
		buf.append(parent.dateFormat.format(q.get("FECHA")));
		buf.append("   ");
		buf.append(parent.timeFormat.format(q.get("HORA")));

		xx = new SQLRow(columns);
		xx.set("TEXTO", buf.toString());
		rows.add(xx);
	}

	/**
	 * Queues nothing without a client name; otherwise a label row, the name and a blank line.
	 */
	private void addClient(SQLQuery q) {
		String name = q.getString("CLIENTE");
		if (name == null)
			return;

		SQLRow xx = new SQLRow(columns);
		xx.set("NEGRITA", parent.data.getString("CLIENTE"));
		rows.add(xx);

		xx = new SQLRow(columns);
		xx.set("TEXTO", name);
		rows.add(xx);

		rows.add(null);
	}

	private void addNotes(TableBuilder chart, SQLQuery q) {
		String notes = q.getString("OBSERV");
		if (notes == null)
			return;

		SQLRow xx = new SQLRow(columns);
		xx.set("NEGRITA", parent.data.getString("OBSERV"));
		rows.add(xx);

		for (String s : chart.splitLines("TEXTO", notes)) {
			xx = new SQLRow(columns);
			xx.set("TEXTO", s);
			rows.add(xx);
		}

		rows.add(null);
	}

	/**
	 * Consumes query rows until one has no UNIDADES, which ends the article lines. In item mode
	 * the concept is wrapped in CONCEPTO, units go on the first row and price and amount on the
	 * last. In text mode the wrapped text goes to TEXTO without units or amounts, though VAT is
	 * still accumulated from the unit price.
	 */
	private void addLines(SQLQuery q, boolean isText) {
		rows.add(null);
		// In text mode only the first generated row is queued
		boolean newLine = true;

		StringBuilder buffer = new StringBuilder();
		for (; q.hasNext(); q.next()) {
			BigDecimal units = q.getBigDecimal("UNIDADES");
			if (units == null)
				break;

			BigDecimal price = q.getBigDecimal("PRECIO");
			BigDecimal priceOrg = q.getBigDecimal("PRECIOINI");
			BigDecimal discount = q.getBigDecimal("DESCUENTO");
			BigDecimal vatPct = q.getBigDecimal("IVAPOR");

			BigDecimal amount = price;
			String artId = q.getString("ARTICULO");
			String artSerie = q.getString("ARTSERIE");

			buffer.setLength(0);

			if (artId != null && parent.data.getBoolean("XARTICULO")) {
				buffer.append(artId);
				buffer.append("  ");
			}

			buffer.append(q.get("CONCEPTO"));

			if (artSerie != null && parent.data.getBoolean("XARTSERIE") && q.getBoolean("IMPSERIE")) {
				buffer.append("  ");
				buffer.append(parent.data.getString("ARTSERIE"));
				buffer.append(":");
				buffer.append(artSerie);
			}

			String priceText = null;
			// For quantities other than one the amount becomes units times price, e.g. 3 units at
			// 2.50 give 7.50, and the unit price may follow the concept.
			if (!isText && units.compareTo(Amounts.ONE) != 0 && parent.valued) {
				if (parent.data.getBoolean("XPRECIO"))
					priceText = "  x " + parent.priceFormat.format(price);

				amount = units.multiply(price);
			}

			// When the sale price differs from the original, the original price and discount are
			// appended to the concept in place of the unit price.
			if (price.compareTo(priceOrg) != 0 && parent.data.getBoolean("XPRECIO") && parent.data.getBoolean("XDESCUENTO") && parent.valued) {
				BigDecimal newDts = AmountMath.applyDiscountRate(priceOrg, discount);
				// The stored discount is kept only if applying it to the original price gives the
				// sale price; otherwise it is derived as 100 × (original − sale) / original at two
				// decimals, e.g. 20.00 sold at 15.00 gives 25.00.
				if (price.compareTo(newDts) != 0) {
					discount = Amounts.HUNDRED.multiply(priceOrg.subtract(price)).divide(priceOrg, 2, RoundingMode.HALF_UP);
				}

				buffer.append("  ");
				buffer.append(parent.data.getString("PRECIO"));
				buffer.append(":");
				buffer.append(parent.priceFormat.format(priceOrg));

				buffer.append("  ");
				buffer.append(parent.data.getString("DESCUENTO"));
				buffer.append(":");
				buffer.append(parent.priceFormat.format(discount));

				priceText = null;
			}

			SQLRow xx = new SQLRow(columns);
			String column = isText ? "TEXTO" : "CONCEPTO";
			LinkedList text = parent.layout.splitLines(column, buffer.toString());
			if (!isText)
				xx.set("UNIDADES", units);
			// Each wrapped line gets a fresh row; only the last carries the price and amount and
			// adds to the VAT totals, and then the loop breaks.
			for (; !text.isEmpty(); xx = new SQLRow(columns)) {
				if (newLine) {
					rows.add(xx);
					if (isText)
						newLine = false;
				}

				String first = (String) text.removeFirst();
				xx.set(column, first);

				if (!text.isEmpty())
					continue;

				if (parent.valued) {
					if (!isText) {
						if (priceText != null) {
							// Move the price to its own row when it does not fit next to the concept
							int w1 = FontStyle.BODY.stringWidth(first + priceText);
							int w2 = parent.layout.getColumnBounds("CONCEPTO").width;
							if (w1 > w2) {
								xx = new SQLRow(columns);
								rows.add(xx);
							}
							xx.set("PRECIO", priceText);
						}

						xx.set("VALOR", amount);
					}
					accumulateVat(vatPct, amount);
				}
				break;
			}
		}
	}

	/**
	 * Starts a rate's total with the first amount seen for it and adds later amounts to it.
	 */
	private void accumulateVat(BigDecimal vatPct, BigDecimal amount) {
		if (vatTotals != null) {
			BigDecimal sumVal = (BigDecimal) vatTotals.get(vatPct);
			sumVal = (sumVal == null) ? amount : sumVal.add(amount);
			vatTotals.put(vatPct, sumVal);
		}
	}

	/**
	 * Reads the remaining rows as advance payments until one lacks ACUENTA. The first carries the
	 * ACUENTA label and later ones a ditto mark, each followed by its date, and the amount goes on
	 * the last wrapped title line.
	 */
	private void addAdvances(SQLQuery q) {
		if (!q.hasNext())
			return;

		rows.add(null);

		boolean first = true;
		StringBuilder buf = new StringBuilder();
		for (; q.hasNext(); q.next()) {
			Object value = q.get("ACUENTA");
			if (value == null)
				break;

			buf.setLength(0);
			if (first) {
				first = false;
				buf.append(parent.data.getString("ACUENTA"));
				buf.append("  ");
			} else {
				buf.append("''    ");
			}

			buf.append(parent.dateFormat.format(q.get("FECHA")));
			buf.append(":");

			LinkedList text = parent.layout.splitLines("TITULO", buf.toString());

			SQLRow xx = new SQLRow(columns);
			for (; !text.isEmpty(); xx = new SQLRow(columns)) {
				rows.add(xx);
				xx.set("TITULO", text.removeFirst());

				if (!text.isEmpty())
					continue;

				xx.set("VALOR", value);
				break;
			}
		}
	}

	/**
	 * title is a key into the configured texts, not the printed text.
	 */
	private void addTotalRow(String title, BigDecimal amount) {
		rows.add(null);

		SQLRow xx = new SQLRow(columns);
		xx.set("TITULO", parent.data.getString(title) + ":");
		xx.set("TOTAL", amount);
		rows.add(xx);
	}

	/**
	 * Null counts as zero, so 20.00 and null give 20.00 and two nulls give zero.
	 */
	private BigDecimal sumAmounts(BigDecimal amount1, BigDecimal amount2) {
		BigDecimal total = (amount1 == null) ? Amounts.ZERO : amount1;

		if (amount2 != null)
			total = total.add(amount2);

		return total;
	}

	/**
	 * With a handed-over amount, prints it, the voucher and the change, where change = cash +
	 * voucher − total, e.g. 20.00 − 17.30 = 2.70; without one only the voucher line can appear.
	 */
	private void addCashPayments(BigDecimal total, BigDecimal cash, BigDecimal bon) {
		rows.add(null);

		SQLRow row = new SQLRow(columns);
		row.set("TEXTO", parent.data.getString("EFECTIVO"));
		rows.add(row);

		if (cash != null) {
			addPaymentRow("ENTREGADO", cash);
			addPaymentRow("BONO", bon);
			addPaymentRow("DEVUELTO", sumAmounts(cash, bon).subtract(total));
		} else {
			addPaymentRow("BONO", bon);
		}
	}

	/**
	 * If cash or a voucher was also used, the card pays the remainder: total 30.00 with 10.00 cash
	 * and 5.00 voucher leaves 15.00. Otherwise only the card label is printed; holder and
	 * authorisation rows follow when present.
	 */
	private void addCardPayments(BigDecimal total, BigDecimal cash, BigDecimal bon, String cardHolder, String cardAuth) {
		rows.add(null);

		if (cash != null || bon != null) {
			addPaymentRow("EFECTIVO", cash);
			addPaymentRow("BONO", bon);
			addPaymentRow("TARJETA", total.subtract(sumAmounts(cash, bon)));
		} else {
			SQLRow row = new SQLRow(columns);
			row.set("TEXTO", parent.data.getString("TARJETA"));
			rows.add(row);
		}

		if (cardHolder != null) {
			SQLRow row = new SQLRow(columns);
			row.set("TEXTO", parent.data.getString("TITULAR") + ":  " + cardHolder);
			rows.add(row);
		}

		if (cardAuth != null) {
			SQLRow row = new SQLRow(columns);
			row.set("TEXTO", parent.data.getString("NUMAUTORIZ") + ":  " + cardAuth);
			rows.add(row);
		}
	}

	/**
	 * Null or zero amounts are skipped, so only the payment parts actually used are printed.
	 */
	private void addPaymentRow(String label, BigDecimal amount) {
		if (amount == null || amount.signum() == 0)
			return;

		SQLRow row = new SQLRow(columns);
		row.set("TITULO", stripNonLetters(label) + ":");
		row.set("VALOR", amount);
		rows.add(row);
	}

	/**
	 * Trims non-letters from both ends of the configured label, e.g. "  Cambio: " gives "Cambio",
	 * so the appended colon is not doubled.
	 */
	private String stripNonLetters(String key) {
		String text = parent.data.getString(key);
		int ini = 0;
		while (ini < text.length() && !Character.isLetter(text.charAt(ini)))
			ini++;
		int end = text.length() - 1;
		while (end >= 0 && !Character.isLetter(text.charAt(end)))
			end--;
		return text.substring(ini, end + 1);
	}

	private void addVatSummary() {
		if (vatTotals == null || vatTotals.isEmpty())
			return;

		rows.add(null);

		SQLRow xx = new SQLRow(columns);
		xx.set("IVAPOR", parent.data.getString("IVAPOR"));
		xx.set("IVABIM", parent.data.getString("IVABIM"));
		xx.set("IVAIMP", parent.data.getString("IVAIMP"));
		rows.add(xx);

		for (Map.Entry e : (Set<Map.Entry>) vatTotals.entrySet()) {
			BigDecimal ivapor = (BigDecimal) e.getKey();
			BigDecimal amount = (BigDecimal) e.getValue();
			BigDecimal vatBase = amount;
			BigDecimal vatAmount = Amounts.ZERO;

			// Amounts include VAT: split them into taxable base and tax
			if (ivapor.signum() > 0) {
				// Base = 100 × amount / (100 + rate) at two decimals and tax is the remainder,
				// e.g. 121.00 at 21 % gives 100.00 and 21.00; zero or negative rates keep the
				// whole amount as base.
				vatBase = Amounts.HUNDRED.multiply(amount).divide(Amounts.HUNDRED.add(ivapor), 2, RoundingMode.HALF_UP);
				vatAmount = amount.subtract(vatBase);
			}

			SQLRow subtotalRow = new SQLRow(columns);
			subtotalRow.set("IVAPOR", parent.quantityFormat.format(ivapor) + " %");
			subtotalRow.set("IVABIM", parent.totalFormat.format(vatBase));
			subtotalRow.set("IVAIMP", parent.totalFormat.format(vatAmount));
			rows.add(subtotalRow);
		}
	}

	private void addSeller(String seller) {
		if (!parent.data.getBoolean("XVENDEDOR"))
			return;

		rows.add(null);

		SQLRow xx = new SQLRow(columns);
		xx.set("TEXTO", parent.data.getString("VENDEDOR") + ":  " + seller);
		rows.add(xx);
	}

	private void addTable(String dinerTable) {
		if (dinerTable == null || !parent.data.getBoolean("XMESA"))
			return;

		// With XVENDEDOR set the seller block already added a blank line, so the table row joins
		// it.
		if (!parent.data.getBoolean("XVENDEDOR"))
			rows.add(null);

		SQLRow xx = new SQLRow(columns);
		xx.set("TEXTO", parent.data.getString("MESA") + ":  " + dinerTable);
		rows.add(xx);
	}

	private void addFooter() {
		String text = parent.data.getString("PIE");
		if (text == null)
			return;

		rows.add(null);

		for (String s : parent.layout.splitLines("TEXTO", text)) {
			SQLRow xx = new SQLRow(columns);
			xx.set("TEXTO", s);
			rows.add(xx);
		}
	}

	/**
	 * Expects the query on its header row: the header fields are read first, next() then moves to
	 * the article rows for addLines, and for notes addAdvances continues after them. Client and
	 * notes are queued ahead of the ticket header.
	 */
	protected void fillRows(TableBuilder chart, SQLQuery q) {

		addClient(q);
		addNotes(chart, q);

		String sellerName = q.getString("VENDEDOR");
		String tablaName = q.getString("MESA");
		BigDecimal efectivo = q.getBigDecimal("ENTREGADO");
		BigDecimal bono = q.getBigDecimal("BONO");
		Integer ticketEase = q.getInteger("BANTARJETA");
		String cardHolder = q.getString("BANTITULAR");
		String cardAuth = q.getString("BANAUTORIZ");
		boolean isText = (q.get("ACTNOTA") != null);

		addHeader(q);

		q.next();
		addLines(q, isText);

		if (parent.valued) {
			addTotalRow("TOTAL", total);
			if (saleType.equals("T")) {
				// A null BANTARJETA selects the cash layout, otherwise the card layout.
				if (ticketEase == null)
					addCashPayments(total, efectivo, bono);
				else
					addCardPayments(total, efectivo, bono, cardHolder, cardAuth);
			} else {
				assert (saleType.equals("N"));
				addAdvances(q);
				// Pending balance is total minus ENTREGADO, null counting as zero: 100.00 with
				// 40.00 handed over leaves 60.00.
				addTotalRow("PENDIENTE", total.subtract(sumAmounts(efectivo, null)));
			}
		}

		addVatSummary();
		addSeller(sellerName);
		addTable(tablaName);
		addFooter();
	}

	/**
	 * Adds a QR block at the page top when printing with printer settings, labelled BORRADOR, or
	 * when a fiscal QR text exists; it is 11 CODE-font lines high.
	 */
	private void printVerifactuCode(ReportPage p, TableBuilder chart) {
		if (!parent.usesPrinterSettings() && qrText == null)
			return;

		int qrH = 11;

		Dimension bounds = p.getPageSize();
		int h = qrH * FontStyle.CODE.getHeight();
		String text = (parent.usesPrinterSettings()) ? "BORRADOR" : parent.data.getString("VRFTQR") + ":";
		p.add(new QrCodeBlock(0, 0, bounds.width, h, text, "VERI*FACTU", qrText));

		// Reserve the lines covered by the QR block
		for (int i = 0; i < qrH; i++)
			chart.newLine();
		chart.newLine();
		chart.newLine();
	}

	/**
	 * Returns null for notes, when VeriFactu is off in the VAT settings, or when isTaxDateNotAfter
	 * rejects the document date; otherwise the URL uses the tax id, ticketRef.ticketNumber, the
	 * date and the total.
	 */
	private String buildFiscalCode(SQLQuery q) {
		AccountingParams adn = parent.app.getGeneralParams();
		VatConfig iva = adn.getIvaParams();

		String docType = q.getString("TIPO");
		XDate docDate = q.getDate("FECHA");
		if (docType.equals("N") || !iva.isVeriFactu() || !iva.isTaxDateNotAfter(docDate))
			return null;

		String ticketId = ticketRef + "." + ticketNumber;
		return VerifactuConfig.buildQrUrl(adn.getTaxId(), ticketId, docDate, total);
	}

	/**
	 * Needs more than 11 free lines; with too little room or no TBAI code it returns false and
	 * keeps the code for a later page. A placed QR clears tbaiCode and makes getPage return this
	 * page.
	 */
	private boolean printPendingQr(ReportPage p, TableBuilder chart) {
		int qrH = 11;

		int avail = chart.remainingLines("UNIDADES");
		if (avail <= qrH)
			return false;

		String authIso = tbaiCode;
		if (authIso == null)
			return false;
		tbaiCode = null;

		String qrValue = buildQrText(authIso);
		chart.newLine();

		int yOffset = chart.getCurrentY();
		Dimension bounds = p.getPageSize();
		int h = qrH * FontStyle.CODE.getHeight();
		p.add(new QrCodeBlock(0, yOffset, bounds.width, h, authIso, qrValue));

		for (int i = 0; i < qrH; i++)
			chart.newLine();
		chart.newLine();
		return true;
	}

	private String buildQrText(String isoText) {
		VatConfig iva = parent.app.getGeneralParams().getIvaParams();
		return QueryCursor2.buildQrText(iva.getQrCode(), isoText, ticketRef, ticketNumber, total);
	}

	/**
	 * Returns null once a call adds nothing: no queued rows, no newly built rows and no pending
	 * QR.
	 */
	@Override
	public ReportPage getPage(int n) {
		SQLQuery q = parent.getQuery();
		boolean done = false;

		ReportPage p = newPage();
		TableBuilder chart = new TableBuilder(parent.layout);
		p.add(chart);

		// Rows are built only when the queue is empty and the query still has a row.
		if (rows.isEmpty() && q.hasNext()) {
			fillRows(chart, q);
			printLetterhead(p, chart);
			done = true;
		}

		// A null entry in the row queue prints an empty line
		for (; chart.remainingLines() > 0 && !rows.isEmpty(); chart.newLine()) {
			SQLRow row = (SQLRow) rows.removeFirst();
			done = true;
			if (row == null)
				continue;

			// Columns are numbered from 1; only non-null values are written, each to the chart
			// column of the same name.
			for (int i = 1; i <= columns.getColumnCount(); i++) {
				Object value = row.get(i);
				if (value == null)
					continue;

				String name = columns.getName(i);
				chart.setValue(name, value);
			}
		}

		// The non-short-circuit | makes the QR attempt run even when rows were already printed.
		done = done | printPendingQr(p, chart);

		return (done) ? p : null;
	}
}
