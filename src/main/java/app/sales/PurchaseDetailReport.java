/*
 * Prints a list of purchase delivery notes grouped by supplier, optionally with their item lines
 * and a payment and observations block, followed by supplier and grand totals. The constructor
 * reads the option flags, builds one column layout and the filter description, and takes the
 * result query from the owner. Each getPage copies the layout, prints filters and headers, and
 * consumes query rows until space runs out. Running totals, the current supplier and unfinished
 * observation lines live in fields, so the next page resumes where the last one stopped. Rows
 * whose PROVEEDOR is null are printed as item lines.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.ObjectUtil;

/**
 * Objeto impresor para los listados de albaranes en detalle.
 */

class PurchaseDetailReport extends ReportSection2
{
	private boolean showDetail; //DETALLAR
	private boolean breakdown; //DESGLOSAR
	private boolean showUnits; //TOTALUDS
	private boolean paginate; //PAGINA

	private SQLQuery data;

	/**
	 * Cabecera de la tabla para paginación.
	 */

	private TableBuilder headerLayout;

	/**
	 * Column groups printed as headers on every page; lineColumns stays null unless lines are
	 * broken down.
	 */
	private ArrayList headerColumns, lineColumns;
	/**
	 * Supplier of the last printed note; a change of value triggers the previous supplier's total.
	 */
	private Integer currentSupplier;
	private FilterList filters = new FilterList();
	/**
	 * Wrapped observation lines not yet printed; getPage prints these before reading any further
	 * row, so notes split across pages are finished first.
	 */
	private LinkedList pendingNotes = new LinkedList();
	private DecimalFormatter priceFormat = new DecimalFormatter(4, 2);
	private DecimalFormatter portesFormat = new DecimalFormatter(8, 2);
	/**
	 * Supplier sums reset after each supplier total; grand sums become null once the grand total
	 * is printed.
	 */
	private BigDecimal supplierUnits = Amounts.ZERO, grandUnits = Amounts.ZERO;
	private BigDecimal supplierTotal = Amounts.ZERO, grandTotal = Amounts.ZERO;

	final DeliveryNoteListReport owner;

	PurchaseDetailReport(DeliveryNoteListReport owner, Rectangle area, Connection connection, DataRow info)
	{
		super(area);
		this.owner = owner;

		showDetail = info.getBoolean("DETALLAR");
		breakdown = info.getBoolean("DESGLOSAR");
		showUnits = info.getBoolean("TOTALUDS");
		paginate = info.getBoolean("PAGINA");

		buildColumns(info);
		buildFilters(info);

		data = owner.runQuery(connection, info);
	}

