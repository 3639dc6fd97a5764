/*
 * Builds the line list of one invoice from the delivery notes and jobs billed on it, followed by
 * freight and packing charges. The base class's header query is widened with invoice columns and
 * two format rows, FS joined through S.FORMATO and FC through C.FORVENFAC, and loadHeader picks
 * the language and packaging label from whichever format is present. loadLines walks delivery
 * notes and their lines, then jobs, then shipping charges, handing each line to addLine. The
 * packaging total is reset in loadHeader and grown while note lines are read, and appendFooter
 * reports it. Queries and statements are created on first use, reused for later invoices and
 * released in close.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import lib.util.TextUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the source data for an invoice.
 **/
public class InvoiceLineLoader extends LineSourceBase {
  /**
   * Cursor queries, each created on first use and then reused with new parameters for every
   * following note, job or line set.
   */
  private SQLQuery deliveryNotes;
  private SQLQuery noteLines;
  private SQLQuery jobs;
  private SQLQuery materialLines;
  private SQLQuery labourLines;
  /**
   * Prepared statements for article translations and project invoice fields, also created lazily
   * and kept until close.
   */
  private PreparedStatement translationStatement;
  private PreparedStatement projectFieldsStatement;
  /**
   * Article language taken from the chosen format; when null, no translation lookup is made.
   */
  private String language;
  /**
   * Footer label for packaging, or null when the format's XENVASES flag is off; null also stops
   * the packaging total from being accumulated.
   */
  private String packagingLabel;
  /**
   * Sum of units times gross cost over packaging articles on the current invoice's delivery-note
   * lines.
   */
  private BigDecimal packagingTotal;

  /** {@inheritDoc} **/
  @Override protected void loadHeader(Integer year, String series, Integer number)
      throws SQLException {
    super.loadHeader(year, series, number);
    String prefix;
    // FC is tested first, so a format reached through C.FORVENFAC takes precedence over the one
    // through S.FORMATO; a non-null ENVASES is the test that the format row is there.
    if (header.get("FC.ENVASES") != null) prefix = "FC.";
    else if (header.get("FS.ENVASES") != null) prefix = "FS.";
    else throw new SQLException("No hay un formato de factura asociado" +
        " a la serie de IVA ni al cliente.");
    language = header.getString(prefix + "ARTIDIOMA");
    // Reset here because the loader is reused, so a previous invoice's packaging must not carry
    // over.
    packagingTotal = Amounts.ZERO;
    packagingLabel = header.getBoolean(prefix + "XENVASES") ?
        header.getString(prefix + "ENVASES") : null;
  }

  /** {@inheritDoc} **/
  @Override protected void appendColumns(StringBuilder builder) {
    builder.append(",F.DTOCOM,F.DTOESP,F.DTOPPAG,F.OBSERV");
    builder.append(",F.PORTES,F.EMBALAJES,F.IVAPORTES,F.IVAEMBAL");
    builder.append(",F.BRUTOX");
    // BRUTO1 to BRUTO5 follow BRUTOX; getGrossAmounts reads them in the same order.
    for (int n = 1; n <= 5; n++) builder.append(",F.BRUTO" + n);
    // Both format rows expose the same three columns, so loadHeader can read either one through a
    // prefix.
    builder.append(",FC.ARTIDIOMA,FC.ENVASES,FC.XENVASES");
    builder.append(",FS.ARTIDIOMA,FS.ENVASES,FS.XENVASES");
  }

  /** {@inheritDoc} **/
  @Override protected void appendTables(StringBuilder builder) {
    builder.append(",VENFACTURAS F");
    builder.append(",FORVENFAC FC,FORVENFAC FS");
  }

  /** {@inheritDoc} **/
  @Override protected void appendConditions(StringBuilder builder) {
    // Ties the invoice row to the header by year, series and number, then joins both format rows.
    builder.append(" AND ANYO=F.ANYO AND SERIE=F.SERIE");
    builder.append(" AND NUMERO=F.NUMERO");
    builder.append(" AND S.FORMATO=FS.CODIGO");
    builder.append(" AND C.FORVENFAC=FC.CODIGO");
  }

