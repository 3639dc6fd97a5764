/*
 * Produces a paginated receipts listing from one SQL query that runs once, when the object is
 * built. The query can be narrowed by a due-date range and by a client, both taken from the
 * parameter row. Each getPage call keeps reading from that shared cursor and prints one line per
 * receipt, with its amount converted by the exchange rate. A client subtotal is inserted whenever
 * the client changes. Because the running totals live in fields, pages must be requested in order.
 * When the cursor runs out, the last client total and the grand total are printed, and a page with
 * no detail rows comes back as null.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class ReceiptsReport extends ReportSection2 {

  /**
   * Shared cursor: each page resumes at the row where the previous page stopped.
   */
  private SQLQuery        query;
  /**
   * Column template that every page copies.
   */
  private TableBuilder    grid;

  private DecimalFormatter
                          amountFormat = new DecimalFormatter(12, 2);

  /**
   * Sum of the converted amounts for the current client; it is reset whenever the client changes.
   */
  private BigDecimal      clientTotal = BigDecimal.valueOf(0);
  /**
   * Sum of the converted amounts across all pages.
   */
  private BigDecimal      grandTotal = BigDecimal.valueOf(0);

  final ReceiptsListing   owner;


  ReceiptsReport(ReceiptsListing owner, Rectangle margins, Connection con, DataRow p) {
    super(margins);
    this.owner = owner;

    // This call needs owner to be set already, because the code column width comes from
    // owner.company.
    initColumns();

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,DOCUMENTO,");
    sb.append("FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,GESCODIGO,");
    sb.append("B.NOMBREF,R.REMESA,CAMBIO,IMPORTE ");
    sb.append("FROM COBROS,CLIENTES L,CONTACTOS C,");
    sb.append("FORMASPAGO F,CONTACTOS B,COBROSREM R ");
    sb.append("WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
    sb.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
    sb.append("AND GESTIPO=B.TIPO AND GESCODIGO=B.CODIGO ");
    sb.append("AND CODIGO=R.COBRO");

    ArrayList<Object> args = new ArrayList<>();

    Object ini;
    // Each optional filter appends one placeholder and pushes its value, so args stays in the same
    // order as the question marks.
    if (null != (ini = p.getValue("FECHAINI"))) {
      sb.append(" AND FECHAVEN>=?");
      args.add(ini);
    }
    Object fin;
    if (null != (fin = p.getValue("FECHAFIN"))) {
      sb.append(" AND FECHAVEN<=?");
      args.add(fin);
    }

    sb.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
    sb.append(" INDEX SITUACION='3'");

    // With a client, the INDEX clause is extended and the date values are pushed a second time:
    // client plus both dates gives five arguments (ini, fin, cli, ini, fin).
    Object cli;
    if (null != (cli = p.getValue("CLIENTE"))) {
      sb.append(",CLIENTE=?");
      args.add(cli);
      if (null != (ini = p.getValue("FECHAINI"))) {
        sb.append(",FECHAVEN>?");
        args.add(ini);
      }
      if (null != (fin = p.getValue("FECHAFIN"))) {
        sb.append(",FECHAVEN<?");
        args.add(fin);
      }
    }

    query = new SQLQuery(con, sb.toString());
    // Placeholders are numbered from 1.
    int k = 1;
    for (Object arg : args) {
      query.set(k++, arg);
    }
    query.run();

  }

  private void initColumns() {

    IntColumnFormat codes = new IntColumnFormat(owner.company.getLevelLimit());
    DateFormatter dates = new DateFormatter(false);

    grid = new TableBuilder(getArea(), FontStyle.BODY);

    grid.addColumn("CLIENTE", "", codes);
    grid.addGap();
    grid.addColumn("C.NOMBREF", "Cliente", -9);
    grid.addGap();
    grid.addColumn("FECHAVEN", "Vencim.", dates);
    grid.addGap();
    grid.addColumn("DOCUMENTO", "Documento", -6);
    grid.addGap();
    grid.addColumn("FECHADOC", "F. doc.", dates);
    grid.addGap();
    grid.addColumn("FORMAPAGO", "", new IntColumnFormat(2));
    grid.addGap();
    grid.addColumn("F.NOMBRE", "Forma pago", -5);
    grid.addGap();
    grid.addColumn("GESCODIGO", "", codes);
    grid.addGap();
    grid.addColumn("GESNOMBRE", "Banco", -4);
    grid.addGap();
    grid.addColumn("REMESA", "Rem.", new IntColumnFormat(6));
    grid.addGap();
    grid.addColumn("IMPORTE", "Importe", new DecimalFormatter(9, 2));

    // The detail columns are captured before the group is closed so the totals group can reuse the
    // same layout.
    ArrayList cols = grid.getColumns();
    grid.endGroup();

    // Línea de totales, alineada hasta el final de la columna de importes
    grid.addColumns(cols);
    // The TOTAL span runs from 0 to the right edge of IMPORTE, so the right-aligned total text
    // ends under the amounts.
    grid.addColumn("TOTAL", -1, Alignment.RIGHT);
    Rectangle p = grid.getColumnBounds("IMPORTE");
    grid.setSpan(0, p.x + p.width);
    grid.addColumn("TEXTO", FontStyle.TEXT, -1);

    grid.endGroup();

  }

  @Override
  public ReportPage getPage(int num) throws SQLException {

    boolean some = false;
    ReportPage page = newPage();

    TableBuilder t = new TableBuilder(grid);
    page.add(t);

    // A detail row is printed only while spare lines remain at the foot of the page, which leaves
    // room for the two-line subtotal that may follow it.
    while ((t.remainingLines() > 3 && query.hasNext())
        || (t.remainingLines() > 2 && query.hasNext2())) {

      BigDecimal exchange = query.getBigDecimal("CAMBIO");

      // The amount is IMPORTE times CAMBIO, rounded half-up to two decimals; for example 10.00 ×
      // 1.0005 = 10.005000, which becomes 10.01.
      BigDecimal amount = query.getBigDecimal("IMPORTE")
          .multiply(exchange).setScale(2, RoundingMode.HALF_UP);

      // Totals add the rounded amount, so they match the sum of the printed values.
      grandTotal = grandTotal.add(amount);
      clientTotal = clientTotal.add(amount);

      t.setValue("CLIENTE", query.get("CLIENTE"));
      t.setValue("C.NOMBREF", query.get("C.NOMBREF"));
      t.setValue("FECHAVEN", query.get("FECHAVEN"));
      t.setValue("DOCUMENTO", query.get("DOCUMENTO"));
      t.setValue("FECHADOC", query.get("FECHADOC"));
      t.setValue("FORMAPAGO", query.get("FORMAPAGO"));
      t.setValue("F.NOMBRE", query.get("F.NOMBRE"));
      t.setValue("GESCODIGO", query.get("GESCODIGO"));
      // The bank name, selected as B.NOMBREF, goes into the GESNOMBRE column.
      t.setValue("GESNOMBRE", query.get("B.NOMBREF"));
      t.setValue("REMESA", query.get("R.REMESA"));
      t.setValue("IMPORTE", amount);
      t.newLine("CLIENTE", "IMPORTE");

      some = true;

      // The client is read before advancing so it can be compared with the next row's client.
      Object client = query.get("CLIENTE");
      query.next();

      // Cambio de cliente: total parcial
      if (query.hasNext() &&
          !client.equals(query.get("CLIENTE"))) {

        t.setValue("TOTAL", (Object) ("Total:    " +
            amountFormat.format(clientTotal)));
        t.newLine();
        t.newLine();

        clientTotal = BigDecimal.valueOf(0);
      }

    }

    // This runs on the page where the cursor runs out; if a later call repeats it, the page is
    // still discarded because that call returns null.
    if (!query.hasNext()) {
      t.setValue("TOTAL", (Object) ("Total:    " +
          amountFormat.format(clientTotal)));
      t.newLine();
      t.newLine();

      t.setValue("TOTAL", (Object) ("Total general:    " +
          amountFormat.format(grandTotal)));
      t.newLine();
    }

    // Null tells the caller that there are no more pages.
    return some ? page : null;
  }

}
