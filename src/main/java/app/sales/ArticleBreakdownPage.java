/*
 * Prints a paged breakdown of articles into their raw materials from one query, with a header for
 * each article and, when cost display is on, each row's amount and a subtotal per article. The
 * constructor builds the filter lines, the table layout and the query. getPage then fills one page
 * at a time from the shared query cursor, so pages must be requested in order. currentArticle and
 * subtotal carry over between pages, so an article cut by a page break continues on the next page
 * without a new header.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleBreakdownPage extends ReportSection2
{
    private FilterList lines = new FilterList();
	private SQLQuery query;
	private TableBuilder layout;
	private ArrayList columns;
	private String currentArticle;
	private BigDecimal subtotal = Amounts.ZERO;
	private boolean showCost;
	private boolean separate;
	
	final MaterialBreakdownReport owner;
	
	@SuppressWarnings("resource")
	ArticleBreakdownPage(MaterialBreakdownReport owner, Rectangle box, Connection con, DataRow p)
	{
		super(box);
		this.owner = owner;
		this.showCost = p.getBoolean("VALORAR");
		// SEPARAR is read only when indexOf reports it at a position above 0; otherwise separate
		// stays false.
		if (p.indexOf("SEPARAR") > 0)
			separate = p.getBoolean("SEPARAR");
		addArticleHeaders(p);
		buildLayout(p);
		query = owner.buildQuery(con, p);
	}
	
	private void addArticleHeaders(DataRow p)
	{
		lines.addCode("Artículo", p.getValue("ARTICULO"), p.getValue("ARTICULO_NOM"));
		lines.addCode("Familia", p.getValue("FAMILIA"), p.getValue("FAMILIA_NOM"));
		lines.addCode("Materia prima", p.getValue("MATPRIMA"), p.getValue("MATPRIMA_NOM"));	
		lines.close();
	}
	
	private void buildLayout(DataRow p)
	{
		// The first column gets a TextFormat of 35 when NIVEL is "M" and 15 otherwise.
		int m = "M".equals(p.getValue("NIVEL")) ? 35 : 15;
		TableBuilder tb = this.layout = new TableBuilder(getArea(), FontStyle.DEFAULT);
		tb.addColumn("MATPRIMA", FontStyle.TEXT, "Artículo", new TextFormat(m));
		tb.addGap();
		tb.addColumn("NOMBRE", "Descripción");
		tb.addGap();
		tb.addColumn("UNIDADES", "Unidades", new DecimalFormatter(7));
		if (showCost)
		{
			tb.addGap();
			tb.addColumn("PCOSTE", "P. coste", new DecimalFormatter(8));
			tb.addGap();
			tb.addColumn("IMPORTE", "Importe", new DecimalFormatter(8));
		}
		
		// The columns are captured before the first group ends, so they hold only the detail
		// columns that printHeaders later titles.
		columns = tb.getColumns();
		tb.endGroup();
		tb.addColumn("TEXTO", FontStyle.TEXT);
		tb.endGroup();
		tb.addColumn("ARTICULO", FontStyle.HEADING);
		if (showCost)
		{
			Rectangle r = tb.getColumnBounds("PCOSTE");
			// TITCOSTE is right-aligned to the right edge of PCOSTE, so its label sits just before
			// the IMPORTE value that the header line sets beside it.
			tb.addColumn("TITCOSTE", 0, r.x + r.width, Alignment.RIGHT);
		}
		tb.endGroup();
		if (showCost)
		{
			Rectangle r = tb.getColumnBounds("PCOSTE");
			tb.addColumn("TOTAL", 0, r.x + r.width, Alignment.RIGHT);
		}					
	}

	/**
	 * The loop must consume the filter lines, or it would never end, so only the first page gets
	 * them; every page still gets the column headers.
	 */
	private void writeLines(TableBuilder tb)
	{
		while (!lines.isEmpty())
		{
			tb.setValue("TEXTO", (Object)lines.nextLine());
			tb.newLine();
		}
		tb.printHeaders(columns);
	}
	
	/**
	 * Resetting currentArticle to null makes the next row start with a fresh header, even if it
	 * belongs to the same article.
	 */
	private void writeSubtotal(TableBuilder tb)
	{
		tb.setValue("TOTAL", (Object)"Total desglose:");
		tb.setValue("IMPORTE", subtotal);
		tb.newLine();
		currentArticle = null;
		subtotal = Amounts.ZERO;		
	}
	
	private boolean writeArticleHeader(TableBuilder tb, int m)
	{
		String articulo = query.getString("ARTICULO");
		if (articulo.equals(currentArticle))
			return true;
		if (currentArticle != null && showCost)
			writeSubtotal(tb);
		if (tb.remainingLines() < 3 || separate && tb.remainingLines() < m)
			return false;
		currentArticle = articulo;
		tb.newLine();
		tb.setValue("ARTICULO", (Object)("Desglose:     " + articulo + "   :   " + query.get("NOMBRE")));
		if (showCost)
		{
			tb.setValue("TITCOSTE", (Object)"Coste actual:");
			tb.setValue("IMPORTE", query.get("PCOSTE"));
			tb.underline("ARTICULO", "IMPORTE");
		}
		tb.newLine();
		return true;
	}

	private void writeRow(TableBuilder tb)
	{
		tb.setValue("MATPRIMA", query.get("MATPRIMA"));
		tb.setValue("NOMBRE", query.get("MNOMBRE"));
		tb.setValue("UNIDADES", query.get("UNIDADES"));
		if (showCost)		
		{
			// Example: MPCOSTE 2.345 times UNIDADES 3 is 7.035, which rounds half-up with ESCALAC
			// 2 to 7.04; that rounded value is added to the subtotal.
			int s = query.getInt("ESCALAC");
			BigDecimal importe = query.getBigDecimal("MPCOSTE").multiply(query.getBigDecimal("UNIDADES")).setScale(s, RoundingMode.HALF_UP);
			tb.setValue("PCOSTE", query.get("MPCOSTE"));
			tb.setValue("IMPORTE", importe);
			tb.newLine("MATPRIMA", "IMPORTE");
			subtotal = subtotal.add(importe);
		}
		else
			tb.newLine("MATPRIMA", "UNIDADES");
		// Each row moves the cursor, so the next call sees the following material or article.
		query.next();
	}
	
	@Override
	public ReportPage getPage(int i)
	{
		ReportPage p = newPage();
		TableBuilder tb = new TableBuilder(layout);
		writeLines(tb);
		p.add(tb);
		// m is the space left once headers are written, so a page that ends with the same count
		// holds no rows.
		int m = tb.remainingLines();
		while (query.hasNext() && tb.remainingLines() > 0)
		{
			if (!writeArticleHeader(tb, m))
				break;
			writeRow(tb);
		}

		// The last subtotal is written only when the query is exhausted; otherwise it waits for
		// the next article or page.
		if (!query.hasNext() && currentArticle != null && showCost && tb.remainingLines() > 0)
			writeSubtotal(tb);

		// Returning null means nothing was added after the headers, which ends the report.
		return tb.remainingLines() < m ? p : null;
	}	
}
