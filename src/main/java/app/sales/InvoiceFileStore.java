/*
 * Stores an invoice's XML or signed "xsig" file and its PDF in DOCIVAREP through a DocumentStore,
 * keyed by year, series and number, and skips any file name already recorded for that invoice.
 * execute accepts two shapes. Six parameters give XML and signature bytes, from which storeInvoice
 * builds the XML with InvoiceLineLoader and renders the PDF with ReportGenerator. Otherwise the
 * parameters give ready XML and PDF streams with their lengths; storeDocuments saves these and
 * then clears the invoice's print flag. Statements and helpers are created lazily, reused across
 * invoices and released in close.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/** Stores the electronic invoice files on the database server, if needed. */
public class InvoiceFileStore extends bd4.jdbc.Procedure {

  /**
   * Each statement is prepared on first use and then reused with new parameters.
   */
  private PreparedStatement existsQuery, formatQuery, printFlagUpdate;

  private ReportTemplate      reportEngine;
  private ReportGenerator     reportGenerator;
  private InvoiceLineLoader            xmlBuilder;
  private DocumentStore   documentStore;
  /**
   * Inputs of the latest storeInvoice call, read afterwards by storeXml and storePdf.
   */
  private byte[] xmlContent, signatureData;
  private boolean signatureFlag;

  @Override
  public void execute(XArray params) throws SQLException {

    int k = 0;
    Integer year = (Integer) params.get(k++);
    String series = (String) params.get(k++);
    Integer number = (Integer) params.get(k++);

    // The parameter count picks the path: six means byte arrays; otherwise eight stream parameters
    // are expected.
    if (params.size() == 6) {
      byte[] xml = (byte[]) params.get(k++);
      byte[] signature = (byte[]) params.get(k++);
      boolean reportSignature = params.getBoolean(k++);
      assert params.size() == k;
      storeInvoice(year, series, number, xml, signature, reportSignature);
    }
    else {
      InputStream xmlContent = (InputStream) params.get(k++);
      int xmlLength = (Integer) params.get(k++);
      String xmlExtension = (String) params.get(k++);
      InputStream pdfContent = (InputStream) params.get(k++);
      int pdfLength = (Integer) params.get(k++);
      assert params.size() == k;
      storeDocuments(year, series, number, xmlContent, xmlLength, xmlExtension, pdfContent, pdfLength);
    }
  }

  private void storeDocuments(Integer year, String series, Integer number, InputStream xmlContent, int xmlLength, String xmlExtension, InputStream pdfContent, int pdfLength) throws SQLException {

    String xmlName = fileName(year, series, number, xmlExtension);
    String pdfName = fileName(year, series, number, "pdf");
    boolean haveXml = hasFile(year, series, number, xmlName);
    boolean havePdf = hasFile(year, series, number, pdfName);

    // The XML stream is optional, but the PDF stream is not. A file already on record is not saved
    // again; its stream is still read to the end and its length checked.
    if (xmlContent != null) {
      if (haveXml)
        verifyStreamLength(xmlContent, xmlLength);
      else saveFile(year, series, number, xmlName, xmlLength, xmlContent);
    }

    if (havePdf)
      verifyStreamLength(pdfContent, pdfLength);
    else saveFile(year, series, number, pdfName, pdfLength, pdfContent);

    // Runs only after both files have been saved or verified, and commits on its own.
    markPrinted(year, series, number);
  }

  /**
   * Overridable factory for the report template, called once, lazily, from storePdf.
   */
  protected ReportTemplate createEngine() {
    return new InvoiceReport3();
  }

