/*
 * Builds the automatic invoicing preview. The constructor queries the delivery notes and finished
 * jobs that the parameters select and files each as one line in a sorted map, by invoiced customer
 * and document. It then adds a total line after each customer's documents. getPage drains one
 * iterator over that map, so each call continues where the previous page stopped.
 */
package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import lib.util.Errors;

/**
 * Pages of the automatic invoicing preview (InvoicePreviewReport2): with the filters of the
 * invoicing (AutoInvoiceFrame's parameters), one line for each delivery note and each finished job
 * that VENFACTURAS_AUTO would invoice, by the customer it is invoiced to, with the customer's total.
 */
class InvoicePreviewSection extends ReportSection2
{
  private final TableBuilder table;
  /** The lines by customer and document: customer, document, date and amount; null for a total line. */
  private final TreeMap<String, Object[]> lines= new TreeMap<>();
  private final Iterator<Object[]> pending;

  InvoicePreviewSection(InvoicePreviewReport2 report, Rectangle area, Connection connection, DataRow params)
  {
    super(area);
    table= new TableBuilder(getArea(), FontStyle.COMPACT);
    table.addColumn("CLIENTE", "Cliente", 8);
    table.addGap();
    table.addColumn("DOCUMENTO", "Documento", 20);
    table.addGap();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.addGap();
    table.addColumn("IMPORTE", "Importe", new DecimalFormatter(10, 2, true));
    table.endGroup();
    try {
      if (params.getBoolean("ALBARANES")) {
        List<Object> values= new ArrayList<>();
        StringBuilder sql= new StringBuilder("SELECT ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,C.CFACTURAR "
          + "FROM VENALBARANES,CLIENTES C WHERE CLIENTE=C.CODIGO AND FACANYO=NULL AND NOT NOFACTURAR AND FECHA<=?");
        // FECHAFIN is always the first placeholder. criterion then appends the other conditions in
        // the same order as their values.
        values.add(params.getValue("FECHAFIN"));
        criterion(sql, values, "CLIENTE=?", params.getValue("CLIENTE"));
        criterion(sql, values, "REPRESENTANTE=?", params.getValue("REPRESENTANTE"));
        criterion(sql, values, "SERIE=?", params.getValue("SERIE"));
        criterion(sql, values, "RUTA=?", params.getValue("RUTA"));
        // A null FIRMADOS leaves signatures unfiltered. True keeps only signed notes, and false
        // keeps only unsigned ones.
        if (params.getValue("FIRMADOS") != null)
          sql.append(params.getBoolean("FIRMADOS") ? " AND FIRMA<>NULL" : " AND FIRMA=NULL");
        collect(connection, sql, values, "Albarán ");
      }
      if (params.getBoolean("TRABAJOS")) {
        List<Object> values= new ArrayList<>();
        StringBuilder sql= new StringBuilder("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FECHAFIN,IMPORTEFAC,C.CFACTURAR "
          + "FROM TRABAJOS,CLIENTES C WHERE CLIENTE=C.CODIGO AND FACANYO=NULL AND SITUACION='2' AND FECHAFIN<=?");
        values.add(params.getValue("FECHAFIN"));
        criterion(sql, values, "CLIENTE=?", params.getValue("CLIENTE"));
        criterion(sql, values, "DEPARTAMENTO=?", params.getValue("DEPARTAMENTO"));
        collect(connection, sql, values, "Trabajo ");
      }
    } catch (SQLException e) {
      throw Errors.unchecked(e);
    }
    // Each customer ends with its total.
    Integer customer= null;
    BigDecimal total= Amounts.ZERO;
    // The loop iterates a copy because it puts total lines into the map it reads. Key order makes
    // each customer's lines consecutive. For customer 7 with amounts 10 and 5, the total under key
    // 0000000007~ is 15.
    for (Object[] line : new ArrayList<>(lines.values())) {
      if (customer != null && !customer.equals(line[0]))
        lines.put(String.format("%010d~", customer), new Object[] { null, "Total cliente", null, total });
      if (!line[0].equals(customer))
        total= Amounts.ZERO;
      customer= (Integer) line[0];
      total= total.add((BigDecimal) line[3]);
    }
    // No later customer change triggers the last total, so it is added here. An empty map adds
    // none.
    if (customer != null)
      lines.put(String.format("%010d~", customer), new Object[] { null, "Total cliente", null, total });
    pending= lines.values().iterator();
  }

  private static void criterion(StringBuilder sql, List<Object> values, String condition, Object value)
  {
    // A null filter adds neither condition nor value, which keeps placeholders and values aligned.
    if (value == null) return;
    sql.append(" AND ").append(condition);
    values.add(value);
  }

  /** Adds a line for each document of the query, under the customer it is invoiced to (CFACTURAR, else its own). */
  private void collect(Connection connection, StringBuilder sql, List<Object> values, String kind) throws SQLException
  {
    try (PreparedStatement ps= connection.prepareStatement(sql.toString())) {
      for (int i= 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
      ResultSet rs= ps.executeQuery();
      while (rs.next()) {
        // A line goes under CFACTURAR when it is set, and otherwise under the document's own
        // client.
        Integer customer= (Integer) (rs.getObject("C.CFACTURAR") != null ? rs.getObject("C.CFACTURAR") : rs.getObject("CLIENTE"));
        String document= kind + rs.getObject(1) + "-" + rs.getObject(2) + "." + rs.getObject(3);
        BigDecimal amount= rs.getBigDecimal(6);
        // A null amount is stored as zero so the total can add it. A repeated customer and
        // document key replaces the earlier line.
        lines.put(String.format("%010d|%s", customer, document),
          new Object[] { customer, document, rs.getObject(5), amount == null ? Amounts.ZERO : amount });
      }
    }
  }

  @Override
  public ReportPage getPage(int page)
  {
    // Returns null once every line has been printed.
    if (!pending.hasNext()) return null;
    ReportPage p= newPage();
    // Each page starts from a copy of the layout built in the constructor.
    TableBuilder t= new TableBuilder(table);
    p.add(t);
    while (pending.hasNext() && t.remainingLines() >= 1) {
      Object[] line= pending.next();
      t.setValue("CLIENTE", line[0]);
      t.setValue("DOCUMENTO", line[1]);
      t.setValue("FECHA", line[2]);
      t.setValue("IMPORTE", line[3]);
      t.newLine();
    }
    return p;
  }
}