  /** {@inheritDoc} **/
  @Override protected void loadLines(Integer year, String series, Integer number)
      throws SQLException {
    // Delivery-note lines come first, job lines next and shipping charges last, which sets their
    // order on the invoice.
    this.loadDeliveryNotes(year, series, number);
    this.loadJobs(year, series, number);
    this.addShippingLines();
  }

  private void loadDeliveryNotes(Integer year, String series, Integer number)
      throws SQLException {
    if (this.deliveryNotes == null) {
      // Delivery notes billed on this invoice, matched on their FACANYO, FACSERIE and FACNUMERO
      // fields and returned in note order.
      this.deliveryNotes = this.query("SELECT ANYO,SERIE,NUMERO,FECHA,PROYECTO,REFERENCIA"
+" FROM VENALBARANES"
+" ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO"
+" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    }
    int p = 1;
    this.deliveryNotes.set(p++, year);
    this.deliveryNotes.set(p++, series);
    this.deliveryNotes.set(p++, number);
    this.deliveryNotes.run();
    // The current row is read before advancing, so loadNoteLines sees this note's key.
    while (this.deliveryNotes.hasNext()) {
      this.loadNoteLines();
      this.deliveryNotes.next();
    }
  }

  private void loadNoteLines() throws SQLException {
    if (this.noteLines == null) {
      this.noteLines = this.query("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,TIPOLIN,A.ENVASES,A.COSTEBRUTO FROM VENALBLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int p = 1;
    this.noteLines.set(p++, this.deliveryNotes.getInteger("ANYO"));
    this.noteLines.set(p++, this.deliveryNotes.getString("SERIE"));
    this.noteLines.set(p++, this.deliveryNotes.getInteger("NUMERO"));
    this.noteLines.run();
    while (this.noteLines.hasNext()) {
      // Internal lines (TIPOLIN "I") are left off the invoice but still count toward the packaging
      // total.
      if (!this.isInternalLine()) this.addNoteLine();
      if (this.packagingLabel != null) this.addPackagingTotal();
      this.noteLines.next();
    }
  }

  private boolean isInternalLine() {
    return "I".equals(this.noteLines.getString("TIPOLIN"));
  }

  private void addNoteLine() throws SQLException {
    Integer anyoAlb = this.deliveryNotes.getInteger("ANYO");
    String serieAlb = this.deliveryNotes.getString("SERIE");
    Integer numeroAlb = this.deliveryNotes.getInteger("NUMERO");
    // Document label made of year, series and number, e.g. 1, "A", 15 gives "1-A.15".
    String albaran = anyoAlb + "-" + serieAlb + "." + numeroAlb;
    String fecha = this.deliveryNotes.getDate("FECHA").getYMD();
    Integer proyecto = this.deliveryNotes.getInteger("PROYECTO");
    String referencia = this.deliveryNotes.getString("REFERENCIA");
    String articulo = this.noteLines.getString("ARTICULO");
    BigDecimal unidades = this.noteLines.getBigDecimal("UNIDADES");
    BigDecimal tarifa = this.noteLines.getBigDecimal("PRECIO");
    BigDecimal descuento = this.noteLines.getBigDecimal("DESCUENTO");
    Integer formaIVALinea = this.noteLines.getInteger("TIPOIVA");
    String descr = this.describeArticle(this.noteLines);
    // Null when the note has no project or the project has no keys.
    Map clavesFac = this.loadProjectFields(proyecto);
    this.addLine(albaran, fecha, referencia, unidades, tarifa, descuento, articulo, descr, formaIVALinea, clavesFac);
  }

  private void addPackagingTotal() {
    if (this.noteLines.getBoolean("A.ENVASES")) {
      BigDecimal unidades = this.noteLines.getBigDecimal("UNIDADES");
      BigDecimal costeBruto = this.noteLines.getBigDecimal("A.COSTEBRUTO");
      // Only articles flagged as packaging count, e.g. 12 units at a gross cost of 0.50 add 6.00.
      this.packagingTotal = this.packagingTotal.add(unidades.multiply(costeBruto));
    }
  }

  private void loadJobs(Integer year, String series, Integer number)
      throws SQLException {
    // Jobs billed on this invoice, matched on their FACANYO, FACSERIE and FACNUMERO fields and
    // returned in job order.
    if (this.jobs == null)
      this.jobs = this.query("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,PROYECTO,REFERENCIA,IMPORTEFAC,IVAFIJO,DESCRIP FROM TRABAJOS ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    int p = 1;
    this.jobs.set(p++, year); this.jobs.set(p++, series); this.jobs.set(p++, number);
    this.jobs.run();
    while (this.jobs.hasNext()) {
      // A null IMPORTEFAC means the job is billed item by item from its material and labour lines;
      // otherwise it becomes one line at that amount.
      if (this.jobs.getBigDecimal("IMPORTEFAC") == null) {
        // Material lines of a job are added before its labour lines.
        this.loadMaterialLines();
        this.loadLabourLines();
      } else this.addJobLine();
      this.jobs.next();
    }
  }

  private void loadMaterialLines() throws SQLException {
    if (this.materialLines == null)
      this.materialLines = this.query("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,UNIDADES,PRECIO,DESCUENTO,TIPOIVA FROM PREFACMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    int p = 1;
    this.materialLines.set(p++, this.jobs.getInteger("ANYO"));
    this.materialLines.set(p++, this.jobs.getString("DEPARTAMENTO"));
    this.materialLines.set(p++, this.jobs.getInteger("NUMERO"));
    this.materialLines.run();
    while (this.materialLines.hasNext()) {
      this.addMaterialLine();
      this.materialLines.next();
    }
  }

  private void loadLabourLines() throws SQLException {
    if (this.labourLines == null)
      this.labourLines = this.query("SELECT OPERARIO,OBSERV,HORAS,PRECIO,DESCUENTO,TIPOIVA FROM PREFACMOB ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
    int p = 1;
    this.labourLines.set(p++, this.jobs.getInteger("ANYO"));
    this.labourLines.set(p++, this.jobs.getString("DEPARTAMENTO"));
    this.labourLines.set(p++, this.jobs.getInteger("NUMERO"));
    this.labourLines.run();
    while (this.labourLines.hasNext()) {
      this.addLabourLine();
      this.labourLines.next();
    }
  }

  private void addMaterialLine() throws SQLException {
    Integer anyoTra = this.jobs.getInteger("ANYO");
    String deptoTra = this.jobs.getString("DEPARTAMENTO");
    Integer numeroTra = this.jobs.getInteger("NUMERO");
    String trabajo = anyoTra + "-" + deptoTra + "." + numeroTra;
    String fecha = this.jobs.getDate("FECHA").getYMD();
    Integer proyecto = this.jobs.getInteger("PROYECTO");
    String referencia = this.jobs.getString("REFERENCIA");
    String articulo = this.materialLines.getString("ARTICULO");
    BigDecimal unidades = this.materialLines.getBigDecimal("UNIDADES");
    BigDecimal tarifa = this.materialLines.getBigDecimal("PRECIO");
    BigDecimal descuento = this.materialLines.getBigDecimal("DESCUENTO");
    Integer formaIVALinea = this.materialLines.getInteger("TIPOIVA");
    String descr = this.describeArticle(this.materialLines);
    Map clavesFac = this.loadProjectFields(proyecto);
    this.addLine(trabajo, fecha, referencia, unidades, tarifa, descuento, articulo, descr, formaIVALinea, clavesFac);
  }

  private void addLabourLine() throws SQLException {
    Integer anyoTra = this.jobs.getInteger("ANYO");
    String deptoTra = this.jobs.getString("DEPARTAMENTO");
    Integer numeroTra = this.jobs.getInteger("NUMERO");
    String trabajo = anyoTra + "-" + deptoTra + "." + numeroTra;
    String fecha = this.jobs.getDate("FECHA").getYMD();
    Integer proyecto = this.jobs.getInteger("PROYECTO");
    String referencia = this.jobs.getString("REFERENCIA");
    Integer operario = this.labourLines.getInteger("OPERARIO");
    String observ = this.labourLines.getString("OBSERV");
    BigDecimal unidades = this.labourLines.getBigDecimal("HORAS");
    BigDecimal tarifa = this.labourLines.getBigDecimal("PRECIO");
    BigDecimal descuento = this.labourLines.getBigDecimal("DESCUENTO");
    Integer formaIVALinea = this.labourLines.getInteger("TIPOIVA");
    // Labour lines carry no article; e.g. operator 7 with observation "Turno" gives "Mano de obra
    // del operario 7. Turno".
    String descripcion = "Mano de obra del operario " + operario + '.';
    if (observ != null) descripcion = TextUtil.trimWhitespace(descripcion + ' ' + observ);
    Map clavesFact = this.loadProjectFields(proyecto);
    this.addLine(trabajo, fecha, referencia, unidades, tarifa, descuento, null, descripcion, formaIVALinea, clavesFact);
  }

  private void addJobLine() throws SQLException {
    Integer anyoTra = this.jobs.getInteger("ANYO");
    String deptoTra = this.jobs.getString("DEPARTAMENTO");
    Integer numeroTra = this.jobs.getInteger("NUMERO");
    String trabajo = anyoTra + "-" + deptoTra + "." + numeroTra;
    String fecha = this.jobs.getDate("FECHA").getYMD();
    BigDecimal precioTra = this.jobs.getBigDecimal("IMPORTEFAC");
    Integer formaIVATra = this.jobs.getInteger("IVAFIJO");
    String descrTra = this.jobs.getString("DESCRIP");
    Integer proyecto = this.jobs.getInteger("PROYECTO");
    String referencia = this.jobs.getString("REFERENCIA");
    // A job without IVAFIJO is billed with VAT type 1.
    if (formaIVATra == null) formaIVATra = 1;
    String descripcion = "Trabajo " + trabajo;
    // The job label heads the description and the job's own text goes on the next line, e.g.
    // "Trabajo 1-T.4" followed by a newline and the trimmed text.
    if (descrTra != null) descripcion += '\n' + TextUtil.trimWhitespace(descrTra);
    Map clavesFact = this.loadProjectFields(proyecto);
    // One unit at the fixed job amount, with no discount and no article.
    this.addLine(trabajo, fecha, referencia, Amounts.ONE, precioTra, Amounts.ZERO, null, descripcion, formaIVATra, clavesFact);
  }

  private void addShippingLines() {
    BigDecimal portes = this.header.getBigDecimal("F.PORTES");
    BigDecimal embalajes = this.header.getBigDecimal("F.EMBALAJES");
    // Zero amounts produce no line; these lines carry no document, date, reference or project
    // keys, and take their VAT types from the header.
    if (portes.signum() != 0) this.addLine(null, null, null, Amounts.ONE, portes, Amounts.ZERO, null, "Portes", this.header.getInteger("F.IVAPORTES"), null);
    if (embalajes.signum() != 0) this.addLine(null, null, null, Amounts.ONE, embalajes, Amounts.ZERO, null, "Embalajes", this.header.getInteger("F.IVAEMBAL"), null);
  }

  /** {@inheritDoc} **/
  @Override protected void appendFooter(StringBuilder builder) {
    // Printed only when the format asks for it and some packaging was counted.
    if (this.packagingLabel != null && this.packagingTotal.signum() != 0) {
      builder.append(this.packagingLabel).append(": ");
      builder.append(this.formatAmount(this.packagingTotal)).append('\n');
    }
  }

  /** {@inheritDoc} **/
  @Override protected BigDecimal[] getGrossAmounts() {
    // Index 0 holds BRUTOX and indexes 1 to 5 hold BRUTO1 to BRUTO5.
    BigDecimal[] r = new BigDecimal[6];
    r[0] = this.header.getBigDecimal("F.BRUTOX");
    for (int n = 1; n <= 5; n++) r[n] = this.header.getBigDecimal("F.BRUTO" + n);
    return r;
  }

  /** {@inheritDoc} **/
  @Override protected BigDecimal getExpenses() {
    // Expenses are freight plus packing plus GASTOSF.
    return this.header.getBigDecimal("F.PORTES").add(this.header.getBigDecimal("F.EMBALAJES")).add(this.header.getBigDecimal("GASTOSF"));
  }

  /** {@inheritDoc} **/
  @Override protected BigDecimal getGeneralDiscount(BigDecimal[] brutos) {
    BigDecimal dtoCom = this.header.getBigDecimal("F.DTOCOM");
    BigDecimal dtoEsp = this.header.getBigDecimal("F.DTOESP");
    BigDecimal dtoPPag = this.header.getBigDecimal("F.DTOPPAG");
    // Skips the copy and the timing when all three discounts are zero.
    if (dtoCom.signum() == 0 && dtoEsp.signum() == 0 && dtoPPag.signum() == 0) return Amounts.ZERO;
    // The discounts are applied to a copy; the result is the gross total minus the discounted total.
    BigDecimal[] discounted = Arrays.copyOf(brutos, brutos.length);
    Stopwatch.start("GeneralDiscounts");
    // Applied in this order: commercial, then special, then prompt payment.
    this.applyDiscount(discounted, dtoCom, "Descuento comercial");
    this.applyDiscount(discounted, dtoEsp, "Descuento especial");
    this.applyDiscount(discounted, dtoPPag, "Descuento por pronto pago");
    Stopwatch.stop("GeneralDiscounts");
    // E.g. a gross total of 100 and a discounted total of 90 give a general discount of 10.
    return this.total(brutos).subtract(this.total(discounted));
  }

  /** {@inheritDoc} **/
  @Override protected String getObservations() {
    return this.header.getString("F.OBSERV");
  }

  private String describeArticle(SQLQuery lineas) throws SQLException {
    String articulo = lineas.getString("ARTICULO");
    String observ = lineas.getString("OBSERV");
    StringBuilder r = new StringBuilder();
    // A line without an article is described by its own NOMBRE.
    if (articulo == null) {
      r.append(lineas.getString("NOMBRE"));
    } else {
      ResultSet traduccion = null;
      if (this.language != null) {
        if (this.translationStatement == null)
          this.translationStatement = this.prepare("SELECT DESCRIP FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");
        this.translationStatement.setObject(1, articulo);
        this.translationStatement.setObject(2, this.language);
        traduccion = this.translationStatement.executeQuery();
      }
      // Without a language or a translation row, the article's DESCRIP is used, falling back to
      // its NOMBRE.
      if (traduccion != null && traduccion.next()) r.append(traduccion.getString("DESCRIP"));
      else {
        String descripcion = lineas.getString("A.DESCRIP");
        if (descripcion == null) descripcion = lineas.getString("A.NOMBRE");
        r.append(descripcion);
      }
    }
    // The line observation is appended after a space, and the whole text is trimmed.
    if (observ != null) r.append(" " + observ);
    return TextUtil.trimWhitespace(r.toString());
  }

  private Map loadProjectFields(Integer proyecto) throws SQLException {
    // Returns null both for no project and for a project without keys, so callers see a single "no
    // fields" value.
    if (proyecto == null) return null;
    if (this.projectFieldsStatement == null)
      this.projectFieldsStatement = this.prepare("SELECT CLAVE,VALOR FROM PROYECFACE ORDER BY PROYECTO,CLAVE INDEX PROYECTO=?");
    // LinkedHashMap keeps the keys in CLAVE order as the query returns them.
    Map r = new LinkedHashMap();
    this.projectFieldsStatement.setObject(1, proyecto);
    ResultSet rsLista = this.projectFieldsStatement.executeQuery();
    while (rsLista.next()) r.put(rsLista.getString("CLAVE"), rsLista.getString("VALOR"));
    return r.isEmpty() ? null : r;
  }

  /** {@inheritDoc} **/
  @Override public void close() {
    super.close();
    // Each field is set to null after closing, so a later load creates fresh queries.
    this.closeQuietly((AutoCloseable) this.deliveryNotes); this.deliveryNotes = null;
    this.closeQuietly((AutoCloseable) this.noteLines); this.noteLines = null;
    this.closeQuietly((AutoCloseable) this.jobs); this.jobs = null;
    this.closeQuietly((AutoCloseable) this.materialLines); this.materialLines = null;
    this.closeQuietly((AutoCloseable) this.labourLines); this.labourLines = null;
    this.closeQuietly(this.translationStatement); this.translationStatement = null;
    this.closeQuietly(this.projectFieldsStatement); this.projectFieldsStatement = null;
  }
}
