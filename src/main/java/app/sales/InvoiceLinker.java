/*
 * Links a sales invoice to the delivery notes (VENALBARANES) and jobs (TRABAJOS) it was billed
 * from, or undoes that link. execute reads an unlinking flag and an id array. Linking first checks
 * that totals recomputed by InvoiceBuilder from the chosen documents match the invoice row. It
 * then writes the invoice key into each document, posts VAT through VatRecord when asked, and adds
 * each linked document's total to the customer's "PDTFACT" balance. Unlinking runs the inherited
 * unlink, clears the print flag, subtracts those balances while the documents still carry the
 * invoice key, and then clears the keys.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XArray;

/** This server method (un)links invoices to the documents from which they are derived. */
public class InvoiceLinker extends DocumentTask {

  /**
   * Prepared lazily and reused; close releases them all.
   */
  private PreparedStatement ivaQuery, invoiceQuery, printFlagUpdate, deliveryNoteQuery,
                            deliveryNoteLink, jobQuery, jobLink;

  private InvoiceBuilder    totalsCalculator;
  private AccountBalanceUpdater       accountPoster;
  private VatRecord             taxPoster;

  @Override
  public void execute(XArray params) throws SQLException {

    boolean unlinking = (Boolean) params.get(0);
    XArray ids = (XArray) params.get(1);

    assert params.size() == 2;

    // ids holds year, series and number. When linking, these are followed by delivery note ids,
    // job ids, the VAT flag and the recargo flag, in that order.
    int k = 0;
    Integer year = (Integer) ids.get(k++);
    String series = (String) ids.get(k++);
    Integer number = (Integer) ids.get(k++);

    if (unlinking) {
      assert k == ids.size();
      unlinkInvoice(year, series, number);
    }
    else {
      XArray deliveryNotes = (XArray) ids.get(k++);
      XArray jobs = (XArray) ids.get(k++);
      boolean ivaPosting = (Boolean) ids.get(k++);
      boolean reCharge = (Boolean) ids.get(k++);

      assert k == ids.size();

      linkInvoice(year, series, number, deliveryNotes, jobs, ivaPosting, reCharge);
    }
  }

  @Override
  protected void unlinkInvoice(Integer year, String series, Integer number) throws SQLException {
    super.unlinkInvoice(year, series, number);
    clearPrintFlag(year, series, number);
    postCollections(year, series, number, true);
    clearDocumentLinks("VENALBARANES", year, series, number);
    clearDocumentLinks("TRABAJOS", year, series, number);
  }

  /** Links the invoice to the entities from which is derived, verifying that all totals match. */
  private void linkInvoice(Integer year, String series, Integer number, XArray deliveryNotes,
                           XArray jobs, boolean posting, boolean reCharge) throws SQLException {

    // At least one list must be non-null and non-empty; otherwise an error is thrown before
    // anything is written.
    if (deliveryNotes != null && !deliveryNotes.isEmpty()
     || jobs          != null && !jobs.isEmpty()         ) {

      // Totals are verified before startLink and any update, so a mismatch throws before rows
      // change.
      verifyTotals(year, series, number, deliveryNotes, jobs);
      super.startLink(year, series, number);

      updateDeliveryNotes(deliveryNotes, year, series, number);
      updateJobs(jobs, year, series, number);

      postTaxes(year, series, number, posting, reCharge);
      postCollections(year, series, number, false);
    }
    else throw new SQLException("No ha seleccionado ning\u00FAn documento.");
  }

