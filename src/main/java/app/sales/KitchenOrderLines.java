/*
 * Builds the printed lines of a kitchen order ticket and hands them out page by page. The
 * constructor defines the row columns, runs the INF_COMANDAS procedure, keeps its TOTAL and
 * registers the query with the owning TicketReport. When getPage finds no queued rows and the
 * owner's query still has data, fillFromQuery queues the header, detail, total, seller, table and
 * footer rows, and the logo and letterhead are then written at the top of that page. Each getPage
 * call then moves queued rows into the page table until its lines run out, and a null entry prints
 * as a blank line.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.LinkedList;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Objeto impresor.
 */

class KitchenOrderLines extends ReportSection2
{
	/**
	 * Column names shared by every queued SQLRow; getPage walks them by index from 1 to the column
	 * count to copy values into the table.
	 */
	private SQLRowType rowType; //Formato de filas usadas
	/**
	 * Rows still waiting to be printed, in order; a null entry stands for an empty separator line.
	 */
	private LinkedList rows; //Filas pendientes de imprimir

	/**
	 * Read once from the procedure result, right after it runs, and printed by addTotalRow rather
	 * than summed from the detail lines.
	 */
	private BigDecimal total; //Total en el proc.INF_COMANDAS

	final TicketReport owner;

	KitchenOrderLines(TicketReport owner, Rectangle area, Connection connection, DataRow info)
	{
		super(area);
		rowType = new SQLRowType();
		rows = new LinkedList();
		this.owner = owner;

		addColumns();
		runQuery(connection, info);
	}

	private void runQuery(Connection connection, DataRow info)
	{
		SQLQuery query = new SQLQuery(connection, "CALL INF_COMANDAS (?,?,?,?)");

		int p = 1;
		// Binds the four location keys in the positional order of the procedure's placeholders.
		query.set(p++, info.getValue("ALMACEN"));
		query.set(p++, info.getValue("CAJA"));
		query.set(p++, info.getValue("ZONA"));
		query.set(p++, info.getValue("MESA"));
		query.run();

		total = query.getBigDecimal("TOTAL");
		owner.registerQuery(query);
	}

	private void addColumns()
	{
		rowType.add("NEGRITA");
		rowType.add("TEXTO");
		rowType.add("UNIDADES");
		rowType.add("CONCEPTO");
		rowType.add("PRECIO");
		rowType.add("TITULO");
		rowType.add("VALOR");
		rowType.add("TOTAL");
	}

	private void writeLetterhead(ReportPage page, TableBuilder table, int pageNumber)
	{
		if (owner.logo != null)
		{
			// Places the logo at the current line's vertical position, then advances line by line
			// until the text cursor is below the image, plus one spare line.
			int pos = table.getColumnBounds("TEXTO").y;
			ImageBox logo = new ImageBox(owner.logo);
			logo.getBounds().y = pos;
			page.add(logo);
			pos += logo.getBounds().height;
			while (table.getColumnBounds("TEXTO").y < pos) table.newLine();
			table.newLine();
		}

		String letterhead = owner.ticketData.getString("M.MEMBRETN");
		String announcement = owner.ticketData.getString("M.MEMBRETR");

		if (letterhead != null)
		{
			LinkedList lines = table.splitLines("MEMBRETE", letterhead);
			while (!lines.isEmpty()) table.setValue("MEMBRETE", lines.removeFirst());
			table.newLine();
		}

		if (announcement != null)
		{
			LinkedList lines = table.splitLines("TEXTO", announcement);
			while (!lines.isEmpty()) table.setValue("TEXTO", lines.removeFirst());
			table.newLine();
		}

		// The extra separator line is only added when some letterhead or announcement text was
		// printed.
		if (letterhead != null || announcement != null)
			table.newLine();
	}

	/**
	 * Queues the configured note and a line with the current date and time; the query argument is
	 * not read.
	 */
	protected void addHeaderRows(SQLQuery query)
	{
		/*** Nota ***/

		SQLRow row = new SQLRow(rowType);
		row.set("TEXTO", owner.ticketData.getString("NOTA"));
		rows.add(row);

		/*** Fecha y hora ***/

		long nowMillis = System.currentTimeMillis();
		// Date and time both come from the single nowMillis value, so the two parts agree, and are
		// separated by three spaces.
		StringBuilder dateTime = new StringBuilder();
		dateTime.append(owner.dateFormat.format(new XDate(nowMillis)));
		dateTime.append("   ");
		dateTime.append(owner.timeFormat.format(new XTime(nowMillis)));

		row = new SQLRow(rowType);
		row.set("TEXTO", dateTime.toString());
		rows.add(row);
	}

	private BigDecimal computeNetPrice(SQLQuery query)
	{
		// Net unit price after the line's discount rate is applied through AmountMath.
		return AmountMath.applyDiscountRate(query.getBigDecimal("PRECIO"), query.getBigDecimal("DESCUENTO"));
	}

	private BigDecimal multiplyRounded(BigDecimal a, BigDecimal b)
	{
		// Rounds the product to two decimals, half up: 3 units at 1.335 gives 4.005, which becomes
		// 4.01.
		return a.multiply(b).setScale(2, RoundingMode.HALF_UP);
	}

