/*
 * Window for special tariffs: a tariff editor that hosts the price, discount and family pages as
 * tabs, plus spreadsheet export and CSV import of a tariff's rows. Export selects the current
 * tariff's rows from a table and writes them to an xlsx file. Import deletes that tariff's rows
 * from a table, reinserts the CSV records in batches through a MULTI_INSERT call, then refreshes
 * the tariff editor. Both read the current tariff from tariffPanel.code.
 */
package app.sales;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lib.io.CsvFileInput;
import lib.io.XlsxFileOutput;
import lib.util.Errors;
import lib.util.TextUtil;
import lib.util.XArray;
import lombok.SneakyThrows;

public class SpecialTariffWindow extends BaseFrame {

  TariffEditor tariffPanel;
  PriceTariffPage pricesPanel;
  DiscountEditor discountPanel;
  FamilyTariffPage familyPanel;
  TariffUpdateDialog updateDialog;
  final String moduleCode;

  public SpecialTariffWindow(AppContext2 ac, AccountingParams ap) {
    this(ac, ap, true);
  }

  public SpecialTariffWindow(AppContext2 ac, AccountingParams ap, boolean buildNow) {
    super(ac);
    setResizable(true);
    // moduleCode holds the currency symbol from the accounting parameters.
    moduleCode = ap.getCurrencySymbol();

    if (buildNow) {
      buildPanels();
    }
  }

  /**
   * tariffPanel is created first because DiscountEditor uses owner2.tariffPanel as its master.
   * tariffPanel.buildPanel runs last because it calls buildPanel on the three pages.
   */
  protected void buildPanels() {
    tariffPanel = new TariffEditor(this);
    pricesPanel = createPricesPanel();
    discountPanel = new DiscountEditor(this);
    familyPanel = new FamilyTariffPage(this);
    tariffPanel.buildPanel();
  }

  protected PriceTariffPage createPricesPanel() {
    return new PriceTariffPage(this, true);
  }

  public static TableDefinition descriptor(AppContext2 ac) {
    return new TableDefinition(ac, "Tarifas especiales", "TARIFAS", -10, 30);
  }

  /**
   * Asks for a target file with a save dialog and writes the current tariff's rows to it;
   * cancelling the dialog does nothing.
   */
  void importXlsx(String title, String tableName, Map sheetFields)
          throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

    FileChooser c = new FileChooser();
    c.setTitle(title);
    c.setFileName(tableName.toLowerCase());
    c.setExtension("xlsx");
    if (!c.showSaveDialog(getContext())) {
      return;
    }

    run(() -> runXlsxImport(tableName, sheetFields, c.getFile()));
  }

  @SneakyThrows
  private void runXlsxImport(String tableName, Map sheetFields, File target) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ");
    // Map keys are the source columns, and the trailing comma is cut below. Example: keys ARTICULO
    // and FECHA give SELECT ARTICULO,FECHA FROM <tableName> ORDER BY TARIFA INDEX TARIFA=?.
    for (String field : (Set<String>) sheetFields.keySet()) {
      sql.append(field).append(',');
    }
    sql.setLength(sql.length() - 1);
    sql.append(" FROM ").append(tableName);
    sql.append(" ORDER BY TARIFA INDEX TARIFA=?");

    Connection con = getConnection();
    try (
            XlsxFileOutput w = new XlsxFileOutput(target);
            PreparedStatement ps = con.prepareStatement(sql.toString());) {

      // The header row uses the map values. The key and value views of the same map are walked in
      // the same order, so each title sits above its column.
      for (String targetField : (Collection<String>) sheetFields.values()) {
        w.addCell(targetField);
      }
      w.endRow();

      ps.setObject(1, tariffPanel.code.getObject());
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        for (String srcField : (Set<String>) sheetFields.keySet()) {
          w.addCell(rs.getObject(srcField));
        }
        w.endRow();
      }
    }
  }

  void importCsv(String title, String tableName, Map fields)
          throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {

    FileChooser c = new FileChooser();
    c.setTitle(title);
    c.setExtension("csv");
    if (!c.choose(getContext())) {
      return;
    }

    run(() -> runCsvImport(tableName, fields, c.getFile()));
  }

  @SneakyThrows
  private void runCsvImport(String tableName, Map fields, File source) {
    // Only these two discount tables get the extra DESCUENTO column, computed from DTO1, DTO2 and
    // DTO3.
    boolean isDiscountTable = tableName.equals("TARIFASDTO") || tableName.equals("TARIFASFAM");
    BigDecimal[] disc = !isDiscountTable ? null : new BigDecimal[3];

    String tariff = tariffPanel.code.getString();
    // Column list for MULTI_INSERT: TARIFA first, then the field names in key order, then
    // DESCUENTO for discount tables. Each row below is built in this same order.
    String headers = "TARIFA," + TextUtil.join(fields.keySet());
    if (disc != null) {
      headers += ",DESCUENTO";
    }

    Connection con = getConnection();
    XArray buf = new XArray();

    try (
            CsvFileInput r = new CsvFileInput(source);
            PreparedStatement del = con.prepareStatement("DELETE FROM " + tableName + " WHERE TARIFA=?");
            PreparedStatement ins = con.prepareStatement("CALL MULTI_INSERT (?,?,?)");) {

      // Every existing row of this tariff is removed before any CSV record is inserted.
      del.setObject(1, tariff);
      del.executeUpdate();

      ins.setObject(1, tableName);
      ins.setObject(2, headers);

      buf.clear();
      // next() is called once before the first test and again after each row.
      for (r.next(); r.hasNext(); r.next()) {
        XArray row = new XArray(fields.size() + 2);
        buf.add(row);

        row.add(tariff);
        for (String srcField : (Set<String>) fields.keySet()) {
          switch (srcField) {
            case "FAMILIA":
            case "ARTICULO":
              row.add(r.readString(15));
              break;
            case "DTO1":
            case "DTO2":
            case "DTO3":
              // The index comes from the field name: DTO2 gives the substring "2", so i = 1.
              int i = Integer.parseInt(srcField.substring(3)) - 1;
              row.add(disc[i] = r.readBigDecimal());
              break;
            case "FECHA":
              row.add(r.readDate());
              break;
            default:
              row.add(r.readBigDecimal());
          }
        }
        if (disc != null) {
          row.add(AmountMath.combineDiscounts(disc));
        }

        // Rows are sent in batches once the buffer holds 1001 of them. For example, 2500 records
        // go as 1001 and 1001, then 498 after the loop.
        if (buf.size() > 1_000) {
          ins.setObject(3, buf);
          ins.executeUpdate();
          buf.clear();
        }

        assert !r.hasMoreColumns();
      }

      if (!buf.isEmpty()) {
        ins.setObject(3, buf);
        ins.executeUpdate();
      }
    }

    // The refresh is queued on the AWT event thread, and any error it raises is reported instead
    // of thrown.
    EventQueue.invokeLater(() -> {
      try {
        tariffPanel.refresh();
      } catch (Exception ex) {
        Errors.report(ex);
      }
    });
  }

}