  /** Clears the print flag of the invoice. */
  private void clearPrintFlag(Integer year, String series, Integer number) throws SQLException {

    if (printFlagUpdate == null)
      printFlagUpdate = prepare("UPDATE VENFACTURAS SET IMPRIMIR=FALSE" +
                                                   " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int k = 1;
    printFlagUpdate.setObject(k++, year);
    printFlagUpdate.setObject(k++, series);
    printFlagUpdate.setObject(k++, number);

    // Zero updated rows means no invoice has that key, and this is reported as an error.
    if (printFlagUpdate.executeUpdate() == 0) throw new SQLException("No se ha encontrado el registro.");
  }

  /** Removes the invoice id from the rows in the given document table. */
  private void clearDocumentLinks(String tableName, Integer year, String series, Integer number) throws SQLException {

    // The table name varies between calls, so this statement is prepared per call and closed by
    // try-with-resources rather than cached.
    String sql = "UPDATE " + tableName + " SET FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL"
               + " WHERE FACANYO=? AND FACSERIE=? AND FACNUMERO=?";
    try (PreparedStatement ps = prepare(sql)) {
      int k = 1;
      ps.setObject(k++, year);
      ps.setObject(k++, series);
      ps.setObject(k++, number);
      ps.executeUpdate();
    }
  }

  /** Links the invoice to the given delivery notes. */
  private void updateDeliveryNotes(XArray deliveryNotes, Integer year, String series, Integer number) throws SQLException {

    // Delivery notes are keyed by ANYO, SERIE and NUMERO, bound as parameters 4 to 6.
    if (deliveryNoteLink == null)
      deliveryNoteLink = prepare("UPDATE VENALBARANES SET FACANYO=?,FACSERIE=?,FACNUMERO=?" +
                                                  " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    applyInvoiceLink(deliveryNoteLink, deliveryNotes, year, series, number);
  }

  /** Links the invoice to the given jobs. */
  private void updateJobs(XArray jobs, Integer year, String series, Integer number) throws SQLException {

    // Jobs are keyed by ANYO, DEPARTAMENTO and NUMERO instead of a series.
    if (jobLink == null)
      jobLink = prepare("UPDATE TRABAJOS SET FACANYO=?,FACSERIE=?,FACNUMERO=?" +
                                 " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    applyInvoiceLink(jobLink, jobs, year, series, number);
  }

  /** Applies the invoice link to the given delivery notes or jobs. */
  private void applyInvoiceLink(PreparedStatement ps, XArray sourceDocIds, Integer invoiceYear, String invoiceSeries, Integer invoiceNumber) throws SQLException {

    // Parameters 1 to 3 hold the invoice key and stay bound for the whole loop. Each document id's
    // three elements fill parameters 4 to 6. Example: job id [2024, "MEC", 12] binds ANYO=2024,
    // DEPARTAMENTO='MEC', NUMERO=12. Any id that matches no row throws.
    int k = 1;
    ps.setObject(k++, invoiceYear);
    ps.setObject(k++, invoiceSeries);
    ps.setObject(k++, invoiceNumber);

    // A null list only binds the invoice key and updates nothing.
    if (sourceDocIds == null) return;

    for (Object o: sourceDocIds) {
      XArray id = (XArray) o;

      for (int i = 0; i < 3; ++i)
        ps.setObject(k + i, id.get(i));

      if (ps.executeUpdate() == 0) throw new SQLException("No se ha encontrado el documento.");
    }
  }

  /** Ensures that the total amount from the related documents matches what appears in the invoice. */
  private void verifyTotals(Integer year, String series, Integer number, XArray deliveryNotes, XArray jobs) throws SQLException {

    String id = year + "-" + series + '.' + number;

    // Eight columns are compared: PORTES, EMBALAJES, BRUTOX and BRUTO1 to BRUTO5. The same list
    // also builds the query text.
    ArrayList<String> fields = new ArrayList<>();
    fields.addAll(Arrays.asList("PORTES","EMBALAJES","BRUTOX"));
    for (int k=1; k<=5; ++k) fields.add("BRUTO" + k);

    // The field list is the same on every call, so the statement text built on the first call
    // stays valid.
    if (invoiceQuery == null)
      invoiceQuery = prepare("SELECT EXCLUSIVE CLIENTE," + lib.util.TextUtil.join(fields) +
                   " FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int k = 1;
    invoiceQuery.setObject(k++, year);
    invoiceQuery.setObject(k++, series);
    invoiceQuery.setObject(k++, number);

    ResultSet rs = invoiceQuery.executeQuery();
    if (!rs.next()) throw new SQLException("No se ha encontrado la factura: " + id);

    if (totalsCalculator == null) (totalsCalculator = new InvoiceBuilder()).attach(this);
    Integer clientId = (Integer) rs.getObject("CLIENTE");
    // The calculator recomputes the invoice from the chosen documents for the invoice's customer
    // and series. Its first row supplies the expected totals.
    totalsCalculator.generateInvoiceForClient(deliveryNotes, jobs, clientId, series);
    SQLRow expectedTotals = totalsCalculator.nextRow();

    // Every listed column must match by sameValue; the first difference aborts the link with the
    // invoice id in the message.
    for (String field: fields)
      if (!sameValue(rs.getObject(field), expectedTotals.get(field)))
        throw new SQLException("La suma de los documentos no coincide con la factura: " + id);
  }

  /** Generates taxes if required (even if the only reason to do so is recargo). */
  private void postTaxes(Integer year, String series, Integer number, boolean ivaPosting, boolean reCharge) throws SQLException {

    // VatRecord is skipped entirely when neither flag is set.
    if (ivaPosting || reCharge) {

      // Options are positional: VAT flag, recargo flag, a constant false, then the invoice's tax
      // rows.
      XArray details = new XArray();
      details.add(ivaPosting);
      details.add(reCharge);
      details.add(false);

      XArray taxRows = queryTaxRows(year, series, number);
      details.add(taxRows);

      if (taxPoster == null) (taxPoster = new VatRecord()).attach(this);
      taxPoster.prepareRecord("IVAREP");
      taxPoster.find(year, series, number);
      taxPoster.setOptions(details);
      taxPoster.update();
    }
  }

  /** Returns the tax rows of the invoice. */
  private XArray queryTaxRows(Integer year, String series, Integer number) throws SQLException {

    // Each row holds CUENTA, IMPUTACION and IMPORTE in that order; they are read by position 1 to
    // 3.
    if (ivaQuery == null)
      ivaQuery = prepare("SELECT CUENTA,IMPUTACION,IMPORTE" +
                   " FROM IVADREP ORDER BY ANYO,SERIE,NUMERO,CODIGO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int k = 1;
    ivaQuery.setObject(k++, year);
    ivaQuery.setObject(k++, series);
    ivaQuery.setObject(k++, number);

    ResultSet rs = ivaQuery.executeQuery();
    XArray result = new XArray();

    while (rs.next()) {
      XArray row = new XArray();
      result.add(row);

      for (int i = 1; i <= 3; ++i)
        row.add(rs.getObject(i));
    }
    return result;
  }

  /** Updates the customer account balances with the totals of the documents linked to the invoice. */
  private void postCollections(Integer year, String series, Integer number, boolean posting) throws SQLException {

    // posting true adds the document totals to the balances, and false subtracts them.
    postAlbaranes(year, series, number, posting);
    postTrabajos(year, series, number, posting);
  }

  private void postAlbaranes(Integer year, String series, Integer number, boolean posting) throws SQLException {

    // Selects every delivery note currently carrying this invoice key in its FAC columns.
    if (deliveryNoteQuery == null)
      deliveryNoteQuery = prepare("SELECT CLIENTE,CAMBIO,TOTALBARAN" +
                            " FROM VENALBARANES ORDER BY FACANYO,FACSERIE,FACNUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    int k = 1;
    deliveryNoteQuery.setObject(k++, year);
    deliveryNoteQuery.setObject(k++, series);
    deliveryNoteQuery.setObject(k++, number);

    ResultSet rs = deliveryNoteQuery.executeQuery();
    while (rs.next()) {
      Integer clientId = (Integer) rs.getObject("CLIENTE");
      BigDecimal exchangeRate = rs.getBigDecimal("CAMBIO");
      BigDecimal total = rs.getBigDecimal("TOTALBARAN");
      postAccount(clientId, exchangeRate, total, posting);
    }
  }

  private void postTrabajos(Integer year, String series, Integer number, boolean posting) throws SQLException {

    // Selects every job currently carrying this invoice key, ordered by invoice key and then the
    // job key.
    if (jobQuery == null)
      jobQuery = prepare("SELECT CLIENTE,CAMBIO,IMPORTEFAC,PREFACMAT,PREFACMOB" +
                   " FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    int k = 1;
    jobQuery.setObject(k++, year);
    jobQuery.setObject(k++, series);
    jobQuery.setObject(k++, number);

    ResultSet rs = jobQuery.executeQuery();
    while (rs.next()) {
      Integer clientId = (Integer) rs.getObject("CLIENTE");
      BigDecimal exchangeRate = rs.getBigDecimal("CAMBIO");

      BigDecimal total = rs.getBigDecimal("IMPORTEFAC");
      // A job with no IMPORTEFAC falls back to the sum of its two pre-invoice amounts. Example:
      // PREFACMAT 120.00 and PREFACMOB 80.00 post 200.00.
      if (total == null)
        total = rs.getBigDecimal("PREFACMAT").add(rs.getBigDecimal("PREFACMOB"));

      postAccount(clientId, exchangeRate, total, posting);
    }
  }

  private void postAccount(Integer clientId, BigDecimal exchangeRate, BigDecimal amount, boolean posting) throws SQLException {

    if (accountPoster == null) (accountPoster = new AccountBalanceUpdater()).attach(this);
    // The amount is posted to the customer account ("C") under "PDTFACT" with the document's
    // exchange rate. Example: unlinking a 200.00 document posts -200.00.
    accountPoster.updateBalance("C", clientId, "PDTFACT", exchangeRate, posting ? amount : amount.negate());
  }

  @Override
  public void close() {

    // The inherited resources are released first, then this class's statements and helpers.
    super.close();

    closeQuietly(ivaQuery);            ivaQuery = null;
    closeQuietly(invoiceQuery);        invoiceQuery = null;
    closeQuietly(printFlagUpdate);     printFlagUpdate = null;

    closeQuietly(deliveryNoteQuery);   deliveryNoteQuery = null;
    closeQuietly(deliveryNoteLink);    deliveryNoteLink = null;

    closeQuietly(jobQuery);            jobQuery = null;
    closeQuietly(jobLink);             jobLink = null;

    closeQuietly(totalsCalculator);
    closeQuietly(accountPoster);
    closeQuietly(taxPoster);
  }
}
