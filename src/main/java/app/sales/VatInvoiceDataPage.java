/*
 * Fills the report's issuer, customer, payment and text fields from the company settings and three
 * lookups, reads the invoice lines, then lays them on tables of lines through paginate. The
 * constructor must run readLines and build both layouts before paginate, because paginate takes
 * each page's body area from those layouts. The pages of one copy are kept once in bodies; getPage
 * maps every page number of every copy back onto them by remainder. The page count and the
 * first-page and split markers set on the invoice all follow from the number of bodies and copies.
 */
package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of the print of an issued-VAT invoice (VatInvoiceReport): reads the issuer, the
 * customer, the print format (FORIVAREP) and the lines (IVAREPLIN) of the invoice, makes the
 * report's layouts, and gives the pages of its lines, with the VAT breakdown and the total after
 * the last one, once for each copy.
 */
class VatInvoiceDataPage extends ReportSection2
{
  /**
   * The report whose fields this class fills, and whose layouts and lines it reads back.
   */
  final VatInvoiceReport invoice;
  /** The pages of the lines of one copy; the copies repeat them. */
  private final List<TableBuilder> bodies= new ArrayList<>();
  /**
   * How many times the pages of bodies are printed; at least 1.
   */
  private final int copies;

  VatInvoiceDataPage(VatInvoiceReport invoice, Rectangle area, Connection con) throws SQLException
  {
    super(area);
    this.invoice= invoice;
    AccountingParams company= invoice.owner.settings;
    invoice.issuerName= company.getName();
    invoice.issuerAddress= company.getAddress();
    invoice.issuerTown= join(company.getPostalCode(), company.getCity());
    invoice.issuerTaxId= company.getTaxId();
    // A contact that is not found gives a row of nulls (see read), so the customer fields print
    // empty rather than failing.
    DataRow customer= read(con, "SELECT NOMBREF,DOMICILIO,CPOSTAL,POBLACION FROM CONTACTOS WHERE TIPO=? AND CODIGO=?",
      invoice.contributorType, invoice.accountCode);
    invoice.customerName= customer.getString("NOMBREF");
    invoice.customerAddress= customer.getString("DOMICILIO");
    invoice.customerTown= join(customer.getString("CPOSTAL"), customer.getString("POBLACION"));
    invoice.paymentText= read(con, "SELECT NOMBRE FROM FORMASPAGO WHERE CODIGO=?", invoice.paymentMethod).getString("NOMBRE");
    // The print format is chosen by invoice.sequenceStart; its SUPLIDOS caption is passed to
    // paginate and the row itself to both layouts.
    DataRow format= read(con, "SELECT TITULO,FECHAOPE,XFECHAOPE,FFECHAOPE,COPIA,SUPLIDOS,PIE FROM FORIVAREP WHERE CODIGO=?",
      invoice.sequenceStart);
    invoice.headerText= format.getString("TITULO") == null ? "Factura" : format.getString("TITULO");
    invoice.footerText= format.getString("PIE") == null ? "" : format.getString("PIE");
    invoice.noteText= invoice.observations;
    readLines(con);

    // The even layout has the full header (issuer and customer) and is used for the first page of
    // lines; the odd one shows only the title and number.
    invoice.evenPage= new VatInvoiceLayout(invoice, area, true, format);
    invoice.oddPage= new VatInvoiceLayout(invoice, area, false, format);
    paginate(format.getString("SUPLIDOS"));
    // Zero or negative invoice.startRow still prints one copy.
    copies= Math.max(1, invoice.startRow);
    // The first page of each copy shows the issuer and the customer; the copies come after the split.
    for (int c= 0; c < copies; c++)
      invoice.firstPageRows.set(c * bodies.size() + 1);
    // The first page of the second copy; the layouts print the copy's foot text from this page on.
    invoice.splitRow= bodies.size() + 1;
    pageCount= bodies.size() * copies;
  }

  private static String join(String postalCode, String town)
  {
    // A null postal code leaves the town alone; otherwise two spaces separate them, e.g. "28001
    // Madrid".
    return postalCode == null ? town : postalCode + "  " + town;
  }

