/*
 * Writes the label query as rows of cells for the stream output. The constructor writes one header
 * row from the labels in columnLabels. Each nextRow call then copies one query record, column by
 * column in the same key order, and advances the query.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lib.io.OutputChannel;

class LabelRecordSource extends RowReader {

  private SQLQuery query;
  private Map columnLabels;

  final LabelReport owner;

  //**********************************************************************

  LabelRecordSource(LabelReport owner, OutputChannel file,
                                       Connection c, DataRow p)
               throws IOException {
    super(file);
    this.owner = owner;

    // A LinkedHashMap keeps insertion order, so header cells and the data cells written in nextRow
    // line up column for column.
    columnLabels = new LinkedHashMap();
    query = owner.buildQuery(c, p);

    columnLabels.put("CODIGO", "Código");
    columnLabels.put("NOMBRE", "Nombre");
    // Extra columns from the report hook are added after CODIGO and NOMBRE, and their map values
    // become header labels.
    owner.addExtraColumns(columnLabels);

    for (String label : (Collection<String>)columnLabels.values()) {
      addCell(label);
    }
    endRow();
  }

  //**********************************************************************

  @Override
  public boolean nextRow() throws IOException {
    // Returning false tells the caller that there are no more rows to write.
    if (!query.hasNext()) return false;

    for (String col : (Set<String>)columnLabels.keySet()) {
      addCell(query.get(col));
    }
    endRow();

    query.next();
    return true;
  }

}