	private void buildColumns(DataRow info)
	{
		TableBuilder t = headerLayout = new TableBuilder(getArea(), FontStyle.BODY);
		// Local flag: note headers are bold whenever either the payment block or item lines are
		// shown, so notes stand out among their sub-rows.
		boolean breakdown = showDetail || this.breakdown;
		FontStyle textBoldStyle = breakdown? FontStyle.BOLD: FontStyle.REGULAR;
		FontStyle numberBoldStyle = breakdown? FontStyle.BOLD_TEXT: FontStyle.TEXT;
		DecimalFormatter totalFormat = new DecimalFormatter(10, 2);

		t.addColumn("PROVEEDOR", textBoldStyle, "", new IntColumnFormat(owner.context.getGeneralIntValue())); t.addGap();
		t.addColumn("P.NOMBRE", textBoldStyle, "Proveedor", -2); t.addGap();
		t.addColumn("FECHA", textBoldStyle, "Fecha", new DateFormatter()); t.addGap();
		t.addColumn("NUMERO", numberBoldStyle, "Número", new TextFormat(15)); t.addGap();
		t.addColumn("SITUACION", textBoldStyle, "Situación", "PendienteXX"); t.addGap();
		t.addColumn("TOTALBARAN", textBoldStyle, "Total bruto", totalFormat);
		headerColumns = t.getColumns(); t.endGroup();

		Rectangle providerName = t.getColumnBounds("P.NOMBRE");
		// Default left edge for the note titles is a quarter of the way into the supplier name
		// column; with item lines it moves to the end of the article column.
		int pos = providerName.x+providerName.width/4;

		if (this.breakdown)
		{
			boolean artTrace = info.getBoolean("ARTSERIE") && info.getBoolean("CADUCIDAD");
			FontStyle valueStyle = artTrace? FontStyle.NARROW_DETAIL: FontStyle.DETAIL;
			FontStyle descStyle = artTrace? FontStyle.NARROW_DETAIL_TEXT: FontStyle.DETAIL_TEXT;

			// Item columns start under the supplier name column.
			t.addGap(t.getColumnBounds("P.NOMBRE").x);

			t.addColumn("ARTICULO", valueStyle, "Artículo", new TextFormat(15)); t.addGap();
			t.addColumn("A.NOMBRE", descStyle, "Descripción", -1); t.addGap();

			if (info.getBoolean("ARTSERIE"))
			{
				t.addColumn("ARTSERIE", valueStyle, "Serie", new TextFormat(15)); t.addGap();
				if (info.getBoolean("CADUCIDAD"))
				{
					t.addColumn("CADUCIDAD", descStyle, "Caducidad", new DateFormatter()); t.addGap();
				}
			}

			t.addColumn("CAJAS", descStyle, "Cajas", new IntColumnFormat(5)); t.addGap();
			t.addColumn("UNIDADES", descStyle, "Unidades", ArticleCodeField.quantityFormat(7, owner.context)); t.addGap();
			t.addColumn("PRECIO", descStyle, "Precio", new DecimalFormatter(6)); t.addGap();
			t.addColumn("DESCUENTO", descStyle, "% dto.", priceFormat); t.addGap();
			t.addColumn("IMPORTE", "Importe", totalFormat);
			lineColumns = t.getColumns(); t.endGroup();

			Rectangle article = t.getColumnBounds("ARTICULO");
			pos = article.x+article.width;
		}

		t.addColumn("TOTAL", FontStyle.TOTAL, -1, Alignment.RIGHT); t.addGap();

		if (showUnits)
		{
			t.addColumn("TOTALUDS", textBoldStyle, totalFormat); t.addGap();
			t.setSpan(0, t.getColumnBounds(this.breakdown? "PRECIO": "SITUACION").x);
		}
		else
		{
			t.setSpan(0, t.getColumnBounds("TOTALBARAN").x);
		}

		if (showDetail)
		{
			t.addColumn("TITULO1", pos, Alignment.RIGHT); t.addGap();
			t.addColumn("VALOR1", -1); t.addGap();
			t.addColumn("TITULO2", new TextFormat("Tipo de portesXX"), Alignment.RIGHT); t.addGap();
			t.addColumn("VALOR2", -1); t.endGroup();
		}

		// Observations are indented to pos and stop short of a gap as wide as the note total
		// column.
		t.addGap(pos); t.addGap();
		t.addColumn("OBSERV", FontStyle.DETAIL); t.addGap();
		t.addGap(t.getColumnBounds("TOTALBARAN").width); t.endGroup();
		t.addColumn("TEXTO", FontStyle.TEXT); t.endGroup();
	}

	private void buildFilters(DataRow info)
	{
		FilterList filters = this.filters;

		filters.addRange("Fecha", info.getValue("FECHAINI"), info.getValue("FECHAFIN"));
		filters.addCode("Proveedor", info.getValue("PROVEEDOR"), info.getValue("PROVEEDOR_NOM"));
		filters.addCode("Proyecto", info.getValue("PROYECTO"), info.getValue("PROYECTO_NOM"));

		Object status;

		// A null PENDIENTES adds no status filter; true lists pending notes, false invoiced ones.
		if ((status = info.getValue("PENDIENTES")) != null)
			filters.addText("Situación",

				((Boolean)status).booleanValue()?
				"pendientes": "facturados");

		filters.addFilter(owner.filter, "proveedor");
		filters.close();
	}

	/**
	 * Escribe la parte reimpresa en cada página, es decir, todo lo anterior al
	 * detalle.
	 */

	private void writeHeader(TableBuilder table)
	{
		// Filtros:

		while (!filters.isEmpty())
		{
			// Filter text is printed one line at a time until the list reports empty.
			table.setValue("TEXTO", filters.nextLine());
			table.newLine();
		}

		// Tabla de la cabecera:

		table.printHeaders(headerColumns);

		if (lineColumns != null)
			table.printHeaders(lineColumns);
	}

	/**
	 * Escribe el pie desplegado del albarán.
	 */

	private void writeNotes(TableBuilder table)
	{
		table.setValue("TITULO1", "Forma de pago:");
		table.setValue("VALOR1", data.get("FORMAPAGO"));
		table.newLine("VALOR1", "VALOR1");

		table.setValue("TITULO1", "Descuentos:");
		table.setValue("VALOR1", priceFormat.format(data.get("DTOCOM"))+" %, "+
			priceFormat.format(data.get("DTOESP"))+" %, "+
			priceFormat.format(data.get("DTOPPAG"))+" %");
		table.newLine("VALOR1", "VALOR1");

		table.setValue("TITULO2", "Tipo de portes:");
		table.setValue("VALOR2", data.get("TPORTES"));
		table.newLine("VALOR2", "VALOR2");

		table.setValue("TITULO2", "Portes:");
		table.setValue("VALOR2", portesFormat.format(data.get("PORTES")));
		table.newLine("VALOR2", "VALOR2");

		table.setValue("TITULO2", "Embalajes:");
		table.setValue("VALOR2", portesFormat.format(data.get("EMBALAJES")));
		table.newLine("VALOR2", "VALOR2");

		table.newLine();
		// On empty observations a blank line follows the block; otherwise the title is set when
		// space remains, and an empty string is queued so a blank line follows the last
		// observation line.
		pendingNotes = table.splitLines("OBSERV", data.getString("OBSERV"));

		if (pendingNotes.isEmpty())
			table.newLine();
		else
		{
			if (table.remainingLines() > 0) table.setValue("TITULO1", "Observaciones:");
			pendingNotes.add("");
		}
	}

