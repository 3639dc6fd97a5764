/*
 * Builds the printed pages of one invoice. The constructor reads the invoice lines into a flat
 * `lines` list and adds up the per-rate bases and the totals. That list mixes item rows,
 * name-continuation strings, blank `null` fillers and per-page sum rows. The constructor then
 * builds the VAT table, adds the header row and counts the pages. Each `getPage` call draws one
 * page from `lines` and `textLines`, moving `lineIndex` and `textIndex` forward, and adds the VAT
 * totals only once no content remains. When all content has been printed and more copies are due,
 * both indexes restart at zero for the next copy.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import lib.util.XArray;

/**
 * Imprime las lineas de una factura
 */
class InvoiceReport extends ReportSection2 {
	// lineas pendientes
	private XArray lines = new XArray();

	/**
	 * Formatted lines of the layout's footer text, printed after the item lines; under TicketBAI
	 * it is padded with `null` rows to leave room for the stamp.
	 */
	private XArray textLines = new XArray();

	/**
	 * Set from the VAT configuration; the stamp and the narrowed text also need the invoice's own
	 * `S.TBAI` flag to be true.
	 */
	private final boolean tbai;

	/**
	 * Passed as the first argument of `QueryCursor2.buildQrText` when the stamp is drawn.
	 */
	private final String tbaiSeries;

	/**
	 * Table of the page being built; `addLines` creates a new one for every page, and
	 * `hasMoreContent` and the copy footer read it afterwards.
	 */
	private TableBuilder lineTable;

	/**
	 * VAT breakdown built once by `computeTotals` and added to the last page of each copy.
	 */
	private TableBuilder totalsTable;

	/**
	 * Zero on the first printout; `advancePage` raises it by one each time a further copy starts.
	 */
	private int copyIndex;// indice de copia

	/**
	 * Position in `lines` of the next entry to draw; reset to 0 when a new copy starts.
	 */
	private int lineIndex;// indice de las lines

	/**
	 * Position in `textLines`; updated from the return value of `ReportJob.printRows`.
	 */
	private int textIndex;// indice de lines de texto opcional

	/**
	 * Page number within the current copy; `countPages` leaves it at 0 so the first `advancePage`
	 * makes it 1.
	 */
	private int pageNumber;

	private int pageCount;

	/**
	 * Stays `null` unless the constructor enables it; while `null`, `lineRow` skips it and the sum
	 * rows carry a `null` units value.
	 */
	private BigDecimal unitsTotal;

	/**
	 * Running sum of line amounts; footer rows added while loading show the sum so far, and the
	 * header row added afterwards shows the final sum.
	 */
	private BigDecimal amountTotal = Amounts.ZERO;// importe total

	/**
	 * Sum of every base plus the VAT of rates 1 to 5; it is printed in the totals and encoded in
	 * the stamp's QR text.
	 */
	private BigDecimal grandTotal;// total con iva

	/**
	 * Indexed by the line's `TIPOIVA` code 0 to 5; lines without a rate also go to slot 0, which
	 * gets no VAT.
	 */
	private BigDecimal[] baseByRate = new BigDecimal[6];// base imponible por tipo de iva

	final InvoiceTicketReport context;

	/**
	 * The order matters: `computeTotals` needs `baseByRate` filled by `loadLines`, `addHeader`
	 * needs the final totals, and `countPages` needs the finished `lines` and `textLines`.
	 */
	InvoiceReport(InvoiceTicketReport report, Rectangle rectangle) {
		super(rectangle);
		context = report;
		VatConfig vatConfig = report.db.getIvaParams();
		this.tbai = vatConfig.isTicketBai();
		this.tbaiSeries = vatConfig.getQrCode();
		// el total de unidades solo se acumula si hay columna de unidades y se pide en la configuracion
		if (report.layout.linesTable.hasField("UNIDADES")
				&& report.row.getBoolean("F.XTOTUNIDADES")) {
			// Starting from zero turns on the units sum in `lineRow`.
			unitsTotal = Amounts.ZERO;
		}
		// All six slots start at zero so that `add` and `signum` work for every rate.
		Arrays.fill(baseByRate, Amounts.ZERO);
		loadLines();
		computeTotals();
		addHeader();
		countPages();
	}
	