  /** Verifies the full length of the stream. */
  private void verifyStreamLength(InputStream dataStream, int expectedLength) throws SQLException {

    try {
      // Each read subtracts from the expected length, so any remainder but zero fails. Example: a
      // declared length of 5000 with 4900 bytes read leaves 100 and throws, and so does a stream
      // longer than declared.
      byte[] buf = new byte[12288];
      int n;
      while ((n = dataStream.read(buf)) != -1)
        expectedLength -= n;
      if (expectedLength != 0) throw new EOFException("Fichero incompleto.");
    }
    catch (IOException e) { throw lib.util.Errors.toSQLException(e); }
  }

  /** Clears the print flag of the invoice and commits. */
  private void markPrinted(Integer year, String series, Integer number) throws SQLException {

    // commit runs first, so the rollback in finally has nothing left to undo on success; it
    // discards the update only when the update fails.
    if (printFlagUpdate == null)
      printFlagUpdate = prepare("UPDATE VENFACTURAS SET IMPRIMIR=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    try {
      int k = 1;
      printFlagUpdate.setObject(k++, year);
      printFlagUpdate.setObject(k++, series);
      printFlagUpdate.setObject(k++, number);
      printFlagUpdate.executeUpdate();
      commit();
    }
    finally { rollback(); }
  }

  /** Generates the XML and PDF files if needed, and updates the database. */
  public void storeInvoice(Integer year, String series, Integer number, byte[] xml, byte[] signature, boolean reportSignature) throws SQLException {

    // Without a signature the XML bytes are not kept and the file is named ".xml". With one, the
    // bytes are kept and the name ends in ".xsig". Example: 2024, "B", 7 with a signature gives
    // "Factura_2024-B-7.xsig".
    xmlContent = signature == null ? null : xml;
    signatureData = signature; signatureFlag = reportSignature;
    String xmlName = fileName(year, series, number, signature == null ? "xml" : "xsig");
    String pdfName = fileName(year, series, number, "pdf");
    boolean haveXml = hasFile(year, series, number, xmlName);
    boolean havePdf = hasFile(year, series, number, pdfName);
    // Returns early when both files are on record, so the builders are never created.
    if (haveXml && havePdf) return;

    try {
      // XML goes before PDF. Each saveFile commits separately, so an XML file stays stored if the
      // PDF step then fails.
      if (!haveXml) storeXml(year, series, number, xmlName);
      if (!havePdf) storePdf(year, series, number, pdfName);
    }
    catch (Exception e) { throw lib.util.Errors.toSQLException(e); }
  }

  /** Forms the file name (not the path) */
  public static String fileName(Integer year, String series, Integer number, String suffix) {
    return "Factura_" + year + '-' + series + '-' + number + '.' + suffix;
  }

  /** Checks if the file exists on the database. */
  private boolean hasFile(Integer year, String series, Integer number, String fileName) throws SQLException {

    if (existsQuery == null) {
      // Matches the file name through FILES within the invoice's index key. The name is bound
      // first, then year, series and number. A fetch size of 1 suits a check that needs only one
      // row.
      existsQuery = prepare("SELECT ANYO FROM DOCIVAREP,FILES F WHERE FILE=F.CODE AND F.NAME=? ORDER BY ANYO,SERIE,NUMERO,FILE INDEX ANYO=?,SERIE=?,NUMERO=?");
      existsQuery.setFetchSize(1);
    }
    int k = 1;
    existsQuery.setObject(k++, fileName);
    existsQuery.setObject(k++, year);
    existsQuery.setObject(k++, series);
    existsQuery.setObject(k++, number);

    // True when at least one row matches.
    return existsQuery.executeQuery().next();
  }

  /** Builds the XML file and stores it on the database, if one was built. */
  private void storeXml(Integer year, String series, Integer number, String xmlName) throws SQLException {

    if (xmlBuilder == null) (xmlBuilder = new InvoiceLineLoader()).attach(this);
    try {
      byte[] xmlData = xmlBuilder.buildXml(year, series, number, xmlContent, signatureData);
      // A null result from the builder means nothing is saved and no error is raised.
      if (xmlData != null) {
        int xmlSize = xmlData.length;
        saveFile(year, series, number, xmlName, xmlSize, new ByteArrayInputStream(xmlData));
      }
    }
    catch (Exception e) { throw lib.util.Errors.toSQLException(e); }
  }