  /** The first row of a query with the values given, or a row of nulls when there is none. */
  private static DataRow read(Connection con, String sql, Object... values) throws SQLException
  {
    try (PreparedStatement ps= con.prepareStatement(sql)) {
      for (int i= 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      try (ResultSet rs= ps.executeQuery()) {
        // Column labels name the row's fields, so an alias in the SQL becomes the key read by
        // getString.
        int n= rs.getMetaData().getColumnCount();
        String[] names= new String[n];
        for (int i= 0; i < n; i++)
          names[i]= rs.getMetaData().getColumnLabel(i + 1);
        DataRow row= new DataRow(names);
        if (rs.next())
          for (int i= 0; i < n; i++)
            row.set(names[i], rs.getObject(i + 1));
        return row;
      }
    }
  }

  /** The lines of the invoice, in the report's columns, with their amounts. */
  private void readLines(Connection con) throws SQLException
  {
    try (PreparedStatement ps= con.prepareStatement(
      "SELECT DESCRIP,REFERENCIA,UNIDADES,PRECIO,IVAPOR FROM IVAREPLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? ORDER BY LINEA")) {
      ps.setObject(1, invoice.year);
      ps.setObject(2, invoice.series);
      ps.setObject(3, invoice.number);
      try (ResultSet rs= ps.executeQuery()) {
        while (rs.next()) {
          DataRow line= new DataRow(invoice.columnNames);
          line.set("TEXTO", rs.getString(1));
          line.set("REFERENCIA", rs.getString(2));
          BigDecimal units= rs.getBigDecimal(3), price= rs.getBigDecimal(4);
          line.set("UNIDADES", units);
          line.set("PRECIO", price);
          // The amount is units times price rounded half up to cents, e.g. 3 × 1.2345 = 3.7035
          // gives 3.70; it stays unset when either is null.
          if (units != null && price != null)
            line.set("IMPORTE", units.multiply(price).setScale(2, java.math.RoundingMode.HALF_UP));
          line.set("IVAPOR", rs.getBigDecimal(5));
          invoice.lines.add(line);
        }
      }
    }
  }

  /** A table of lines for a page of the layout given, under its header. */
  private static TableBuilder linesTable(VatInvoiceLayout layout)
  {
    // The table fills the body area of the layout given, between its header and the taller of its
    // two footers.
    TableBuilder table= new TableBuilder(layout.getBodyArea(), FontStyle.NORMAL);
    table.addColumn("REFERENCIA", "Referencia", 70);
    table.addGap();
    table.addColumn("TEXTO", "Concepto", -1);
    table.addGap();
    table.addColumn("UNIDADES", "Unidades", new DecimalFormatter(10, 3, false));
    table.addGap();
    table.addColumn("PRECIO", "Precio", new DecimalFormatter(12, 4, false));
    table.addGap();
    table.addColumn("IVAPOR", "% IVA", new DecimalFormatter(5, 2));
    table.addGap();
    table.addColumn("IMPORTE", "Importe", new DecimalFormatter(13, 2));
    table.printHeaders(table.getColumns());
    table.addRule();
    return table;
  }

  /** Lays the lines of one copy on pages, then the totals of the invoice on the last one. */
  private void paginate(String suppliesCaption)
  {
    TableBuilder table= linesTable(invoice.evenPage);
    bodies.add(table);
    for (Object o : invoice.lines) {
      DataRow line= (DataRow) o;
      // A full page starts a new table on the short-header layout.
      if (table.remainingLines() < 1) {
        table= linesTable(invoice.oddPage);
        bodies.add(table);
      }
      for (String column : new String[] { "REFERENCIA", "TEXTO", "UNIDADES", "PRECIO", "IVAPOR", "IMPORTE" })
        if (line.getValue(column) != null)
          table.setValue(column, line.getValue(column));
      table.newLine();
    }
    DecimalFormatter rate= new DecimalFormatter(5, 2);
    List<Object[]> totals= new ArrayList<>();
    for (int i= 1; i <= 5; i++)
      if (invoice.ivaBases[i] != null && invoice.ivaBases[i].signum() != 0) {
        totals.add(new Object[] { "Base imponible al " + rate.format(invoice.ivaRates[i]) + " %", invoice.ivaBases[i] });
        totals.add(new Object[] { "IVA " + rate.format(invoice.ivaRates[i]) + " %", invoice.ivaAmounts[i] });
        if (invoice.surchargeAmounts[i] != null && invoice.surchargeAmounts[i].signum() != 0)
          totals.add(new Object[] { "Recargo de equivalencia " + rate.format(invoice.surchargeRates[i]) + " %", invoice.surchargeAmounts[i] });
      }
    if (invoice.exemptBase != null && invoice.exemptBase.signum() != 0)
      totals.add(new Object[] { "Base exenta", invoice.exemptBase });
    if (invoice.suppliesAmount != null && invoice.suppliesAmount.signum() != 0)
      totals.add(new Object[] { suppliesCaption == null ? "Suplidos" : suppliesCaption, invoice.suppliesAmount });
    if (invoice.withholdingAmount != null && invoice.withholdingAmount.signum() != 0)
      totals.add(new Object[] { "Retención " + rate.format(invoice.withholdingRate) + " %", invoice.withholdingAmount.negate() });
    totals.add(new Object[] { "Total factura", invoice.totalAmount });
    if (invoice.paymentText != null)
      totals.add(new Object[] { "Forma de pago: " + invoice.paymentText, null });
    if (invoice.noteText != null)
      totals.add(new Object[] { invoice.noteText, null });
    // The block needs one line per total plus the blank line written before it; if it doesn't fit,
    // it moves whole to a new page and is not split.
    if (table.remainingLines() < totals.size() + 1) {
      table= linesTable(invoice.oddPage);
      bodies.add(table);
    }
    table.newLine();
    for (Object[] total : totals) {
      table.setValue("TEXTO", total[0]);
      if (total[1] != null)
        table.setValue("IMPORTE", total[1]);
      table.newLine();
    }
  }

  @Override
  public ReportPage getPage(int ix)
  {
    if (ix > bodies.size() * copies)
      return null;
    ReportPage page= newPage();
    // Page numbers start at 1 and cycle through the bodies, e.g. with 2 bodies and 3 copies, page
    // 5 shows bodies[0], the first page of the third copy.
    page.add(bodies.get((ix - 1) % bodies.size()));
    return page;
  }
}
