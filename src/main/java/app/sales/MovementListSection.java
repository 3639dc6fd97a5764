/*
 * Builds one column layout, then pages through the report's query, keeping the current article and
 * its running totals in fields so that a group and its total can carry over a page break. On each
 * page, any selection criteria still pending are printed first, then the column headers, then rows
 * until the page runs out of lines. In detailed mode, a row with ARTICULO set heads a group, and
 * the other rows are its movements. A total is written when the next article starts or when the
 * query ends, and it may spill onto an extra page.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Printed pages of the warehouse movements listing (MovementListReport): with DETALLAR, each
 * article heads its movements (and, with TOTALIZAR, closes with their total); without it, one line
 * per article with boxes and units of each movement type. The selection criteria head page 1.
 */
class MovementListSection extends ReportSection2 {

	private static final String[] SUMMARY = { "STKINI", "COMPRAS", "VENTAS", "AJUSTES", "FABENT",
		"FABSAL", "TRASPASOS", "STOCK" };
	private static final String[] SUMMARY_CAPTIONS = { "Stock inic.", "Compras", "Ventas", "Ajustes",
		"Acabados", "M. primas", "Traspasos", "Stock act." };

	private final SQLQuery query;
	private final boolean detailed, totalize;
	private final FilterList criteria = new FilterList();
	private TableBuilder layout;
	private ArrayList columns;
	private String currentArticle;
	/**
	 * A null boxes means no total is open. While they are non-null, every CAJAS and UNIDADES read
	 * is added to them: with CAJAS 5 and then 3, the total shows 8.
	 */
	private BigDecimal boxes, units;

	final MovementListReport report;

	MovementListSection(MovementListReport report, Rectangle pageBounds, Connection con, DataRow ap) {
		super(pageBounds);
		this.report = report;
		detailed = ap.getBoolean("DETALLAR");
		totalize = detailed && ap.getBoolean("TOTALIZAR");
		criteria.addRange("Artículo", ap.getValue("ARTINI"), ap.getValue("ARTFIN"));
		criteria.addText("Familia", ap.getValue("FAMILIA"));
		criteria.addCode("Almacén", ap.getValue("ALMACEN"), ap.getValue("ALMACEN.NOM"));
		criteria.addRange("Fecha", ap.getValue("FECHAINI"), ap.getValue("FECHAFIN"));
		criteria.addText("Serie", ap.getValue("ARTSERIE"));
		criteria.addFilter(report.typeFilter, "artículo");
		report.addExtraFields(criteria, ap);
		criteria.close();
		buildLayout();
		query = report.runQuery(con, ap);
	}

	private void buildLayout() {
		DecimalFormatter quantity = ArticleCodeField.quantityFormat(7, report.options);
		TableBuilder tb = layout = new TableBuilder(getArea(), FontStyle.SMALL);
		if (detailed) {
			tb.addColumn("FECHA", "Fecha", new DateFormatter());
			tb.addGap();
			tb.addColumn("ARTSERIE", "Serie", new TextFormat(10));
			tb.addGap();
			tb.addColumn("ALMACEN", "Alm.", new TextFormat(4));
			tb.addGap();
			tb.addColumn("SUJETO", "Sujeto", new TextFormat(8));
			tb.addGap();
			tb.addColumn("NOMBRE", "Nombre");
			tb.addGap();
			tb.addColumn("DOCUMENTO", "Documento", new TextFormat(10));
			tb.addGap();
			tb.addColumn("TIPO", "Tipo", new TextFormat(9));
			report.addColumns(tb);
			tb.addGap();
			tb.addColumn("CAJAS", "Cajas", quantity);
			tb.addGap();
			tb.addColumn("UNIDADES", "Unidades", quantity);
		} else {
			tb.addColumn("ARTICULO", "Artículo", new TextFormat(12));
			tb.addGap();
			tb.addColumn("NOMBRE", "Nombre");
			for (int i = 0; i < SUMMARY.length; i++) {
				tb.addGap();
				tb.addColumn(SUMMARY[i] + "U", SUMMARY_CAPTIONS[i], quantity);
			}
		}
		// Only this first group's columns are taken as the header row, so the TEXTO, CABECERA and
		// total lines print without headers.
		columns = tb.getColumns();
		tb.endGroup();
		tb.addColumn("TEXTO", FontStyle.TEXT);
		tb.endGroup();
		if (detailed) {
			tb.addColumn("CABECERA", FontStyle.HEADING);
			tb.endGroup();
			Rectangle r = tb.getColumnBounds("TIPO");
			// The label column runs from the left edge to the right edge of the Tipo column, so
			// "Total X:" ends just where Tipo ends.
			tb.addColumn("TOTAL", 0, r.x + r.width, Alignment.RIGHT);
			tb.addGap();
			tb.addColumn("TCAJAS", quantity);
			tb.addGap();
			tb.addColumn("TUNIDADES", quantity);
		}
	}

