/*
 * Prints the transaction log as a table. Rows with a non-null FECHA are transaction headers
 * showing date, time, table, type, user, host and access. Other rows are column changes showing
 * the column name and the old and new values, each value wrapped over several lines. Wrapped value
 * lines that do not fit are kept in oldValues and newValues and printed at the top of the next
 * page before any new rows. Pages must therefore be requested in order, and getPage returns null
 * once a page receives nothing.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class TransactionLogRecords extends ReportSection2 {

  private SQLQuery query;

  /**
   * One table holds both column sets: header columns on header lines and change columns on change
   * lines.
   */
  private TableBuilder template;
  private ArrayList columnIndexes;

  /**
   * Wrapped value lines still waiting to be printed, carried from one page to the next.
   */
  private LinkedList oldValues;
  private LinkedList newValues;

  final TransactionLogReport owner;

  //**********************************************************************

  TransactionLogRecords(TransactionLogReport owner,
                                          Rectangle               area,
                                          Connection              c,
                                          DataRow           p) {
    super(area);
    this.owner = owner;

    initTemplate();
    query = owner.buildQuery(c, p);
  }

  //**********************************************************************

  private void initTemplate() {
    FontStyle fs = FontStyle.SMALL;
    template = new TableBuilder(getArea(), FontStyle.NORMAL);
    TableBuilder p = template;

    p.addColumn("FECHA", fs, "Fecha", new DateFormatter());
    p.addGap();
    p.addColumn("HORA", fs, "Hora", new TimeFormatter());
    p.addGap();
    p.addColumn("TABLA", fs, "Tabla");
    p.addGap();
    p.addColumn("TIPO", fs, "Tipo");
    p.addGap();
    p.addColumn("USUARIO", fs, "Usuario");
    p.addGap();
    p.addColumn("HOST", fs, "Host");
    p.addGap();
    p.addColumn("ACCESO", fs,
                            "Acceso", new IntColumnFormat(6));
    // The header column list is saved before clearColumns, because fillQueryParams needs it for
    // each header row.
    columnIndexes = p.getColumns();
    p.clearColumns();

    // The change columns start under TABLA, and COLUMNA takes the same width.
    Rectangle rect = p.getColumnBounds("TABLA");
    p.moveTo(rect.x);
    p.addColumn("COLUMNA", "Columna", rect.width);
    p.addGap();
    p.addColumn("VALOR", "Valor", -2);
    p.addGap();
    p.addColumn("NUEVO", "Nuevo valor", -2);

    ArrayList fields = p.getColumns();
    p.clearColumns();
    // Both header sets are printed, one for transaction lines and one for change lines.
    p.printHeaders(columnIndexes);
    p.printHeaders(fields);
  }

  private void fillValues(TableBuilder  p,
                          String   name,
                          LinkedList values) {
    // A null list means nothing is pending; the loop stops when the list is empty or the column is
    // full, and anything left over waits for the next page.
    if (values != null) {
      while (!values.isEmpty() &&
              p.remainingLines(name) > 0) {
        p.setValue(name, values.removeFirst());
      }
    }
  }

  private void fillValueColumns(TableBuilder params) {
    fillValues(params, "VALOR", oldValues);
    fillValues(params, "NUEVO", newValues);
  }

  private void fillRow(TableBuilder p) {
    p.setValue("COLUMNA", query.get("COLUMNA"));
    // splitLines wraps each value to its column width, and fillValueColumns prints as many lines
    // as fit.
    oldValues = p.splitLines("VALOR",
                                     query.getString("VALOR"));
    newValues = p.splitLines("NUEVO",
                                     query.getString("NUEVO"));
    fillValueColumns(p);
    // Ends the change row across all change columns so that the next row starts below its longest
    // value.
    p.newLine("COLUMNA", "NUEVO");
  }

  //**********************************************************************

  @Override
  public ReportPage getPage(int page) {
    ReportPage          pageSection = newPage();
    TableBuilder   params = new TableBuilder(template);

    // The line count before printing is the baseline used to tell whether this page received
    // anything.
    int currentRows = params.remainingLines();
    pageSection.add(params);

    // Lines left over from the previous page are printed first, before new query rows.
    fillValueColumns(params);
    while (query.hasNext() &&
           params.remainingLines() > 0) {
      if (query.get("FECHA") != null) {
        // A header row needs two free lines; the loop breaks without advancing the query, so that
        // row starts the next page.
        if (params.remainingLines() < 2) break;

        params.newLine();
        ReportJob.fillQueryParams(query, columnIndexes, params);
      }
      else {
        fillRow(params);
      }

      query.next();
    }

    // The page is kept only if lines were used; e.g. with 50 lines still remaining the page is
    // dropped as null.
    return (params.remainingLines() < currentRows ? pageSection : null);
  }

}