	/**
	 * A set `TITULO` marks this as a sum row for `fillLines`; the units and amount are the totals
	 * at the moment of the call.
	 */
	private DataRow headerRow(String title) {
		DataRow row = context.rowFactory.createRow();
		row.set("TITULO", title + ":");
		row.set("UNIDADES", unitsTotal);
		row.set("IMPORTE", amountTotal);
		return row;
	}

	/**
	 * Hands the page-header sum row to `ReportJob.addRows` together with `lines` and `textLines`.
	 */
	private void addHeader() {
		XArray aux = new XArray();
		aux.add(headerRow(context.layout.pageHeaderTitle));
		ReportJob.addRows(context.layout.linesTable, lines, aux, textLines, 95);
	}

	/**
	 * Pads the current page with `null` rows so the footer sum row is its last entry. With a line
	 * count of 20, 18 entries give `i` = 18, one `null` is added, and the footer becomes entry 20.
	 * When `i` is 0 no padding is added.
	 */
	private void addFooter() {
		int i = lines.size() % context.layout.linesTable.getLineCount();
		final int max = context.layout.linesTable.getLineCount() - 2;
		if (i > 0)
			while (i++ <= max)
				lines.add(null);
		lines.add(headerRow(context.layout.pageFooterTitle));
	}

	/**
	 * Under TicketBAI the last source lines are wrapped to a narrower width beside the stamp,
	 * working backwards until they fill at least `max` rows. The earlier lines keep the full
	 * width. Without TicketBAI the whole text is formatted at full width.
	 */
	private void addText(String text) {
		if (tbai && context.row.getBoolean("S.TBAI")) {
			ArrayList split = new ArrayList();
			splitLines(split, text);
			LinkedList wrap = new LinkedList();
			// `max` is the stamp height less 9, divided by the font height and rounded up: a
			// height of 49 with a 12-point font gives 40 / 12 = 3, remainder 4, so 4 rows.
			int max = (PrintConfig.tbaiBoxHeight - 9) / context.layout.textFont.getHeight() + ((PrintConfig.tbaiBoxHeight - 9) % context.layout.textFont.getHeight() != 0 ? 1 : 0); 
			int windex = split.size() - 1;
			// las ultimas lineas de texto se ajustan al ancho que deja libre el sello tbai
			int w = ReportJob.getFormatCount(context.layout.linesTable) - 106 + 9;
			while (wrap.size() < max && windex >= 0) {
				// A fresh iterator at the head of `wrap` inserts the parts of an earlier source
				// line before the parts already there, so text order is kept; the last source line
				// taken can push `wrap` past `max`.
				ListIterator iterator = wrap.listIterator();
				for (String part : (LinkedList<String>) context.layout.textFont.wrap(w, (String) split.get(windex--)))
					iterator.add(part);
			}
			// Source lines `0..windex` were not used for the narrow area and are formatted at full
			// width.
			for (int i = 0; i <= windex; i++)
				textLines.addAll(ReportJob.getFormats(context.layout.linesTable, (String) split.get(i)));
			// reservar espacio para el sello tbai
			textLines.addAll(wrap);
			// When the text is shorter than the stamp, blank rows fill the list up to `max`.
			while (textLines.size() < max)
				textLines.add(null);
		} else
			textLines.addAll(ReportJob.getFormats(context.layout.linesTable, text));
	}

	/**
	 * A `null` or empty text adds nothing; `StringTokenizer` returns no empty tokens, so
	 * consecutive newlines produce no blank lines.
	 */
	private void splitLines(ArrayList lines, String text) {
		if (text != null && !text.isEmpty()) {
			StringTokenizer split = new StringTokenizer(text, "\n");
			while (split.hasMoreTokens()) {
				String token = split.nextToken();
				lines.add(token);
			}
		}
	}