	private void addAmounts()
	{
		BigDecimal amount = data.getBigDecimal("TOTALBARAN");
		supplierTotal = supplierTotal.add(amount);
		grandTotal = grandTotal.add(amount);
	}

	private void writeSupplierTotal(TableBuilder table)
	{
		// Blank line before the total, except when the payment block is shown without item lines.
		if (!showDetail || breakdown)
			table.newLine();

		table.setValue("TOTAL", "Total proveedor:");

		if (showUnits) table.setValue("TOTALUDS", supplierUnits);
		table.setValue("TOTALBARAN", supplierTotal);

		table.sumColumns(showUnits? "TOTALUDS": "TOTALBARAN",
			"TOTALBARAN");

		// Resets both sums so the next supplier starts from zero.
		supplierUnits = supplierTotal = Amounts.ZERO;
	}

	private void writeGrandTotal(TableBuilder table)
	{
		table.newLine();
		table.setValue("TOTAL", "Total general:");

		if (showUnits) table.setValue("TOTALUDS", grandUnits);
		table.setValue("TOTALBARAN", grandTotal);

		table.sumColumns(showUnits? "TOTALUDS": "TOTALBARAN",
			"TOTALBARAN");

		table.newLine();
		// Nulling marks the grand total as printed; getPage checks grandTotal before printing it
		// again.
		grandTotal = null;
		grandUnits = null;
	}

	@Override
	public ReportPage getPage(int pageNumber)
	{
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(headerLayout);

		writeHeader(table);
		page.add(table);

		// Lines left after the headers; if none are used by the end, null is returned.
		int startSpace = table.remainingLines();
		// A note is only started if at least this many lines remain: five when the payment block
		// follows, two otherwise.
		int minSpace = showDetail? 5: 2;

		while ((!pendingNotes.isEmpty() || data.hasNext()) && table.remainingLines() > 0)
		{
			if (!pendingNotes.isEmpty())
			{
				// Observaciones pendientes de imprimir

				table.setValue("OBSERV", pendingNotes.removeFirst());
				table.newLine();
			}
			else if (data.get("PROVEEDOR") == null)
			{
				// Es una línea especial, y no es un albarán. Se muestra con el
				// formato de detalle sin agrupar:

				ReportJob.fillQueryParams(data, lineColumns, table);

				// Only item lines add units, to both the supplier and the grand sums.
				BigDecimal units = data.getBigDecimal("UNIDADES");
				supplierUnits = supplierUnits.add(units);
				grandUnits = grandUnits.add(units);

				pendingNotes = table.splitLines("OBSERV",
					data.getString("OBSERV"));

				data.next();
			}
			else
			{
				if (!ObjectUtil.equal(

					currentSupplier, data.get("PROVEEDOR")))
				{
					// Without pagination a supplier change first prints the previous total, which
					// needs two lines; otherwise the page ends and, since currentSupplier is
					// unchanged, the same row retries on the next page.
					if (!paginate && currentSupplier != null)
					{
						if (table.remainingLines() < 2) break;
						writeSupplierTotal(table);
						if (!breakdown) table.newLine();
					}

					currentSupplier = (Integer)data.get("PROVEEDOR");
				}

				// With pagination a note only starts on an untouched page, so each note and its
				// item lines get a page of their own.
				if (paginate && table.remainingLines() < startSpace ||
					table.remainingLines() < minSpace)
				{
					break;
				}

				// With item lines, notes are separated by a blank line except at the top of a
				// page.
				if (breakdown && table.remainingLines() < startSpace)
					table.newLine();

				ReportJob.fillQueryParams(data, headerColumns, table);

				if (showDetail)
				{
					writeNotes(table);
				}

				addAmounts();
				data.next();
			}
		}

		// Totals print once, after the last row, without pagination, and only with four lines
		// free; otherwise the next call prints them on a page of their own.
		if (!data.hasNext() && !paginate && currentSupplier != null &&
			grandTotal != null && table.remainingLines() >= 4)
		{
			writeSupplierTotal(table);
			writeGrandTotal(table);
		}

		// Null signals that this call printed nothing, so there are no more pages.
		return table.remainingLines() < startSpace? page: null;
	}
}
