/*
 * Builds the bank remittance printout. createPrintable runs two queries: the remittance joined to
 * its bank contact, and its collections joined to their customers by due date. It hands both to a
 * Page. Page keeps state across its getPage calls: the heading, printed once on the first page;
 * the lines cursor, which moves forward page by page; and the running total, printed once after
 * the last collection.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Impresión de una remesa para el banco ("RemesaBanco"): sus efectos, con el vencimiento, el documento, el
 * cliente y el importe, y el total. La piden la ventana de remesas y su realización con la fila de la
 * remesa (CODIGO).
 */
public class BankRemittanceReport extends ReportJob {

  /**
   * Its level limit sets the width of the customer code column.
   */
  final AccountingParams config;

  public BankRemittanceReport(AppContext2 context, AccountingParams parameters) {
    super(context, "Remesa bancaria");
    config = parameters;
  }

  @Override
  public String getDocumentName(DataRow params) {
    return "Remesa_" + params.getValue("CODIGO");
  }

  @Override
  public ReportSection2 createPrintable(Rectangle units, Connection transaction, DataRow params) {
    // Without a matching remittance row no heading is built and only the collections print.
    SQLQuery head = new SQLQuery(transaction, "SELECT CODIGO,FECHA,B.NOMBREF,TIPO FROM REMESAS,CONTACTOS B"
        + " WHERE CODIGO=? AND 'B'=B.TIPO AND BANCO=B.CODIGO");
    head.set(1, params.getValue("CODIGO"));
    head.run();
    SQLQuery lines = new SQLQuery(transaction, "SELECT FECHAVEN,DOCUMENTO,CLIENTE,C.NOMBREF,IMPORTE"
        + " FROM COBROS,COBROSREM R,CONTACTOS C WHERE R.REMESA=? AND CODIGO=R.COBRO AND 'C'=C.TIPO"
        + " AND CLIENTE=C.CODIGO ORDER BY FECHAVEN,CODIGO");
    lines.set(1, params.getValue("CODIGO"));
    lines.run();
    return new Page(units, head, lines);
  }

  /** La cabecera de la remesa y una línea por efecto. */
  class Page extends ReportSection2 {

    private final TableBuilder table;
    private final SQLQuery lines;
    private String heading;
    private BigDecimal total = Amounts.ZERO;

    Page(Rectangle units, SQLQuery head, SQLQuery lines) {
      super(units);
      this.lines = lines;
      if (head.hasNext()) {
        // TIPO C prints "Al cobro", D prints "Al descuento", and any other value prints "Gestión
        // de cobro".
        String type = String.valueOf(head.get("TIPO"));
        heading = "Remesa nº " + head.get("CODIGO") + " de " + new DateFormatter().format(head.get("FECHA"))
            + "  " + head.get("B.NOMBREF") + "  "
            + ("C".equals(type) ? "Al cobro" : "D".equals(type) ? "Al descuento" : "Gestión de cobro");
      }
      table = new TableBuilder(getBounds(), FontStyle.body);
      table.addColumn("FECHAVEN", "Vencimiento", new DateFormatter());
      table.addGap();
      table.addColumn("DOCUMENTO", "Documento", new TextFormat("XXXXXXXXXXXXXXXXXXXX"));
      table.addGap();
      table.addColumn("CLIENTE", "Cliente", new IntColumnFormat(config.getLevelLimit()));
      table.addGap();
      table.addColumn("C.NOMBREF", "Nombre");
      table.addGap();
      table.addColumn("IMPORTE", "Importe", new DecimalFormatter(12, 2));
      // The columns are kept before endGroup so that the TITULO and CABECERA groups reuse them.
      // TITULO ends at the right edge of the name column, so the total's label sits just left of
      // IMPORTE; CABECERA spans the whole table.
      ArrayList columns = table.getColumns();
      table.endGroup();
      Rectangle name = table.getColumnBounds("C.NOMBREF");
      table.addColumn("TITULO", 0, name.x + name.width, Alignment.RIGHT);
      table.addColumns(columns);
      table.endGroup();
      table.addColumn("CABECERA", 0, table.getTableBounds().width, Alignment.LEFT);
      table.addColumns(columns);
    }

    @Override
    public ReportPage getPage(int pageIndex) {
      ReportPage p = newPage();
      // Each page writes into a copy of the template table.
      TableBuilder page = new TableBuilder(table);
      int free = page.remainingLines();
      p.add(page);
      // The heading and a blank line go on the first page only, since heading is cleared
      // afterwards.
      if (heading != null) {
        page.setValue("CABECERA", (Object) heading);
        page.newLine();
        page.newLine();
        heading = null;
      }
      // Each collection's amount is added to the total as its row is printed.
      while (lines.hasNext() && page.remainingLines() > 0) {
        total = total.add(lines.getBigDecimal("IMPORTE"));
        for (String column : new String[] { "FECHAVEN", "DOCUMENTO", "CLIENTE", "C.NOMBREF", "IMPORTE" })
          page.setValue(column, lines.get(column));
        page.newLine();
        lines.next();
      }
      // The total needs more than one free line after the last collection. When the page is too
      // full, the next call prints it. Nulling total keeps it from printing twice.
      if (total != null && !lines.hasNext() && page.remainingLines() > 1) {
        page.addRule();
        page.setValue("TITULO", (Object) "Total remesa:");
        page.setValue("IMPORTE", total);
        page.underline("IMPORTE", "IMPORTE");
        total = null;
      }
      // A page that wrote nothing gives null, which ends the report, as on the call after the
      // total.
      return page.remainingLines() < free ? p : null;
    }
  }
}