	/**
	 * Converts the current query row into an item row and, as a side effect, adds to `unitsTotal`,
	 * `amountTotal` and the rate's base.
	 */
	private DataRow lineRow(SQLQuery query) {
		DataRow row = context.rowFactory.createRow();
		Object article = query.get("ARTICULO");
		Integer vat = query.getInteger("TIPOIVA");
		// Lines without an article use their own name; lines with an article use the article's
		// name.
		String name = query.getString(article == null ? "NOMBRE" : "A.NOMBRE");
		row.set("ARTICULO", article);
		row.set("NOMBRE", name);
		row.set("SUREFERENCIA", query.get("R.REFERENCIA"));
		Integer boxes = query.getInteger("CAJAS");
		BigDecimal boxCapacity = query.getBigDecimal("A.UNICAJA");
		BigDecimal units = query.getBigDecimal("UNIDADES");
		BigDecimal price = query.getBigDecimal("PRECIO");
		row.set("CAJAS", BoxCalculator.computeBoxes(units, boxCapacity, boxes));
		row.set("UNIDADES", units);
		row.set("MEDIDA", query.get("A.MEDIDA"));
		row.set("PRECIO", price);
		if (unitsTotal != null)
			unitsTotal = unitsTotal.add(units);
		// Amount is units times price rounded half-up to 2 decimals, for example 3 × 1.255 =
		// 3.765, which becomes 3.77; it is zero when there is no price.
		BigDecimal amount = price == null ? Amounts.ZERO : units.multiply(price).setScale(2, RoundingMode.HALF_UP);
		amountTotal = amountTotal.add(amount);
		row.set("IMPORTE", amount);
		// The percentage comes from the invoice row's `H.IVAPOR<n>` column for the line's rate.
		if (vat != null)
			row.set("IVAPOR", context.row.get("H.IVAPOR" + vat));
		// base imponible por tipo de iva
		int rate = vat == null ? 0 : vat;
		baseByRate[rate] = baseByRate[rate].add(amount);
		return row;
	}

	/**
	 * `i` counts the entries on the current page; `*=` is the outer-join syntax, so lines with no
	 * matching article or client reference still appear.
	 */
	private void loadLines() {
		// reservar dos filas por pagina para las filas de suma
		int i = 0, max = context.layout.linesTable.getLineCount() - 2;
		SQLQuery query = context.createQuery("SELECT ARTICULO,NOMBRE,UNIDADES,CAJAS,PRECIO,TIPOIVA,A.MEDIDA,A.NOMBRE,A.UNICAJA,R.REFERENCIA " + "FROM TICKETSLIN,ARTICULOS A,CLIREFART R " + "WHERE ARTICULO*=A.CODIGO AND CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO " + "ORDER BY TICKET,LINEA INDEX TICKET=?");
		// Try-with-resources closes the query even if reading fails.
		try (query) {
			query.set(1, context.row.get("CODIGO"));
			for (query.run(); query.hasNext(); query.next()) {
				DataRow row = lineRow(query);
				// partir los nombres largos en varias lineas
				LinkedList parts = context.layout.linesTable.splitLines("NOMBRE", row.getString("NOMBRE"));
				// A trailing `null` adds a blank row after a multi-line name.
				if (parts.size() > 1)
					parts.add(null);
				// A full page is closed before an item row, so an item never starts in the two
				// reserved rows.
				if (i >= max) {
					addFooter();
					i = 0;
				}
				row.set("NOMBRE", parts.removeFirst());
				lines.add(row);
				i++;
				// las lineas en blanco al principio de pagina se descartan
				while (!parts.isEmpty()) {
					if (i < max) {
						String part = (String) parts.removeFirst();
						if (i > 0 || (part != null && part.length() > 0)) {
							lines.add(part);
							i++;
						}
					} else {
						addFooter();
						i = 0;
					}
				}
			}
		}
		// The footer text is added after all item lines, so it prints after them.
		addText(context.layout.footerText);
	}

