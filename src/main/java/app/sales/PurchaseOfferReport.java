/*
 * Builds the pages of a purchase offer printout. The constructor calls a stored procedure for the
 * offer's header, copies its columns, and turns the line records into the list rows of records,
 * description strings and nulls, inserting subtotal rows near page ends and holding due-date
 * records back for the summary. getPage keeps rowIndex, footerIndex, pageNumber and printedCopies
 * between calls, so each call continues where the previous page stopped. At the end of a copy it
 * adds the footer block and tax totals, then restarts from the first row for the next copy.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import lib.util.Accumulator;
import lib.util.XArray;
import lib.util.XMap;

class PurchaseOfferReport extends ReportSection2
{
	/**
	 * Built once in the constructor and read again from index 0 for every copy; entries are
	 * DataRow records (lines, subtotals, bold labels, due dates), String description lines, or
	 * null for an empty line.
	 */
	private XArray rows = new XArray();
	private XArray footerLines = new XArray();
	/**
	 * True while the current copy's end block (footer, tax summary and totals) has not yet been
	 * added; it keeps hasPendingRows true after all rows and footer lines are printed.
	 */
	private boolean pendingHeader = true;
	/**
	 * Counts copies beyond the first: with NUMCOPIAS 1, the first printing runs with printedCopies
	 * 0, then hasMoreCopies (0 < 1) starts a second printing with printedCopies 1.
	 */
	private int copies;			// number of copies
	private int printedCopies;	// number of copies printed
	private int rowIndex;		// current row number
	private int footerIndex;	// current footer line number
	private int pageNumber;		// page number
	private int totalPages;		// total number of pages
	/**
	 * Records that have a due date; buildRows removes them from the line flow and addSummaryRows
	 * prints them before the summary lines.
	 */
	private ArrayList pendingRecords = new ArrayList();
	/**
	 * Shared report definition: holds the query, header fields, both sections, and the skipRows,
	 * firstSectionRows and splitLine values that getPage writes.
	 */
	final InvoiceReportDefinition context;

	PurchaseOfferReport(InvoiceReportDefinition report, Rectangle rectangle, XMap map) throws SQLException
	{
		context = report;
		super (rectangle);
		copies = map.getInteger ("NUMCOPIAS");
		if (report.context == null)
			report.context = new ManagementParams (report.getConnection());
		// Order matters: header values must be loaded before the sections are created, and
		// buildRows reads the sections' layouts and labels, so both must exist before it runs.
		loadHeaderValues (map);
		fillFromQuery();
		report.firstSection = new InvoiceSection (report, rectangle, true);
		report.secondSection = new InvoiceSection (report, rectangle, false);
		// The query is advanced once before buildRows, whose loop then calls next only after
		// handling each record.
		report.getQuery().next();
		buildRows();
		// Must follow buildRows, since the page count is taken over the finished rows and
		// footerLines.
		computePages();
		}

	private void loadHeaderValues (XMap map)
	{
		// The four values go as one array into the single parameter of the procedure call.
		XArray array = new XArray();
		array.add (map.getInteger ("PROVEEDOR"));
		array.add (map.getDate ("FECHA"));
		array.add (map.getString ("NUMERO"));
		array.add (map.getInteger ("FORMATO"));
		SQLQuery command = context.createQuery ("CALL INF_COMFACPRN (?)");
		command.set (1, array);
		command.run();
		// Stored on the definition so fillFromQuery, readRecord and buildRows all read the same
		// result.
		context.setQuery (command);
		}

	private void fillFromQuery()
	{
		SQLQuery rs = context.getQuery();
		// Header fields are copied by column name with 1-based indexes, from 1 to size.
		int k = context.headerFields.size();
		for (int i = 1; i <= k; i++)
			context.headerFields.set (i, rs.get (context.headerFields.getColumnName (i)));
		}

	// Turn the query result into a list suitable for "InvoiceLayout".
	// Each element of "rows" is either a DataRow, a description line
	// or null.
	private void buildRows() throws SQLException
	{
		SQLQuery command = context.getQuery();
		// subtotals starts from the definition's column map, and each entry is summed by
		// accumulateTotals; total sums IMPORTE.
		Map subtotals = context.buildColumnMap ();
		Accumulator total = new Accumulator (Amounts.ZERO);
		addLabeledRow (context.firstSection.rectifdLabel, context.headerFields.getString ("RECTIFD"));
		addLabeledRow (context.firstSection.rectifmLabel, context.headerFields.getString ("RECTIFM"));
		// A null spacer is added only when needsSeparator reports it is needed after the
		// rectification rows.
		if (ReportJob.needsSeparator (context.firstSection.detailLayout, context.secondSection.detailLayout, rows))
			rows.add (null);
		while (command.hasNext())
		{
			DataRow record = readRecord();
			LinkedList descriptionLines = null;
			// Records with a due date are kept apart and printed with the summary.
			if (!record.isNull ("VENCIMIENTO"))
			{
				pendingRecords.add (record);
				command.next();
				continue;
				}
			// Only records without TITULO have their name split into lines; a multi-line
			// description gets a trailing null as a spacer when the layout is not compact and
			// hasNext2 reports a further record.
			if (record.isNull ("TITULO"))
			{
				descriptionLines = context.firstSection.detailLayout.splitLines ("NOMBRE", record.getString ("NOMBRE"));
				if (!context.firstSection.compactText && (descriptionLines.size() > 1) && command.hasNext2())
					descriptionLines.add (null);
				}
			// When rowCount reports 2 or less, a subtotal is inserted before this record is
			// summed, so it covers only earlier records.
			if (rowCount() <= 2)
				addSubtotalRow (subtotals, total);
			accumulateTotals (record, subtotals, total);
			if (!record.isNull ("TITULO"))
				rows.add (record);
			else
			{
				boolean nonempty = false;
				if (!record.isNull ("UNIDADES"))
				{
					// A record with units carries the first description line itself, or "" when
					// the split gave no lines.
					record.set ("NOMBRE", (descriptionLines.isEmpty()) ? "" : descriptionLines.removeFirst());
					rows.add (record);
					nonempty = true;
					}
				while (!descriptionLines.isEmpty ())
				{
					// A subtotal is added here without consuming a line, and nonempty is reset so
					// blank lines just after the subtotal are dropped.
					if (rowCount() <= 2)
					{
						addSubtotalRow (subtotals, total);
						nonempty = false;
						continue;
						}
					String line = (String) descriptionLines.removeFirst ();
					// A null or empty line is skipped until something has been written since the
					// record or the last subtotal; after that, blanks are kept as spacing.
					if (nonempty || (line != null && line.length () > 0))
					{
						rows.add (line);
						nonempty = true;
						}
					}
				}
			command.next();
			}
		// Observations are added with force set, unlike the rectification values.
		addTextRow (context.headerFields.getString ("OBSERV"), true);
		// The footer must be loaded before addSummaryRows, because layoutRows places the summary
		// against footerLines.
		loadFooter ();
		addSummaryRows (subtotals);
		}

	// Load the current record.
	private DataRow readRecord ()
	{
		SQLQuery rs = context.getQuery();
		// Each line field is copied by name from the query's current row into a fresh line record.
		DataRow record = context.lineData.createRow();
		for (String name: context.lineFieldNames)
			record.set (name, rs.get (name));
		String text = record.getString ("NOMBRE");
		String discount = DiscountCalculator.formatDiscount (record, context.firstSection.discountFormat.decimalComma);
		// Possibly insert the line discount after the item name.
		if (context.firstSection.discountLabel != null)
		{
			// When the formatted discount does not fit its column, it is appended to the name on a
			// new line after discountLabel, and the column shows "...".
			if (discount != null && !context.firstSection.detailLayout.fits ("DESCUENTO", discount))
			{
				text += "\n" + context.firstSection.discountLabel + ":  " + discount;
				discount = "...";
				record.set ("NOMBRE", text);
				}
			}
		record.set ("DESCUENTO", discount);
		return record;
		}

	private void addLabeledRow (String label, String value)
	{
		// Rows are added only when showRectification is on and the value is non-empty: a bold
		// label followed by the value split into text lines.
		if (context.firstSection.showRectification)
			if (value != null && value.length () > 0)
			{
				DataRow record = context.lineData.createRow ();
				record.set ("NEGRITA", label + ":");
				rows.add (record);
				addTextRow (value, false);
				}
		}

	private void addTextRow (String value, boolean force)
	{
		ReportJob.addLines (context.firstSection.detailLayout, context.secondSection.detailLayout, "NOMBRE", rows, value, force);
		}

	private void loadFooter ()
	{
		// Fixed footer text comes first, then payment notes (FPOBSERV) only when showPaymentNotes
		// is set.
		footerLines.addAll (ReportJob.getFormats (context.firstSection.detailLayout, context.firstSection.footerText));
		if (context.firstSection.showPaymentNotes)
			footerLines.addAll (ReportJob.getFormats (context.firstSection.detailLayout, context.headerFields.getString ("FPOBSERV")));
		}

	private void accumulateTotals (DataRow record, Map subtotals, Accumulator total)
	{
		// Only non-null values are summed; an Integer value adds as int and any other is cast to
		// BigDecimal, so the map's starting value must have the same type, e.g. CAJAS 3 plus 2
		// gives 5.
		for (Map.Entry entry: (Set<Map.Entry>) subtotals.entrySet ())
		{
			Object value = record.getValue ((String) entry.getKey ());
			if (value != null)
			{
				if (value instanceof Integer)
					entry.setValue (((Integer) entry.getValue ()).intValue () + ((Integer) value).intValue ());
				else
					entry.setValue (((BigDecimal) entry.getValue ()).add ((BigDecimal) value));
				}
			}
		BigDecimal amount = record.getDecimal ("IMPORTE");
		if (amount != null)
			total.add (amount);
		}

	private int rowCount ()
	{
		return ReportJob.countPagesBetween (context.firstSection.detailLayout, context.secondSection.detailLayout, rows);
		}

	/**
	 * Sums are never reset, so each subtotal is a running total from the first line: after lines
	 * of 10 and 15, two subtotals show 10 and 25.
	 */
	private void addSubtotalRow (Map subtotals, Accumulator total)
	{
		// Pad the current page with empty rows.
		int count = rowCount ();
		// Appends count - 1 empty rows, e.g. one null when rowCount returns 2, and none for 1 or
		// less.
		for (int i = 1; i < count; i++)
			rows.add (null);
		// Create the line with the subtotal.
		DataRow record = context.lineData.createRow ();
		record.set ("TITULO", context.firstSection.subtotalLabel + ":");
		for (Map.Entry entry: (Set<Map.Entry>) subtotals.entrySet ())
			record.set ((String) entry.getKey (), entry.getValue ());
		record.set ("IMPORTE", total.getTotal());
		rows.add (record);
		}

	// Append the due-date records followed by an empty row.
	private void addPendingRecords (XArray list)
	{
		// With no due-date records, nothing is added, not even the spacer.
		if (pendingRecords.isEmpty ())
			return;
		for (DataRow record: (ArrayList<DataRow>) pendingRecords)
			list.add (record);
		list.add (null);
		}

	private void addSummaryRows (Map subtotals)
	{
		// Summary order is due-date records, gross with column sums, commercial, special and
		// early-payment discounts, shipping, packaging, then financing charges.
		final XArray list = new XArray();
		addPendingRecords (list);
		addSummarySection (list, context.firstSection.grossLabel, subtotals, context.headerFields.getDecimal ("BRUTO"));
		addPercentLine (list, context.firstSection.percentFormat, context.firstSection.commercialDiscountLabel, context.headerFields.getDecimal ("XDTOCOM"), context.headerFields.getDecimal ("DTOCOM"));
		addPercentLine (list, context.firstSection.percentFormat, context.firstSection.specialDiscountLabel, context.headerFields.getDecimal ("XDTOESP"), context.headerFields.getDecimal ("DTOESP"));
		addPercentLine (list, context.firstSection.percentFormat, context.firstSection.earlyPaymentDiscountLabel, context.headerFields.getDecimal ("XDTOPPAG"), context.headerFields.getDecimal ("DTOPPAG"));
		addSummaryLine (list, context.firstSection.shippingLabel, context.headerFields.getDecimal ("PORTES"));
		addSummaryLine (list, context.firstSection.packagingLabel, context.headerFields.getDecimal ("EMBALAJES"));
		addPercentLine (list, context.firstSection.percentFormat, context.firstSection.financeChargesLabel, context.headerFields.getDecimal ("PGASFIN"), context.headerFields.getDecimal ("GASTOSF"));
		ReportJob.layoutRows (context.firstSection.detailLayout, context.secondSection.detailLayout, rows, list, footerLines, 110);
		}

	private void addSummarySection (XArray list, String label, Map details, BigDecimal total)
	{
		// A line is skipped only when it has no column details and a zero amount; the gross line
		// therefore appears whenever subtotals has entries.
		if ((details == null || details.isEmpty ()) && total.signum () == 0)
			return;
		DataRow record = context.lineData.createRow ();
		list.add (record);
		record.set ("TITULO", label + ":");
		if (details != null)
			for (Map.Entry entry: (Set<Map.Entry>) details.entrySet ())
				record.set ((String) entry.getKey (), entry.getValue ());
		record.set ("IMPORTE", total);
		}

	private void addSummaryLine (XArray list, String label, BigDecimal value)
	{
		addSummarySection (list, label, null, value);
		}

	private void addPercentLine (XArray list, DecimalFormatter formatter, String label, BigDecimal percent, BigDecimal total)
	{
		// Shown when either the rate or the amount is non-zero; the title is the label, two
		// spaces, the formatted rate and " %".
		if (percent.signum () != 0 || total.signum () != 0)
		{
			String title = label + "  " + formatter.format (percent) + " %";
			addSummaryLine (list, title, total);
			}
		}

	private void computePages ()
	{
		// totalPages feeds the page "n / total" text; pageNumber starts at 0 so the first
		// advanceCopy makes it 1.
		totalPages = ReportJob.countRowPages (context.firstSection.detailLayout, context.secondSection.detailLayout, rows, footerLines, 110);
		pageNumber = 0;
		}

	/**
	 * Returns true when there is nothing left to print.
	 */
	private boolean hasMoreOutput()
	{
		return !context.getQuery().hasNext() && !hasPendingOutput();
		}

	// Determine whether there is more data in the current copy
	// or more copies to print.
	private boolean hasPendingOutput()
	{
		return hasPendingRows() || hasMoreCopies();
		}

	// Determine whether there is more data to print
	// in the current copy.
	private boolean hasPendingRows()
	{
		// pendingHeader keeps the copy open after all rows and footer lines are printed, until
		// addEndMarker adds the end block.
		return rowIndex < rows.size() || footerIndex < footerLines.size() || pendingHeader;
		}

	// Determine whether there are more copies to print.
	private boolean hasMoreCopies()
	{
		return printedCopies < copies;
		}

	/**
	 * Marks this position in skipRows and returns the configured blank page without advancing the
	 * copy.
	 */
	private ReportPage selectPrinterPage (int position)
	{
		context.skipRows.set (position);
		return context.firstSection.blankPage;
		}

	private void advanceCopy (int position)
	{
		// Within a copy only the page number grows; between copies the row and footer cursors
		// return to 0, the end block becomes pending again and printedCopies grows.
		if (hasPendingRows())
			// If the current copy still has data, start a new page
			// and not another copy.
			pageNumber++;
		else
		{
			// getPage returns null before this point when nothing is left, so reaching here with
			// no copies left throws.
			if (!hasMoreCopies())
				throw new AssertionError();
			// Otherwise, we create another copy of the document.
			pendingHeader = true;
			footerIndex = rowIndex = 0;
			pageNumber = 1;
			printedCopies++;
			}
		// Records the first position of the second printing, set only while splitLine still holds
		// Integer.MAX_VALUE.
		if (printedCopies > 0)
			if (context.splitLine == Integer.MAX_VALUE)
				context.splitLine = position;
		}

	/**
	 * Each present name and address field is passed to TEXTO in turn; postal code and city share
	 * one line joined by two spaces, and the supplier code goes in a right and bottom aligned cell
	 * over the same bounds.
	 */
	private void addAddressHeader (ReportPage page)
	{
		TableBuilder builder = context.firstSection.addressLayout.createTable ();
		String text;
		if ((text = context.headerFields.getString ("NOMBREF")) != null)
			builder.setValue ("TEXTO", (Object) text);
		if ((text = context.headerFields.getString ("NOMBREC")) != null)
			builder.setValue ("TEXTO", (Object) text);
		if ((text = context.headerFields.getString ("DOMICILIO")) != null)
			builder.setValue ("TEXTO", (Object) text);
		if ((text = context.headerFields.getString ("DOMICILIO2")) != null)
			builder.setValue ("TEXTO", (Object) text);
		String postalCode = context.headerFields.getString ("CPOSTAL");
		String city = context.headerFields.getString ("POBLACION");
		if (postalCode != null || city != null)
		{
			StringBuilder sb = new StringBuilder ();
			if (postalCode != null)
				sb.append (postalCode + "  ");
			if (city != null)
				sb.append (city);
			builder.setValue ("TEXTO", (Object) sb.toString ());
			}
		if ((text = context.headerFields.getString ("PROVINCIA")) != null)
			builder.setValue ("TEXTO", (Object) text);
		if ((text = context.headerFields.getString ("PAIS")) != null)
			builder.setValue ("TEXTO", (Object) text);
		TextCell cell = new TextCell (builder.getBounds());
		cell.setAlignment (Alignment.RIGHT, VerticalAlignment.BOTTOM);
		cell.setText ((Object) ("C\u00f3d: " + context.headerFields.getValue ("PROVEEDOR") + " "));
		page.add (builder);
		page.add (cell);
		}

	/**
	 * Uses the first section's header layout on page 1 and the second's afterwards; the page text
	 * looks like "2  /  5".
	 */
	private void addInvoiceHeader (ReportPage page)
	{
		TableBuilder builder = currentSection().headerLayout.createTable ();
		builder.setValue ("FACTURA", context.headerFields.getValue ("NUMERO"));
		builder.setValue ("FECHA", context.headerFields.getDate ("FECHA"));
		builder.setValue ("PAGINA", (Object) (pageNumber + "  /  " + totalPages));
		builder.setIfPresent ("DNICIF", context.headerFields.getValue ("DNICIF"));
		page.add (builder);
		}

	// End a subtotal row and join the columns that have a value.
	protected void closeSubtotalRow (TableBuilder builder)
	{
		builder.newLine ();
		for (String name: new String[] { "ARTSERIE", "SUREFERENCIA", "CAJAS", "UNICAJA", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE" })
			if (builder.hasColumn (name))
				builder.underline (name, name);
		}

	/**
	 * Fills rows first, then footer lines into the remaining space, then the end block if this
	 * page finishes the copy.
	 */
	private void addDetailPage (ReportPage page, TableBuilder table)
	{
		fillDetailRows (table);
		advanceTable (table);
		addEndMarker (page, table);
		}

	private void fillDetailRows (TableBuilder table)
	{
		// Title and bold-label columns reuse the NOMBRE column's position and width.
		Rectangle rectangle = table.getColumnBounds ("NOMBRE");
		table.addColumn ("TITULO", rectangle.x, rectangle.width, Alignment.RIGHT);
		table.addColumn ("NEGRITA", FontStyle.BOLD, rectangle.x, rectangle.width);
		table.addColumn ("VENCIMIENTO", FontStyle.BOLD, -1, Alignment.RIGHT);
		table.addColumn ("XVENCIMIENTO", FontStyle.BOLD, context.firstSection.amountFormat);
		table.setTextArea (rectangle);
		// Stops at the end of rows or when the table is full; rowIndex is kept, so the next page
		// resumes at the first row not printed.
		for (; rowIndex < rows.size() && table.remainingLines() > 0; rowIndex++)
		{
			Object value = rows.get (rowIndex);
			final DataRow record = (value instanceof DataRow) ? (DataRow) value : null;
			if (record == null)
			{
				// Description line (null is an empty line)
				table.setValue ("NOMBRE", (Object) (String) value);
				table.newLine ();
				}
			else if (!record.isNull ("VENCIMIENTO"))
			{
				// Due date
				table.setValue ("VENCIMIENTO", record.getValue ("VENCIMIENTO"));
				table.setValue ("XVENCIMIENTO", record.getValue ("IMPORTE"));
				table.underline ("XVENCIMIENTO", "XVENCIMIENTO");
				}
			else if (!record.isNull ("TITULO"))
			{
				// Subtotal
				table.setValue ("TITULO", record.getValue ("TITULO"));
				table.setIfPresent ("CAJAS", record.getValue ("CAJAS"));
				table.setIfPresent ("UNICAJA", record.getValue ("UNICAJA"));
				table.setIfPresent ("UNIDADES", record.getValue ("UNIDADES"));
				table.setValue ("IMPORTE", record.getValue ("IMPORTE"));
				closeSubtotalRow (table);
				}
			else if (!record.isNull ("NEGRITA"))
			{
				// Label printed in bold
				table.setValue ("NEGRITA", record.getValue ("NEGRITA"));
				table.newLine ();
				}
			else
			{
				// Line.
				table.setIfPresent ("ARTICULO", record.getValue ("ARTICULO"));
				table.setValue ("NOMBRE", record.getValue ("NOMBRE"));
				table.setIfPresent ("ARTSERIE", record.getValue ("ARTSERIE"));
				table.setIfPresent ("CAJAS", record.getValue ("CAJAS"));
				table.setIfPresent ("UNICAJA", record.getValue ("UNICAJA"));
				BigDecimal bd;
				// A line with zero units shows only article, name, series and boxes; prices and
				// amounts also need a non-zero price.
				if ((bd = record.getDecimal ("UNIDADES")).signum () != 0)
				{
					table.setIfPresent ("UNIDADES", bd);
					table.setIfPresent ("MEDIDA", record.getValue ("MEDIDA"));
					if ((bd = record.getDecimal ("PRECIO")) != null && bd.signum () != 0)
					{
						table.setIfPresent ("PRECIO", bd);
						table.setIfPresent ("DESCUENTO", record.getValue ("DESCUENTO"));
						table.setIfPresent ("NETO", record.getValue ("NETO"));
						table.setIfPresent ("IMPORTE", record.getValue ("IMPORTE"));
						table.setIfPresent ("IVAPOR", record.getValue ("IVAPOR"));
						}
					}
				table.newLine ();
				}
			}
		}

	private void advanceTable (TableBuilder table)
	{
		// Prints footer lines from footerIndex into what space is left and keeps the returned
		// index for the next page.
		footerIndex = ReportJob.printRows (table, rows, rowIndex, footerLines, footerIndex);
		}

	/**
	 * The end block is added only once all rows and footer lines are printed, it is still pending,
	 * and hasSpace reports room for 110; otherwise it waits for a later page.
	 */
	private void addEndMarker (ReportPage page, TableBuilder table)
	{
		// If this is the last page of the copy:
		if (rowIndex < rows.size() || footerIndex < footerLines.size() || !pendingHeader || !ReportJob.hasSpace (table, 110))
			return;
		// Add the footer.
		page.add (context.firstSection.footerBlock);
		addTaxSummary (page);
		// Cleared before the nested addDetailPage call, so its own addEndMarker returns at once
		// instead of adding the block again.
		pendingHeader = false;
		addDetailPage (page, context.firstSection.footerTable);
		}

	/**
	 * Adds an exempt-base line when BASEEX is non-zero and one line per VAT band 1 to 5 whose base
	 * is non-zero, with surcharge columns only when that band's RECIMP is non-zero.
	 */
	private void addTaxSummary (ReportPage page)
	{
		TableBuilder table = context.firstSection.taxLayout.createTable();
		BigDecimal amount = context.headerFields.getDecimal ("BASEEX");
		if (amount.signum () != 0)
		{
			table.setValue ("BASE", amount);
			table.newLine ();
			}
		for (int i = 1; i <= 5; i++)
		{
			amount = context.headerFields.getDecimal ("IVABIM" + i);
			// If there isn't zero in "IVABIMx",
			// there can be VAT surcharge.
			if (amount.signum () != 0)
			{
				table.setValue ("BASE", amount);
				table.setValue ("IVAPOR", context.headerFields.getValue ("IVAPOR" + i));
				table.setValue ("IVAIMP", context.headerFields.getDecimal ("IVAIMP" + i));
				amount = context.headerFields.getDecimal ("RECIMP" + i);
				if (amount.signum () != 0)
				{
					table.setValue ("RECPOR", context.headerFields.getValue ("RECPOR" + i));
					table.setValue ("RECIMP", amount);
					}
				table.newLine ();
				}
			}
		page.add (table);

		// Write the totals.
		String currency = context.headerFields.getString ("MONEDA");
		BigDecimal withholding = context.headerFields.getDecimal ("RETIMP");
		BigDecimal supplies = context.headerFields.getDecimal ("SUPLIDOS");
		BigDecimal total = sumTaxableAmounts ();
		if (withholding.signum () != 0 || supplies.signum () != 0)
		{
			page.add (context.firstSection.withholdingBlock);
			if (withholding.signum () != 0)
			{
				addAmountField (page, context.firstSection.withholdingBaseLayout, "RETBASE");
				addAmountField (page, context.firstSection.withholdingRateLayout, "RETPOR");
				addAmountField (page, context.firstSection.withholdingAmountLayout, "RETIMP");
				}
			// Net is total minus withholding plus supplies: total 121.00, RETIMP 15.00 and
			// SUPLIDOS 10.00 give 116.00.
			BigDecimal net = total.subtract (withholding).add (supplies);
			String taxableText = context.firstSection.amountFormat.format (total) + " " + currency;
			String netText = context.firstSection.amountFormat.format (net) + " " + currency;
			page.add (new TextBlock (context.firstSection.grossTotalArea, " " + taxableText + " ", FontStyle.TOTAL));
			page.add (new TextBlock (context.firstSection.netTotalArea, " " + netText + " ", FontStyle.TOTAL));
			}
		else
		{
			// Without withholding or supplies, only the single grand total is shown, with two
			// spaces before the currency.
			String text = context.firstSection.amountFormat.format (total) + "  " + currency;
			page.add (context.firstSection.totalBlock);
			page.add (new TextBlock (context.firstSection.totalArea, " " + text + " ", FontStyle.GRAND_TOTAL));
			}
		}

	private void addAmountField (ReportPage page, PageLayout layout, String key)
	{
		TableBuilder table = layout.createTable();
		// The table is made one unit shorter than its layout before the value is set.
		table.setHeight (table.getHeight() - 1);
		table.setValue (key, context.headerFields.getDecimal (key));
		page.add (table);
		}

	/**
	 * Fills each listed field from the header; BigDecimal values are written with the percent
	 * format and other values as they are.
	 */
	private void fillFormFields (FormCanvas canvas, FieldListSpec spec)
	{
		FieldList list = spec.createList();
		canvas.add (list);
		for (Iterator iterator = list.fieldNames(); iterator.hasNext();)
		{
			String name = (String) iterator.next();
			Object value = context.headerFields.getValue (name);
			if (value != null)
			{
				if (value instanceof BigDecimal)
					list.set (name, (Object) context.firstSection.percentFormat.format (value));
				else
					list.set (name, value);
				}
			}
		}

	/**
	 * Adds BASEEX plus, for each band with a non-zero base, base, VAT and surcharge: BASEEX 0,
	 * IVABIM1 100, IVAIMP1 21 and RECIMP1 5.20 give 126.20.
	 */
	private BigDecimal sumTaxableAmounts()
	{
		BigDecimal total = context.headerFields.getDecimal ("BASEEX");
		for (int i = 1; i <= 5; i++)
		{
			BigDecimal amount = context.headerFields.getDecimal ("IVABIM" + i);
			if (amount.signum () != 0)
			{
				amount = amount.add (context.headerFields.getDecimal ("IVAIMP" + i));
				amount = amount.add (context.headerFields.getDecimal ("RECIMP" + i));
				total = total.add (amount);
				}
			}
		return total;
		}

	private InvoiceSection currentSection ()
	{
		// Page 1 of every copy uses the first section, which also carries the address header;
		// later pages use the second.
		return (pageNumber == 1) ? context.firstSection : context.secondSection;
		}

	/**
	 * Create each page of the report.
	 */
	@Override
	public ReportPage getPage(int page)
	{
		if (hasMoreOutput())
			return null;
		// Skip pages.
		if (!hasPendingRows())
			if (context.firstSection.blankPage != null)
				if ((page % 2) == 0)
					return selectPrinterPage (page);
		advanceCopy (page);
		InvoiceSection section = currentSection();
		TableBuilder table = section.detailLayout.createTable();
		ReportPage p = section.newPage();
		p.add (table);
		if (pageNumber == 1)
		{
			// Marks positions that hold a copy's first page.
			context.firstSectionRows.set (page);
			addAddressHeader (p);
			}
		addInvoiceHeader (p);
		addDetailPage (p, table);
		// The copy mark footer appears only on printings after the first, at positions not below
		// printedCopies.
		if (printedCopies > 0 && page >= printedCopies)
			ReportJob.printFooter (table, 110, section.copyMark);
		return p;
		}
	}
