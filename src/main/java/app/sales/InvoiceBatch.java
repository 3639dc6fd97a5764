/*
 * Selects the invoices of one year from VENFACTURAS, optionally narrowed by series, number bounds
 * and date bounds, and passes each row's key to an InvoiceFileStore together with the caller's XML
 * bytes, signature bytes and signed flag. execute reads the parameters, keeps the byte arrays and
 * flag in fields so storeRow can reuse them for every row, then walks the result set. The storer
 * is created on the first row, and close releases it and the query.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/** This server method can create the XML and PDF files for the selected electronic invoices. */
public class InvoiceBatch extends ProgressRowsProcedure {

  /**
   * Kept as a field so close can release the statement after execute has read its results.
   */
  private PreparedStatement invoiceQuery;
  private InvoiceFileStore   invoiceStorer;
  private byte[] xmlBytes, signatureBytes;
  private boolean signed;

  @Override
  public void execute(XArray params) throws SQLException {
    // Parameters are positional: year, series, first and last number, first and last date, XML
    // bytes, signature bytes, signed flag.
    int k = 0;
    Integer year = (Integer) params.get(k++);
    String series = (String) params.get(k++);

    Integer fromNumber = (Integer) params.get(k++);
    Integer toNumber = (Integer) params.get(k++);

    XDate from = XDate.get(params.get(k++));
    XDate to = XDate.get(params.get(k++));

    xmlBytes = (byte[]) params.get(k++);
    signatureBytes = (byte[]) params.get(k++);
    signed = params.getBoolean(k++);
    assert params.size() == k;

    ResultSet rs = queryInvoices(year, series, fromNumber, toNumber, from, to);
    while (rs.next())
      storeRow(rs);
  }

  /**
   * Overridable factory for the storer, called at most once per instance, from storeRow.
   */
  protected InvoiceFileStore createStorer() {
    return new InvoiceFileStore();
  }

  private ResultSet queryInvoices(Integer year, String series,
                    Integer fromNumber, Integer toNumber, XDate from, XDate to) throws SQLException {

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS ");
    // The dates are inclusive bounds, and so are the number bounds below (an INDEX bound includes
    // its value). fromNumber 10 and toNumber 20 select numbers 10 to 20.
    if (from != null)
      sql.append("WHERE FECHA>='" + from + "' ");
    if (to != null)
      sql.append((from == null) ? "WHERE" : "AND").append(" FECHA<='" + to + "' ");
    // The year bound is always present. Series is the only placeholder, so it is parameter 1.
    // Example: year 2023, series "A", fromNumber 10 gives "... INDEX ANYO=2023,SERIE=?,NUMERO>10".
    sql.append("ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=" + year);
    if (series != null)
      sql.append(",SERIE=?");
    if (fromNumber != null)
      sql.append(",NUMERO>" + fromNumber);
    if (toNumber != null)
      sql.append(",NUMERO<" + toNumber);

    invoiceQuery = prepare(sql.toString());
    if (series != null)
      invoiceQuery.setObject(1, series);
    return invoiceQuery.executeQuery();
  }

  private void storeRow(ResultSet rs) throws SQLException {
    Integer year = (Integer) rs.getObject("ANYO");
    String series = rs.getString("SERIE");
    Integer number = (Integer) rs.getObject("NUMERO");

    // Created and attached on the first row only, so an empty selection never builds a storer.
    if (invoiceStorer == null) (invoiceStorer = createStorer()).attach(this);
    // Progress label such as "2023-A.15" for year 2023, series A, number 15.
    showProgress(year + "-" + series + '.' + number);
    invoiceStorer.storeInvoice(year, series, number, xmlBytes, signatureBytes, signed);
  }

  @Override
  public void close() {
    closeQuietly(invoiceQuery);  invoiceQuery = null;
    closeQuietly(invoiceStorer);
  }
}