  /** Creates a temporary PDF and saves its contents on the database. */
  private void storePdf(Integer year, String series, Integer number, String pdfName) throws IOException, SQLException {

    XMap key = new XMap();
    key.put("ANYO",   year);
    key.put("SERIE",  series);
    key.put("NUMERO", number);
    // The report format comes from queryFormat; NUMCOPIAS is set to 0.
    Integer template = queryFormat(year, series, number);
    key.put("FORMATO", template);
    key.put("NUMCOPIAS", 0);

    if (reportGenerator == null) (reportGenerator = new ReportGenerator()).attach(this);
    if (this.reportEngine == null) this.reportEngine = createEngine();

    File tempDir = null;
    try {
      reportGenerator.generate(this.reportEngine, key, xmlContent, signatureData, signatureFlag);
      // The generator's output file is read as the PDF. The finally block deletes it even when
      // saving fails.
      tempDir = reportGenerator.getOutputFile();

      try (InputStream dataStream = Files.newInputStream(tempDir.toPath())) {
        long pdfLength = tempDir.length();
        // The length is narrowed to int; the assert checks this only when assertions are enabled.
        assert pdfLength < Integer.MAX_VALUE;
        saveFile(year, series, number, pdfName, (int) pdfLength, dataStream);
      }
    }
    finally {
      if (tempDir != null) lib.io.FileUtils.deleteRecursively(tempDir);
    }
  }

  private void saveFile(Integer year, String series, Integer number, String fileName, int fileLength, InputStream dataStream) throws SQLException {

    try {
      XMap key = new XMap();
      key.put("ANYO",   year);
      key.put("SERIE",  series);
      key.put("NUMERO", number);
      key.put("NOMBRE", fileName);
      // Each stored file is stamped with the current date and committed at once. rollback
      // runs even on failure.
      key.put("FECHA", new XDate());

      if (documentStore == null) (documentStore = new DocumentStore()).attach(this);
      // Set on every call because the same DocumentStore instance serves all invoices.
      documentStore.setTable("DOCIVAREP", "FILE");
      documentStore.store(key, fileName, fileLength, dataStream);
      commit();
    }
    finally { rollback(); }
  }

  /** Returns the format code from {@code CLIENTES}, else from {@code IVASREP}, else 1. */
  private Integer queryFormat(Integer year, String series, Integer number) throws SQLException {

    // Joins the invoice to its customer and to its series row in IVASREP to read both format
    // columns.
    if (formatQuery == null)
      formatQuery = prepare("SELECT C.FORVENFAC,S.FORMATO FROM VENFACTURAS,CLIENTES C,IVASREP S WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO AND SERIE=S.CODIGO");
    int k = 1;
    formatQuery.setObject(k++, year);
    formatQuery.setObject(k++, series);
    formatQuery.setObject(k++, number);

    ResultSet rs = formatQuery.executeQuery();
    rs.next();
    Integer format = (Integer) rs.getObject("C.FORVENFAC");
    // The customer format wins, then the series format. Example: FORVENFAC null and FORMATO 3
    // returns 3; both null returns 1.
    if (format != null) return format;

    format = (Integer) rs.getObject("S.FORMATO");
    if (format != null) return format;

    return 1;
  }

  @Override
  public void close() {
    // Statement fields are set to null after closing so a later use prepares them again.
    closeQuietly(existsQuery);   existsQuery = null;
    closeQuietly(formatQuery);   formatQuery = null;
    closeQuietly(printFlagUpdate); printFlagUpdate = null;

    closeQuietly(reportEngine);
    closeQuietly(reportGenerator);
    closeQuietly(xmlBuilder);
    closeQuietly(documentStore);
  }
}
