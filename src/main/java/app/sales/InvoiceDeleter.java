/*
 * Deletes a batch of invoices, each given as series, number, date, subject type and contact code.
 * execute groups the input by type and series, locks every table, and then deletes one invoice at
 * a time. Customer invoices found in VENFACTURAS with a matching date and client go through the
 * VENFACTURAS_DELETE procedure. All other invoices are found in their VAT book through VatRecord,
 * checked, and deleted there. Statements are prepared lazily and released by close, which execute
 * calls both before and after the work.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

public class InvoiceDeleter extends bd4.jdbc.Procedure {
  private PreparedStatement invoiceLookup;
  private PreparedStatement deleteStatement;
  private FiscalYearResolver yearResolver;
  private VatRecord invoiceTable;

  /**
   * Identifier row layout: groupInvoices derives ANYO from FECHA and copies the other columns from
   * the input.
   */
  private static final SQLRowType rowType;

  static {
    rowType = new SQLRowType();
    rowType.add("ANYO", Types.INTEGER);
    rowType.add("SERIE", Types.CHAR);
    rowType.add("NUMERO", Types.INTEGER);
    rowType.add("FECHA", Types.DATE);
    rowType.add("CONTIP", Types.CHAR);
    rowType.add("CONCOD", Types.INTEGER);
  }

  @Override
  public void execute(XArray args) throws SQLException {
    assert args.size() == 1;
    Map map = groupInvoices((XArray) args.get(0));

    close();
    try {
      prepareLookup();
      lockTables();
      // An exception on any invoice ends the loop, so later invoices are left undeleted; the
      // finally block still releases the statements.
      deleteAll(map);
    } finally {
      close();
    }
  }

  private void lockTables() throws SQLException {
    try (Statement statement = getConnection().createStatement()) {
      showProgress("Bloqueando tablas...");
      statement.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
    }
  }

  /**
   * Keys are subject type plus series; for example, type C with series A gives "CA". Each input
   * entry must hold exactly five values. Each group is sorted in reverse SQLRow.compareTo order,
   * so deleteAll works through a group in descending order.
   */
  private Map groupInvoices(XArray list) throws SQLException {
    Map map = new HashMap();

    for (XArray values : (Iterable<XArray>) list) {
      int i = 0;
      String series = (String) values.get(i++);
      Integer number = (Integer) values.get(i++);
      XDate date = (XDate) values.get(i++);
      String type = (String) values.get(i++);
      Integer code = (Integer) values.get(i++);
      assert values.size() == i;

      SQLRow id = new SQLRow(rowType);

      id.set("ANYO", yearOf(date));
      id.set("SERIE", series);
      id.set("NUMERO", number);
      id.set("FECHA", date);
      id.set("CONTIP", type);
      id.set("CONCOD", code);

      // Agrupa por tipo de sujeto y serie
      String key = type + series;
      ArrayList group = (ArrayList) map.get(key);
      if (group == null) {
        group = new ArrayList();
        map.put(key, group);
      }

      group.add(id);
    }

    for (Object value : map.values()) {
      ArrayList group = (ArrayList) value;
      group.sort((Comparator<SQLRow>) (a, b) -> -a.compareTo(b));
    }
    return map;
  }

  /**
   * Without a VENFACTURAS table, invoiceLookup stays null. matchesClient then answers false, so
   * every invoice goes through deleteChecked.
   */
  private void prepareLookup() {
    if (hasTable("VENFACTURAS"))
      invoiceLookup = prepare(
          "SELECT CLIENTE,FECHA FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
  }

  private Integer yearOf(XDate date) throws SQLException {
    if (yearResolver == null) {
      yearResolver = new FiscalYearResolver();
      yearResolver.attach(this);
    }

    return yearResolver.yearOf(date);
  }

  private void deleteAll(Map map) throws SQLException {
    int index = 1;

    // HashMap fixes no order between groups, only within them. The progress counter runs from 1
    // across all groups.
    for (Object value : map.values()) {
      ArrayList group = (ArrayList) value;
      for (Object element : group) {
        SQLRow row = (SQLRow) element;

        showProgress("Borrando factura", index++);
        deleteRow(row);
      }
    }
  }

  private void deleteRow(SQLRow row) throws SQLException {
    Integer year = row.getInteger("ANYO");
    String series = row.getString("SERIE");
    Integer number = row.getInteger("NUMERO");
    XDate date = row.getDate("FECHA");
    String type = row.getString("CONTIP");
    Integer contact = row.getInteger("CONCOD");

    if ("C".equals(type)) {
      if (matchesClient(year, series, number, date, contact)) {
        callDelete(year, series, number);
        return;
      }
    }

    deleteChecked(year, series, number, date, type, contact);
  }

  private void callDelete(Integer year, String series, Integer number) throws SQLException {
    if (deleteStatement == null)
      deleteStatement = prepare("CALL VENFACTURAS_DELETE (?,?,?)");

    int i = 1;
    deleteStatement.setObject(i++, year);
    deleteStatement.setObject(i++, series);
    deleteStatement.setObject(i++, number);
    deleteStatement.executeUpdate();
  }

  /**
   * Deletes from the book chosen by tableFor only if the invoice exists and its FECHAREG, CONTIP
   * and CONCOD equal the requested date, type and contact. Otherwise it throws SQLException and
   * deletes nothing for that invoice.
   */
  private void deleteChecked(Integer year, String series, Integer number,
      XDate date, String type, Integer contact) throws SQLException {
    if (invoiceTable == null) {
      invoiceTable = new VatRecord();
      invoiceTable.attach(this);
    }

    invoiceTable.prepareRecord(tableFor(type));
    if (!invoiceTable.find(year, series, number))
      throw new SQLException("No existe la factura: "
          + year + "-" + series + "." + number);
    SQLRow row = invoiceTable.getRow();

    if (!date.equals(row.get("FECHAREG")) ||
        !type.equals(row.get("CONTIP")) ||
        !contact.equals(row.get("CONCOD")))
      throw new SQLException(
          "La fecha y el sujeto pasivo no coinciden en la factura: "
              + year + "-" + series + "." + number);

    invoiceTable.delete();
  }

  /**
   * Returns false when there is no lookup or no VENFACTURAS row for year, series and number.
   * Returns true when FECHA and CLIENTE equal the given date and contact. An existing row that
   * differs throws instead of falling back to the VAT book.
   */
  private boolean matchesClient(Integer year, String series, Integer number,
      XDate date, Integer contact) throws SQLException {
    if (invoiceLookup == null)
      return false;

    int i = 1;
    invoiceLookup.setObject(i++, year);
    invoiceLookup.setObject(i++, series);
    invoiceLookup.setObject(i++, number);
    ResultSet rs = invoiceLookup.executeQuery();

    if (!rs.next())
      return false;
    if (!date.equals(rs.getObject("FECHA")) ||
        !contact.equals(rs.getObject("CLIENTE")))
      throw new SQLException("La fecha y el cliente no coinciden en la factura: "
          + year + "-" + series + "." + number);

    return true;
  }

  private String tableFor(String type) {
    switch (type) {
      case "C":
        return "IVAREP";

      case "P":
      case "A":
        return "IVASOP";
    }
    throw new AssertionError();
  }

  /**
   * The two statements are nulled so the lazy checks prepare them again. The year resolver and VAT
   * record are closed but stay referenced.
   */
  @Override
  public void close() {
    closeQuietly(invoiceLookup);
    invoiceLookup = null;
    closeQuietly(deleteStatement);
    deleteStatement = null;
    closeQuietly(yearResolver);
    closeQuietly(invoiceTable);
  }
}
