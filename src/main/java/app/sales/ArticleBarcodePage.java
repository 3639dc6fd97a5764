/*
 * Prints a table of articles with their own code and barcode beside the client's reference and
 * barcode. The constructor builds a template table once, with the client heading and the column
 * headers, and creates the query. getPage copies that template for each page and fills it from the
 * query until the page runs out of lines or the query runs out of rows. The query cursor lives in
 * a field, so each call continues where the previous one stopped, whatever page number is passed.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleBarcodePage
  extends ReportSection2
{
  private TableBuilder table;
  private SQLQuery query;
  /**
   * Columns captured after the five data columns are added and before the CLIENTE heading column,
   * used both to print headers and to fill each row.
   */
  private ArrayList columns;



  ArticleBarcodePage (ReportJob owner,
                      Rectangle rect, Connection con, DataRow data)
  {
    super (rect);

    buildTable (data);
    query = owner.createQuery (con, data);
  }



  private void buildTable (DataRow data)
  {
    TableBuilder tb;
    TextFormat code8Format = new TextFormat (15);

    tb = table = new TableBuilder (getArea(), FontStyle.NORMAL);
    tb.addColumn ("ARTICULO", FontStyle.CODE, "Código", code8Format);
    tb.addGap();

    tb.addColumn ("A.CBARRAS", FontStyle.CODE, "Código barras", code8Format);
    tb.addGap();

    tb.addColumn ("A.NOMBRE", "Artículo");
    tb.addGap();

    tb.addColumn ("REFERENCIA", FontStyle.CODE, "Ref. cliente", code8Format);
    tb.addGap();

    tb.addColumn ("CBARRAS", FontStyle.CODE, "C. b. cliente", code8Format);

    columns = tb.getColumns();
    tb.endGroup();

    tb.addColumn ("CLIENTE", FontStyle.HEADING);
    tb.endGroup();
    // The heading line joins the client code and name taken from the selection parameters.
    tb.setValue ("CLIENTE", "Cliente:  " + data.getValue ("CLIENTE") + "  :  " +
                     data.getValue ("NOMBRE"));
    tb.newLine();
    tb.newLine();
    tb.printHeaders (columns);
  }



  @Override
  public ReportPage getPage(int number)
  { ReportPage ret;
    TableBuilder tb;
    int remaining;

    ret = newPage();
    tb = new TableBuilder (table);
    // Lines free on the empty page, kept so the end of the method can tell whether any row was
    // added.
    remaining = tb.remainingLines();
    ret.add (tb);

    while (query.hasNext() && tb.remainingLines() > 0)
    {
      ReportJob.fillQueryParams (query, columns, tb);
      query.next();
    }

    // Null marks the end of the report: with 50 free lines and no rows left, remaining stays 50
    // and no page is returned.
    return (tb.remainingLines() < remaining) ? ret : null;
  }
}
