/*
 * Label report over a table with CODIGO and NOMBRE columns. The constructor derives the label
 * layout and the code format from signed arguments and opens the range dialog. Printing goes
 * through LabelPageBuilder and stream output goes through LabelRecordSource, and both fetch their
 * rows from buildQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lib.io.OutputChannel;

public class LabelReport extends ReportJob {

  String table;
  ColumnFormat rowLayout;

  int columns;
  int rows;

  FontStyle firstAlign;
  FontStyle secondAlign;

  //**********************************************************************

  public LabelReport(AppContext2        context,
                     String             title,
                     String             table,
                     int                codeLength,
                     int                nameLength,
                     int                labelsPerRow) {
    super(context, title);

    this.table = table;
    // Signs are removed from the sizes, but the sign of codeLength picks the code format: positive
    // gives IntColumnFormat with NORMAL alignment, and zero or negative gives TextFormat with
    // LEFT; e.g. -6 gives a 6-wide text code.
    rows = Math.abs(labelsPerRow);
    columns = Math.abs(codeLength);

    rowLayout =
      (codeLength > 0 ? new IntColumnFormat(columns) : new TextFormat(columns));
    firstAlign =
      (codeLength > 0 ? FontStyle.NORMAL : FontStyle.LEFT);
    secondAlign = FontStyle.NORMAL;

    // The constructor also creates the range dialog, which binds the INICIO, FIN and ALFABETICO
    // parameters.
    new LabelRangeDialog(this, Math.abs(nameLength));
  }

  //**********************************************************************

  @Override
  public ReportSection2 createPrintable(Rectangle      rectangle,
                                        Connection     c,
                                        DataRow  sourceParams) {
    return new LabelPageBuilder(this, rectangle, c, sourceParams);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel file,
                                         Connection c,
                                         DataRow    p)
               throws IOException {
    return new LabelRecordSource(this, file, c, p);
  }

  //**********************************************************************

  SQLQuery buildQuery(Connection c, DataRow p) {
    StringBuilder b = new StringBuilder();
    b.append("SELECT CODIGO,NOMBRE");

    // Columnas exportables:
    if ("Excel".equals(getDestinationName())) {
      Map  columns = new LinkedHashMap();
      addExtraColumns(columns);
      for (String col : (Set<String>)columns.keySet()) {
        b.append(",").append(col);
      }
    }

    b.append(" FROM ").append(table);
    b.append(" ORDER BY ");
    b.append(p.getBoolean("ALFABETICO") ? "NOMBRE,CODIGO"
                                            : "CODIGO");
    // Each bound that is present adds one condition, and substring(1) drops the leading comma;
    // e.g. with both bounds present the clause becomes " INDEX CODIGO>?,CODIGO<?".
    StringBuilder index = new StringBuilder();
    if (!p.isNull("INICIO"))
      index.append(",CODIGO>?");
    if (!p.isNull("FIN"))
      index.append(",CODIGO<?");
    if (index.length() > 0)
      b.append(" INDEX ").append(index.substring(1));

    SQLQuery query = new SQLQuery(c, b.toString());

    // Parameter numbers follow the same order as the placeholders, so when INICIO is null the FIN
    // value becomes parameter 1.
    int i = 1;
    if (!p.isNull("INICIO"))
      query.set(i++, p.getValue("INICIO"));
    if (!p.isNull("FIN"))
      query.set(i++, p.getValue("FIN"));
    query.run();

    return query;
  }

  /**
   * Hook that is empty by default: keys added here become extra SELECT columns, and their values
   * become header labels in LabelRecordSource.
   */
  protected void addExtraColumns(Map columns) {
  }

}