	private void countPages() {
		pageCount = ReportJob.countRowPages(context.layout.linesTable, lines, textLines, 95);
		pageNumber = 0;
	}

	private boolean isFinished() {
		return !hasMoreContent() && !hasMoreCopies();
	}

	private boolean hasMoreContent() {
		return lineIndex < lines.size() || textIndex < textLines.size() || !ReportJob.hasSpace(lineTable, 95);
	}

	/**
	 * With `C.NCOPIASF` = 1 the invoice prints twice: first with `copyIndex` 0, then again once it
	 * becomes 1.
	 */
	private boolean hasMoreCopies() {
		return copyIndex < context.row.getInt("C.NCOPIASF");
	}

	/**
	 * Called once per page before anything is drawn. It either moves to the next page or starts
	 * the next copy at page 1. It records in `copyStartPage` the index of the first page of the
	 * copies, only while that field still holds `Integer.MAX_VALUE`.
	 */
	private void advancePage(int i) {
		if (hasMoreContent())
			pageNumber++;
		else if (hasMoreCopies()) {
			textIndex = 0;
			lineIndex = 0;
			pageNumber = 1;
			copyIndex++;
		} else
			throw new AssertionError();
		if (copyIndex > 0 && context.copyStartPage == Integer.MAX_VALUE)
			context.copyStartPage = i;
	}

	/**
	 * Adds the recipient's address, one line per non-null field. Postal code and town share one
	 * line, separated by two spaces, which is printed only if either value is present. A second,
	 * right- and bottom-aligned cell shows the client code.
	 */
	private void addClientBlock(ReportPage page) {
		final String endOfLine = null;
		TextCell receiver = context.layout.addressCell.createCell();
		{
			final String _sCXNOMBREF = null;
			String aux;
			if ((aux = context.row.getString("CX.NOMBREF")) != _sCXNOMBREF)
				receiver.addLine((Object) aux);
			final String _AUX_sCXNOMBREC = null;
			String aux2;
			if ((aux2 = context.row.getString("CX.NOMBREC")) != _AUX_sCXNOMBREC)
				receiver.addLine((Object) aux2);
			final String _AUX_sCXDOMICILIO2 = null;
			String aux3;
			if ((aux3 = context.row.getString("CX.DOMICILIO")) != _AUX_sCXDOMICILIO2)
				receiver.addLine((Object) aux3);
			final String _AUX_sCXDOMICILIO22 = null;
			String aux4;
			if ((aux4 = context.row.getString("CX.DOMICILIO2")) != _AUX_sCXDOMICILIO22)
				receiver.addLine((Object) aux4);
		}
		{
			final String _AUX_sCXPOBLACION2 = null;
			StringBuilder provinceLine = new StringBuilder();
			{
				String aux;
				// línea código postal + población
				if ((aux = context.row.getString("CX.CPOSTAL")) != _AUX_sCXPOBLACION2)
					provinceLine.append(aux + "  ");
			}
			{
				String aux;
				if ((aux = context.row.getString("CX.POBLACION")) != _AUX_sCXPOBLACION2)
					provinceLine.append(aux);
			}
			if (provinceLine.length() > 0)
				receiver.addLine((Object) provinceLine.toString());
			String aux;
			if ((aux = context.row.getString("CX.PROVINCIA")) != endOfLine)
				receiver.addLine((Object) aux);
			final String _sCXPAIS = null;
			String aux2;
			if ((aux2 = context.row.getString("CX.PAIS")) != _sCXPAIS)
				receiver.addLine((Object) aux2);
		}
		TextCell client = context.layout.addressCell.createCell();
		client.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
		client.addLine((Object) ("Cód: " + context.row.get("CLIENTE")));
		page.add(receiver);
		page.add(client);
	}