	private void addLines(SQLQuery query)
	{
		// Blank line between the header rows and the detail rows.
		rows.add(null);

		boolean sub = true;

		StringBuilder concept = new StringBuilder();

		while (query.hasNext())
		{
			/*** Datos de la línea ***/

			BigDecimal units = query.getBigDecimal("UNIDADES");
			BigDecimal basePrice = computeNetPrice(query);
			BigDecimal amount = multiplyRounded(units, basePrice);
			String item = query.getString("ARTICULO");

			// One buffer is reused for every line, so it is cleared before each concept is built.
			concept.setLength(0);

			if (item != null && owner.ticketData.getBoolean("XARTICULO"))
				concept.append(item).append("  ");

			concept.append(query.get("CONCEPTO"));

			String quantityText = null;

			// The "  x net price" text is only built when the quantity differs from one and the
			// XPRECIO flag is set.
			if (units.compareTo(Amounts.ONE) != 0 &&
				owner.ticketData.getBoolean("XPRECIO"))
			{
				quantityText = "  x "+owner.unitFormat.format(basePrice);
			}

			SQLRow row = new SQLRow(rowType);
			row.set("UNIDADES", units);
			// The concept is wrapped to the CONCEPTO width; the first wrapped row also carries the
			// units, later rows only text.
			LinkedList lines = owner.layout.splitLines("CONCEPTO", concept.toString());

			while (!lines.isEmpty())
			{
				// The row is queued before its fields are set; since the list holds the same
				// object, values set afterwards still print.
				if (sub) rows.add(row);
				String line = (String)lines.removeFirst();
				row.set("CONCEPTO", line);

				if (!lines.isEmpty())
				{
					// Añadir línea inferior:

					row = new SQLRow(rowType);
				}
				else
				{
					// Es la última línea, se añade el resto:

					if (quantityText != null)
					{
						FontStyle style = FontStyle.BODY;

						// If the price text does not fit after the last concept segment in the
						// BODY font, a new row is queued for it; the amount then goes on that
						// final row too.
						if (style.stringWidth(line+quantityText)>owner.layout.getColumnBounds("CONCEPTO").width)
						{
							row = new SQLRow(rowType);
							rows.add(row);
						}

						row.set("PRECIO", quantityText);
					}

					row.set("VALOR", amount);
				}
			}

			// The cursor is advanced only after all fields of the current row have been read.
			query.next();
		}
	}

	private void addTotalRow(String header, BigDecimal amount)
	{
		rows.add(null);

		SQLRow row = new SQLRow(rowType);
		// header is a key into ticketData whose value is the printed caption, followed by a colon.
		row.set("TITULO", owner.ticketData.getValue(header)+":");
		row.set("TOTAL", amount);
		rows.add(row);
	}

	private void addSellerRow(String seller)
	{
		if (owner.ticketData.getBoolean("XVENDEDOR"))
		{
			rows.add(null);

			/*** Vendedor ***/

			SQLRow row = new SQLRow(rowType);
			row.set("TEXTO", owner.ticketData.getValue("VENDEDOR")+":  "+seller);
			rows.add(row);
		}
	}

	private void addTableRow(String table)
	{
		if (table != null && owner.ticketData.getBoolean("XMESA"))
		{
			// When no seller row was printed, the table row adds its own separator line; otherwise
			// it follows the seller row directly.
			if (!owner.ticketData.getBoolean("XVENDEDOR"))
				rows.add(null);

			/*** Mesa ***/

			SQLRow row = new SQLRow(rowType);
			row.set("TEXTO", owner.ticketData.getValue("MESA")+":  "+table);
			rows.add(row);
		}
	}

	private void addFooterRows()
	{
		String footer = owner.ticketData.getString("PIE");

		if (footer != null)
		{
			rows.add(null);

			LinkedList lines = owner.layout.splitLines("TEXTO", footer);

			while (!lines.isEmpty())
			{
				SQLRow row = new SQLRow(rowType);
				row.set("TEXTO", (String)lines.removeFirst());
				rows.add(row);
			}
		}
	}

	/**
	 * Rellena todas las lineas de detalle en rows a partir de query.
	 */

	protected void fillFromQuery(TableBuilder table, SQLQuery query)
	{
		/*** Cabecera ***/

		addHeaderRows(query);

		// Seller and table are taken from the first result row before next() moves past it, so
		// addLines starts at the following row.
		String seller = query.getString("CAMARERO");
		String mesa = query.getString("MESA");
		query.next();

		/*** Líneas de detalle ***/

		addLines(query);

		/*** Total ***/

		addTotalRow("TOTAL", total);

		/*** Vendedor ***/

		addSellerRow(seller);

		/*** Mesa ***/

		addTableRow(mesa);

		/*** Pie ***/

		addFooterRows();
	}

	@Override
	public ReportPage getPage(int pageNumber)
	{
		SQLQuery query = owner.getQuery();
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(owner.layout);
		page.add(table);

		// True only when nothing is queued and data remains, so a ticket is filled once; later it
		// is reused to mean that this page printed something.
		boolean dataWarpUp =
			rows.isEmpty() &&
			query.hasNext();

		if (dataWarpUp)
		{
			fillFromQuery(table, query);
			writeLetterhead(page, table, pageNumber);
		}

		while (table.remainingLines()>0)
		{
			if (!rows.isEmpty())
			{
				SQLRow row = (SQLRow)rows.removeFirst();

				if (row != null)
				{
					for (int c = 1; c <= rowType.getColumnCount(); c++)
					{
						Object obj = row.get(c);

						// Only non-null cells are set, so unused columns of a row leave the table
						// line untouched.
						if (obj != null)
							table.setValue(rowType.getName(c), obj);
					}
				}

				// Also runs for null entries, which is what turns them into blank lines.
				table.newLine();
				dataWarpUp = true;
			}
			else break;
		}

		// Null tells the caller there is nothing more to print.
		return dataWarpUp? page: null;
	}
}