	@Override
	public ReportPage getPage(int pageNumber) {
		// A total that is still open keeps pages coming after the query is exhausted, so a total
		// that did not fit still gets printed.
		if (!query.hasNext() && boxes == null)
			return null;
		ReportPage page = newPage();
		TableBuilder tb = new TableBuilder(layout);
		page.add(tb);
		// Printing drains the criteria, so only the first page carries them.
		while (!criteria.isEmpty()) {
			tb.setValue("TEXTO", (Object) criteria.nextLine());
			tb.newLine();
		}
		tb.printHeaders(columns);
		while (tb.remainingLines() > 0) {
			if (!query.hasNext()) {
				// The total is printed only when at least two lines remain; otherwise the loop
				// stops and the next page prints it.
				if (boxes != null && tb.remainingLines() > 1)
					writeTotal(tb);
				break;
			}
			if (detailed && query.getString("ARTICULO") != null) {
				// An article heads its movements: a blank line, its name and one movement at least.
				if (boxes != null && tb.remainingLines() > 1)
					writeTotal(tb);
				// The blank line, the heading and one movement need three lines. With fewer, the
				// article row is left unread and starts the next page.
				if (tb.remainingLines() < 3)
					break;
				currentArticle = query.getString("ARTICULO").trim();
				tb.newLine();
				tb.setValue("CABECERA", (Object) (currentArticle + "   " + query.getString("NOMBRE")));
				tb.newLine();
				if (totalize) {
					boxes = Amounts.ZERO;
					units = Amounts.ZERO;
				}
				query.next();
				continue;
			}
			if (detailed) {
				// Every header column is filled straight from the query except TIPO, which gets
				// its label from the report.
				for (Object key : columns)
					if (!"TIPO".equals(key))
						tb.setValue((String) key, query.get((String) key));
				tb.setValue("TIPO", (Object) report.typeLabel(query.getString("TIPO")));
				report.addRowColumns(tb, query);
				if (boxes != null) {
					boxes = boxes.add(amount(query.get("CAJAS")));
					units = units.add(amount(query.get("UNIDADES")));
				}
			} else {
				tb.setValue("ARTICULO", query.get("ARTICULO"));
				tb.setValue("NOMBRE", query.get("NOMBRE"));
				for (String key : SUMMARY)
					tb.setValue(key + "U", query.get(key.equals("STOCK") ? "STOCKUNI" : key + "U"));
			}
			tb.newLine();
			query.next();
		}
		return page;
	}

	private void writeTotal(TableBuilder tb) {
		tb.setValue("TOTAL", (Object) ("Total " + currentArticle + ":"));
		tb.setValue("TCAJAS", boxes);
		tb.setValue("TUNIDADES", units);
		tb.newLine();
		boxes = units = null;
	}

	private static BigDecimal amount(Object value) {
		// A missing quantity counts as zero, and any other value is parsed from its text.
		return value == null ? Amounts.ZERO : new BigDecimal(value.toString());
	}
}
