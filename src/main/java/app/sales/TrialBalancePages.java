/*
 * Prints the trial balance one page at a time with carried totals. The constructor lays out the
 * column template and runs the procedure. Each getPage call copies the template, prints rows while
 * space remains and adds every row to four running totals. Later pages open with the totals
 * brought forward, and each page ends with either a carry line or the final total. EJERCICIO adds
 * year columns with their own totals and spanning PERIODO and EJERCICIO headings.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class TrialBalancePages extends ReportSection2 {

	private boolean withYear;
	private SQLQuery query;
	private TableBuilder grid;

	/**
	 * Running period and year totals. They start at zero and only grow as rows are printed,
	 * carrying over from page to page.
	 */
	private BigDecimal debe, haber, debeT, haberT;

	final TrialBalanceReport report;

	TrialBalancePages(TrialBalanceReport owner, Rectangle area, Connection cn, DataRow params) {
		super(area);
		report = owner;
		// Read before fillSheet, which uses it to choose the font and the extra columns.
		withYear = params.getBoolean("EJERCICIO");
		fillSheet(params);

		debe = haber = debeT = haberT = Amounts.ZERO;
		int col = 1;
		query = new SQLQuery(cn, "CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)");
		query.set(col++, params.getValue("DESDE"));
		query.set(col++, params.getValue("HASTA"));
		query.set(col++, params.getValue("NIVEL"));
		query.set(col++, params.getValue("FECHAINI"));
		query.set(col++, params.getValue("FECHAFIN"));
		query.run();
	}

	private void fillSheet(DataRow params) {

		final FontStyle f;
		if (withYear) {
			// The smaller font is used when the three year columns are added.
			f = FontStyle.SMALL;
		} else {
			f = FontStyle.NORMAL;
		}

		DecimalFormatter valueFormat = new DecimalFormatter(11, 2);

		grid = new TableBuilder(getArea(), f);
		grid.addColumn("CODIGO", "Cuenta", new TextFormat(report.config.getMovementLevel()));
		grid.addGap();
		grid.addColumn("NOMBRE", "Título");
		grid.addGap();
		grid.addColumn("DEBE", "Debe", valueFormat);
		grid.addGap();
		grid.addColumn("HABER", "Haber", valueFormat);
		grid.addGap();
		grid.addColumn("SALDO", "Saldo", valueFormat);
		if (withYear) {
			grid.addGap();
			grid.addColumn("DEBETOT", "Debe", valueFormat);
			grid.addGap();
			grid.addColumn("HABERTOT", "Haber", valueFormat);
			grid.addGap();
			grid.addColumn("SALDOTOT", "Saldo", valueFormat);
		}

		ArrayList header = grid.getColumns();

		grid.endGroup();

		if (withYear) {
			Rectangle per1 = grid.getColumnBounds("DEBE");
			Rectangle per2 = grid.getColumnBounds("SALDO");
			grid.addColumn("PERIODO", -1, Alignment.CENTER);
			// The span runs from the left edge of DEBE to the right edge of SALDO. With DEBE at x
			// 200 and SALDO at x 400 with width 80, the width is 280.
			grid.setSpan(per1.x, per2.x + per2.width - per1.x);

			Rectangle year1 = grid.getColumnBounds("DEBETOT");
			Rectangle year2 = grid.getColumnBounds("SALDOTOT");
			grid.addColumn("EJERCICIO", -1, Alignment.CENTER);
			grid.setSpan(year1.x, year2.x + year2.width - year1.x);
		}

		grid.addColumn("TEXTO", FontStyle.NOTE);
		grid.endGroup();

		Rectangle total;
		total = grid.getColumnBounds("NOMBRE");
		// The total labels go in a right-aligned column that sits over the title's bounds.
		grid.addColumn("TOTAL", total.x, total.width, Alignment.RIGHT);

		// The start date is optional, while the end date is always printed.
		if (!params.isNull("FECHAINI"))
			grid.setValue("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");

		grid.setValue("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
		grid.newLine();
		grid.newLine();

		if (withYear) {
			grid.setValue("PERIODO", "P e r i o d o");
			grid.setValue("EJERCICIO", "E j e r c i c i o");
			grid.newLine();
			grid.newLine("PERIODO", "PERIODO");
			grid.newLine("EJERCICIO", "EJERCICIO");
		}

		grid.printHeaders(header);
	}

	@Override
	public ReportPage getPage(int nPage) {

		boolean hecho = false;

		BigDecimal dt, ht, dte, hte;
		ReportPage page = newPage();
		TableBuilder table = new TableBuilder(grid);
		page.add(table);

		// A brought-forward line opens each later page, but only while rows remain.
		if (nPage > 1 && query.hasNext()) {
			table.setValue("TOTAL", "Suma anterior:");
			table.setValue("DEBE", debe);
			table.setValue("HABER", haber);
			table.setValue("SALDO", debe.subtract(haber));
			if (withYear) {
				table.setValue("DEBETOT", debeT);
				table.setValue("HABERTOT", haberT);
				table.setValue("SALDOTOT", debeT.subtract(haberT));
			}
			table.newLine();
			table.newLine();
		}

		// Stops with two lines left, so the blank line and the total line below still fit.
		while (table.remainingLines() > 2 && query.hasNext()) {
			hecho = true;

			dt = (BigDecimal) query.get("DEBE");
			ht = (BigDecimal) query.get("HABER");
			dte = (BigDecimal) query.get("DEBETOT");
			hte = (BigDecimal) query.get("HABERTOT");
			debe = debe.add(dt);
			haber = haber.add(ht);
			debeT = debeT.add(dte);
			haberT = haberT.add(hte);

			table.setValue("CODIGO", query.get("CODIGO"));
			table.setValue("NOMBRE", query.get("NOMBRE"));
			table.setValue("DEBE", dt);
			table.setValue("HABER", ht);
			table.setValue("SALDO", dt.subtract(ht));
			if (withYear) {
				table.setValue("DEBETOT", dte);
				table.setValue("HABERTOT", hte);
				table.setValue("SALDOTOT", dte.subtract(hte));
			}
			table.newLine();
			query.next();
		}

		table.newLine();

		// Example: page 1 prints rows 100/40 and 20/60, so it ends with debit 120, credit 100 and
		// balance 20 under "Suma y sigue:". Page 2 then starts with the same amounts under "Suma
		// anterior:".
		if (query.hasNext())
			table.setValue("TOTAL", "Suma y sigue:");
		else
			table.setValue("TOTAL", "TOTAL:");

		table.setValue("DEBE", debe);
		table.setValue("HABER", haber);
		table.setValue("SALDO", debe.subtract(haber));
		if (withYear) {
			table.setValue("DEBETOT", debeT);
			table.setValue("HABERTOT", haberT);
			table.setValue("SALDOTOT", debeT.subtract(haberT));
		}
		table.newLine();

		// Null once no data row is placed, including when the query returns no rows at all.
		return hecho ? page : null;
	}
}