	/**
	 * The invoice number prints as year, series and number, and the page field as "n / pageCount".
	 */
	private void addInvoiceBlock(ReportPage page) {
		TableBuilder receipt = context.layout.invoiceTable.createTable();
		receipt.setValue("FACTURA", (Object) (context.row.get("ANYO") + " - " + context.row.get("P.IVASFAC") + " . " + context.row.get("NUMERO")));
		receipt.setValue("FECHA", context.row.getDate("FECHA"));
		receipt.setValue("PAGINA", (Object) (pageNumber + "  /  " + pageCount));
		receipt.setIfPresent("PROVEEDOR", context.row.get("C.PROVEEDOR"));
		receipt.setIfPresent("DNICIF", context.row.get("CX.DNICIF"));
		page.add(receipt);
	}

	/**
	 * Ends the sum row's line, then calls `underline` for each of the listed columns that the
	 * table has.
	 */
	private void clearLineFields(TableBuilder table) {
		table.newLine();
		final String[] fields = new String[] { "SUREFERENCIA", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "IMPORTE" };
		for (String field : fields)
			if (table.hasColumn(field))
				table.underline(field, field);
	}

	/**
	 * Stamp handling must follow `fillLines`, because `printRows` continues from the `lineIndex`
	 * that `fillLines` leaves.
	 */
	private void addLines(ReportPage page) {
		lineTable = context.layout.linesTable.createTable();
		page.add(lineTable);
		fillLines(page);
		addTbaiStamp(page);
	}

	private void fillLines(ReportPage page) {
		final String _sNOMBRE = "NOMBRE";
		Rectangle b = lineTable.getColumnBounds(_sNOMBRE);
		final String _sTITULO = "TITULO";
		// Sum-row titles go in a right-aligned column laid over the name column.
		lineTable.addColumn(_sTITULO, b.x, b.width, Alignment.RIGHT);
		// renderizar las filas mientras quede sitio en la pagina
		while (lineIndex < lines.size() && lineTable.remainingLines() > 0) {
			Object obj = lines.get(lineIndex++);
			// texto de continuacion del nombre, fila de suma o linea de articulo
			DataRow row = obj instanceof DataRow ? (DataRow) obj : null;
			// Plain strings are name continuations; a `null` entry, which is padding or a
			// separator, prints an empty row.
			if (row == null) {
				lineTable.setValue(_sNOMBRE, (Object) (String) obj);
				lineTable.newLine();
			} else if (!row.isNull(_sTITULO)) {
				lineTable.setValue(_sTITULO, row.getValue(_sTITULO));
				lineTable.setIfPresent("CAJAS", row.getValue("CAJAS"));
				lineTable.setIfPresent("UNIDADES", row.getValue("UNIDADES"));
				lineTable.setValue("IMPORTE", row.getValue("IMPORTE"));
				clearLineFields(lineTable);
			} else {
				lineTable.setIfPresent("ARTICULO", row.getValue("ARTICULO"));
				lineTable.setValue("NOMBRE", row.getValue("NOMBRE"));
				lineTable.setIfPresent("SUREFERENCIA", row.getValue("SUREFERENCIA"));
				lineTable.setIfPresent("CAJAS", row.getValue("CAJAS"));
				// sin unidades no se imprimen unidades, precio ni importe
				BigDecimal units = row.getDecimal("UNIDADES");
				if (units.signum() != 0) {
					lineTable.setIfPresent("UNIDADES", units);
					lineTable.setIfPresent("MEDIDA", row.getValue("MEDIDA"));
					BigDecimal price = row.getDecimal("PRECIO");
					// sin precio no se imprimen precio ni importe
					if (price != null && price.signum() != 0) {
						lineTable.setIfPresent("PRECIO", price);
						lineTable.setIfPresent("IMPORTE", row.getValue("IMPORTE"));
						lineTable.setIfPresent("IVAPOR", row.getValue("IVAPOR"));
					}
				}
				lineTable.newLine();
			}
		}
	}

