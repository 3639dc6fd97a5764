/*
 * Lays out the remittance list as a table spread across pages, reading rows from a query created
 * once at construction. Each page builds a table from the column template and fills rows until
 * either the page or the query runs out. A running total is kept across pages and printed once,
 * after the last row.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/** Sección de impresión del listado de remesas. */
class RemittancePage extends ReportSection2 {

  private TableBuilder table;
  private SQLQuery query;
  /**
   * Running total across all pages; it is set to null once printed, so the total line appears only
   * once.
   */
  private BigDecimal total = Amounts.ZERO;

  final RemittanceReport report;

  RemittancePage(RemittanceReport remittance,
      Rectangle units, Connection transaction, DataRow searchCriteria) {
    super(units);
    report = remittance;
    buildColumns();
    query = remittance.createQuery3(transaction, searchCriteria);
  }

  /**
   * Gaps separate the columns. The column list is captured before endGroup and added back after
   * the TITULO column.
   */
  private void buildColumns() {
    table = new TableBuilder(getBounds(), FontStyle.body);
    table.addColumn("CODIGO", "Número",
      new IntColumnFormat(6));
      table.addGap();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
      table.addGap();
    table.addColumn("BANCO", "", new IntColumnFormat(report.config.getLevelLimit()));
      table.addGap();
    table.addColumn("B.NOMBREF", "Banco");
      table.addGap();
    table.addColumn("TIPO", "Tipo", new TextFormat("Gestión de cobro"));
      table.addGap();
    table.addColumn("TOTAL", "Total remesa", new DecimalFormatter(12, 2));
    ArrayList columnInfo = table.getColumns();
    table.endGroup();
    Rectangle typeCol = table.getColumnBounds("TIPO");
    // TITULO spans from the left edge to the right edge of TIPO and is right-aligned, so 'Total:'
    // ends where the type column ends.
    table.addColumn("TITULO",
      0, typeCol.x+typeCol.width, Alignment.RIGHT);
    table.addColumns(columnInfo);
  }

  @Override
  public ReportPage getPage(int pageIndex) {
    ReportPage p = newPage();
    TableBuilder subTable = new TableBuilder(table);
    // Lines free at the start; compared at the end to tell whether anything was written on this
    // page.
    int prevRowNo = subTable.remainingLines();
    p.add(subTable);
    // The loop stops when rows run out or when the page is full.
    while (query.hasNext() && subTable.remainingLines() > 0) {
      BigDecimal amount = report.sumTotals(query);
      total = total.add(amount);
      subTable.setValue("CODIGO",
        query.get("CODIGO"));
      subTable.setValue("FECHA",
        query.get("FECHA"));
      subTable.setValue("BANCO",
        query.get("BANCO"));
      subTable.setValue("B.NOMBREF",
        query.get("B.NOMBREF"));
      subTable.setValue("TIPO", (Object) report.describeType(query));
      subTable.setValue("TOTAL", amount);
      subTable.newLine();
      query.next();
    }
    // The total needs two free lines, one for the rule and one for the value. Otherwise it moves
    // to the next page, which then holds only the total.
    if (total != null && subTable.remainingLines() > 1) {
      subTable.addRule();
      subTable.setValue("TITULO", (Object) "Total:");
      subTable.setValue("TOTAL", total);
      subTable.underline("TOTAL", "TOTAL");
      total = null;
    }
    // A page where nothing was written returns null.
    return subTable.remainingLines() < prevRowNo ? p : null;
  }

}
