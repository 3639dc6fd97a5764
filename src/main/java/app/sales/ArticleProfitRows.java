/*
 * Streams a profit table row by row to a text output. The constructor opens the owner's query and
 * writes the header row. Each nextRow call then copies one record's nine columns and returns false
 * once the query is exhausted. DETALLART chooses whether the first column shows the article or the
 * family code.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

import java.io.IOException;
import java.sql.Connection;

class ArticleProfitRows extends RowReader
{
  private boolean byArticle;

  private SQLQuery query;

  final ArticleReportModule owner;

  ArticleProfitRows(ArticleReportModule owner, OutputChannel textWriter, Connection connection, DataRow config) throws IOException
  {
    super(textWriter);
    this.owner = owner;
    this.byArticle = config.getBoolean("DETALLART");
    this.query = owner.openQuery(connection, config);
    addCell(this.byArticle ? "Artículo" : "Familia");
    addCell("Nombre");
    addCell("Unidades");
    addCell("Coste actual");
    addCell("Coste");
    addCell("Aviso");
    addCell("Venta");
    addCell("Beneficio");
    addCell("% Beneficio");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    if (!this.query.hasNext()) {
      return false;
    }
    addCell(this.query.get(this.byArticle ? "ARTICULO" : "FAMILIA"));
    addCell(this.query.get("NOMBRE"));
    addCell(this.query.get("UNIDADES"));
    addCell(this.query.get("COSTEACT"));
    addCell(this.query.get("COSTE"));
    addCell(this.query.get("AVISO"));
    addCell(this.query.get("VENTA"));
    addCell(this.query.get("BENEFICIO"));
    addCell(this.query.get("PORCENT"));
    endRow();
    // The cells are read before advancing, so the query has to sit on its first record as soon as
    // it is opened.
    this.query.next();
    return true;
  }
}