	private void addTbaiStamp(ReportPage page) {
		// The stamp is placed only after the last text row has printed. It is drawn at the right
		// edge of the VAT table area, just above it.
		textIndex = ReportJob.printRows(lineTable, lines, lineIndex, textLines, textIndex);
		if (tbai && textIndex >= textLines.size() && context.row.getBoolean("S.TBAI")) {
			String tbaiId = context.row.getString("B.TBAI");
			if (tbaiId == null) {
				// sin identificador tbai se imprime como borrador
				tbaiId = "BORRADOR";
				// Without a TicketBAI id the page is marked as a draft.
				ReportJob.printDraft(lineTable);
			}
			String invoiceDocument = context.row.get("ANYO") + "-" + context.row.get("P.IVASFAC") + ".";
			Integer invoiceNumber = context.row.getInteger("NUMERO");
			Rectangle rect = context.layout.vatTable.getTableArea();
			String aux = QueryCursor2.buildQrText(tbaiSeries, tbaiId, invoiceDocument, invoiceNumber, grandTotal);
			// imprime el sello solo si las lineas no llegan hasta su posicion
			if (lineTable.getTableBounds().y + lineTable.getUsedHeight() < rect.y)
				page.add(new QrCodeBlock(rect.x + rect.width - 106 - 1, rect.y - PrintConfig.tbaiBoxHeight - 1, 106, PrintConfig.tbaiBoxHeight, tbaiId, aux));
		}
	}

	// los totales de impuestos se calculan una vez cargadas las lineas
	private void computeTotals() {
		// renderizar una fila por cada tipo de iva en uso
		totalsTable = context.layout.vatTable.createTable();
		// Rates with a zero base are skipped. Rate 0 adds only its base; the others also add VAT,
		// for example a base of 100.00 at 21 gives 21.00, so 121.00 is added.
		grandTotal = Amounts.ZERO;
		for (int rate = 0; rate <= 5; rate++)
			if (baseByRate[rate].signum() != 0) {
				grandTotal = grandTotal.add(baseByRate[rate]);
				totalsTable.setValue("BASE", baseByRate[rate]);
				if (rate > 0) {
					BigDecimal ratio = context.row.getBigDecimal("H.IVAPOR" + rate);
					BigDecimal vat = baseByRate[rate].multiply(ratio).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
					grandTotal = grandTotal.add(vat);
					totalsTable.setValue("IVAPOR", ratio);
					totalsTable.setValue("IVAIMP", vat);
				}
				totalsTable.newLine();
			}
	}

	/**
	 * Adds the totals frame, the VAT table and the grand total followed by the currency symbol.
	 */
	private void addTotals(ReportPage page) {
		page.add(context.layout.totalsFrame);
		TextCell total = context.layout.totalCell.createCell();
		{
			// total seguido del simbolo de la moneda
			total.addLine((Object) (context.layout.amountFormat.format(grandTotal) + "  " + context.row.get("CM.SIMBOLO")));
		}
		page.add(totalsTable);
		page.add(total);
	}

	@Override
	public ReportPage getPage(int i) {
		// `null` tells the caller there are no more pages.
		if (isFinished())
			return null;
		ReportPage pg = context.layout.newPage();
		advancePage(i);
		addClientBlock(pg);
		addInvoiceBlock(pg);
		addLines(pg);
		// Checked after `addLines`, so this is true only on the final page of a copy.
		if (!hasMoreContent()) {
			// solo en la ultima pagina
			addTotals(pg);
		}
		// The footer is printed through `printFooter` only on pages of the extra copies, when `i`
		// is at least `copyIndex`.
		if (copyIndex > 0 && i >= copyIndex)
			ReportJob.printFooter(lineTable, 95, context.layout.fillStyle);
		return pg;
	}
}
