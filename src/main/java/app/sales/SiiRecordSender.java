/*
 * Sends pending VAT register invoices to a submission component as alta or cancellation records,
 * one invoice at a time as rows are pulled. execute takes the arguments, prepares the submitter
 * and the issuer data, and builds a list of invoice keys, either passed in by the caller or read
 * from IVAREP. nextRow then walks that list and reloads each invoice through one shared query,
 * whose current row every tree-building and amount method reads. Each processed invoice is written
 * back with its final dates and its pending flag cleared. The submitter's integer results stay in
 * resultLog until the list runs out and flushResults hands them over.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TimeZone;

import lib.io.TreeNode;
import lib.util.IntList;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class SiiRecordSender extends Procedure {
  /**
   * Shape of the row returned by nextRow: only the three key columns of the last invoice
   * processed.
   */
  private static final SQLRowType rowType;
  static {
    rowType = new SQLRowType();
    rowType.add("ANYO", Types.INTEGER);
    rowType.add("SERIE", Types.CHAR);
    rowType.add("NUMERO", Types.INTEGER);
  }

  /**
   * Integer results from every registerInvoice, registerCancellation and registerPosSale call
   * since the last clear; flushResults passes them to submitRecords and then empties the list.
   */
  private final IntList resultLog;
  /**
   * Iterator over three-element key arrays (year, serie, number). nextInvoice sets it to null once
   * it is exhausted.
   */
  private Iterator rowIterator;
  private SQLRow currentRow;
  /**
   * Issuer data (NIF, company name, default tax type) fetched in loadSerie. Every builder needs
   * it, so loadSerie must run before any invoice is processed or resent.
   */
  private VerifactuConfig issuer;
  /**
   * Created lazily by loadInvoice and reused for every invoice. Its current row is the shared
   * state that processInvoice and all the tree and amount builders read.
   */
  private SQLQuery query;
  private VerifactuRecorder submitter;
  private FiscalYearResolver periodCalculator;
  private JournalEntry entryUpdater;
  private PreparedStatement updateIvaRepStmt, rectifiedInvoicesStmt;
  private PreparedStatement updateNulStmt, altaStatusStmt, anulStatusStmt;
  private PreparedStatement updateVenStmt;
  /**
   * Carries the operation date chosen in processInvoice into sendAlta, which reads this field
   * instead of taking it as a parameter.
   */
  private XDate altaFechaope;

  public SiiRecordSender() {
    resultLog = new IntList();
    currentRow = createRow(rowType);
  }

  @Override
  public void setConnection(Connection conn) {
    super.setConnection(conn);
    // updateVenStmt stays null when VENFACTURAS is missing, and updateRegistry then skips the
    // second update.
    if (hasTable("VENFACTURAS"))
      updateVenStmt = prepare("UPDATE VENFACTURAS SET FECHA=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
  }

  @Override
  public void execute(XArray args) throws SQLException {
    // The arguments are read positionally: serie code, serie filter for the key query, and an
    // optional list of explicit keys. The assert checks that nothing extra was passed.
    int idx = 0;
    String serie = (String) args.get(idx++);
    String where = (String) args.get(idx++);
    XArray keys = (XArray) args.get(idx++);
    assert idx == args.size();
    // Pending records are handled first. loadSerie then locks and sends, and only after that is
    // the key list built.
    ensureSubmitter();
    loadSerie(serie);
    loadInvoices(where, keys);
  }

  private void ensureSubmitter() throws SQLException {
    if (submitter == null) {
      submitter = new VerifactuRecorder();
      submitter.attach(this);
    }
    // Runs on every execute, not only when the submitter is first created.
    submitter.processPendingRecords();
  }

  protected void loadSerie(String serie) throws SQLException {
    // Repeats the lazy creation, so loadSerie also works when called directly without going
    // through execute.
    if (submitter == null) {
      submitter = new VerifactuRecorder();
      submitter.attach(this);
    }
    submitter.lockAndSend();
    submitter.setTimeZone(serie);
    issuer = VerifactuRecorder.getRecordBuilder(this);
    // Results from an earlier run are dropped here, before any new invoice adds to the log.
    resultLog.clear();
  }

  private void loadInvoices(String where, XArray keys) throws SQLException {
    // Explicit keys take priority: when they are given, the where argument is ignored and no query
    // runs.
    if (keys != null) {
      rowIterator = keys.iterator();
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ANYO,SERIE,NUMERO FROM IVAREP ");
    // The where argument is bound as the SERIE value, not appended as SQL text.
    if (where != null)
      sb.append("WHERE SERIE=? ");
    sb.append("ORDER BY TRIBPDTENV,ANYO,SERIE,NUMERO ");
    sb.append("INDEX TRIBPDTENV=TRUE");
    // All keys are copied into memory before processing starts. The statement can then be closed
    // here, while later updates to IVAREP do not disturb the iteration.
    try (PreparedStatement pstmt = prepare(sb.toString())) {
      if (where != null)
        pstmt.setObject(1, where);
      XArray array = new XArray();
      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        XArray row = new XArray(3);
        row.add(rs.getObject(idx++));
        row.add(rs.getObject(idx++));
        row.add(rs.getObject(idx++));
        array.add(row);
      }
      rowIterator = array.iterator();
    }
  }

  /**
   * The fourth parameter is bound to TRIBPDTENV. With true, only invoices still flagged pending
   * match. With false, only those already cleared by updateRegistry match, which is how resendAlta
   * uses it.
   */
  private boolean loadInvoice(Integer year, String serie, Integer num, boolean doLock) {
    if (query == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,");
      sb.append("FECHAREG,HORAREG,FECHAOPE,N.ANYO,");
      sb.append("S.TIPOFAC,S.TIPOPER,S.ISP,S.REBU,S.EXENCION,");
      sb.append("S.SIIDESCRIP,S.SIITERCEROS,S.TAXTYPE,");
      sb.append("ASIENTO,A.FECHA,");
      sb.append("C.NOMBREF,C.DNICIF,C.CODPAIS,C.TIPONIF,");
      sb.append("L.REQUIV,L.PARTICULAR,CAMBIO,BASEEX,GASTOSF");
      // Five tax brackets, each with IVA base, rate and amount and REC base, rate and amount.
      // Bracket 2, for example, yields IVABIM2 to RECIMP2.
      for (int i = 1; i <= 5; i++) {
        sb.append(",IVABIM" + i);
        sb.append(",IVAPOR" + i);
        sb.append(",IVAIMP" + i);
        sb.append(",RECBIM" + i);
        sb.append(",RECPOR" + i);
        sb.append(",RECIMP" + i);
      }
      sb.append(" FROM IVAREP,IVANUL N,IVASREP S,");
      sb.append("ASIENTOS A,CONTACTOS C,CLIENTES L ");
      sb.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
      // The *= conditions are outer joins on IVANUL and ASIENTOS. An invoice with no cancellation
      // or no journal entry still matches, and N.ANYO and A.FECHA are then null.
      sb.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
      sb.append("AND NUMERO*=N.NUMERO AND SERIE=S.CODIGO ");
      sb.append("AND ASIENTO*=A.CODIGO ");
      sb.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
      sb.append("AND CONCOD=L.CODIGO AND TRIBPDTENV=?");
      query = createQuery(sb.toString());
    }
    int idx = 1;
    query.set(idx++, year);
    query.set(idx++, serie);
    query.set(idx++, num);
    query.set(idx++, doLock);
    query.run();
    boolean result = query.hasNext();
    // currentRow is only overwritten on a match, so a missed key leaves the previous invoice's
    // values in place.
    if (result) {
      currentRow.set("ANYO", year);
      currentRow.set("SERIE", serie);
      currentRow.set("NUMERO", num);
    }
    return result;
  }

  private boolean nextInvoice() {
    // Keys whose invoice no longer matches, for example because it is no longer pending, are
    // skipped silently. The loop moves on to the next key.
    while (rowIterator != null && rowIterator.hasNext()) {
      int idx = 0;
      XArray keys = (XArray) rowIterator.next();
      Integer anyo = (Integer) keys.get(idx++);
      String serie = (String) keys.get(idx++);
      Integer numero = (Integer) keys.get(idx++);
      if (loadInvoice(anyo, serie, numero, true)) {
        return true;
      }
    }
    rowIterator = null;
    return false;
  }

  private void processInvoice() throws SQLException {
    // Reads the current row of query, so nextInvoice must have just returned true.
    Integer anyo = query.getInteger("ANYO");
    String serie = query.getString("SERIE");
    Integer numero = query.getInteger("NUMERO");
    XDate fechareg = query.getDate("FECHAREG");
    XTime horareg = query.getTime("HORAREG");
    XDate fechaope = query.getDate("FECHAOPE");
    long time = System.currentTimeMillis();
    TimeZone timeZone = submitter.getTimeZone();
    XDate today = new XDate(time, timeZone);
    XTime now = new XTime(time, timeZone);
    // A null N.ANYO means the outer join found no IVANUL row, so the invoice is registered.
    // Otherwise it is cancelled.
    if (query.get("N.ANYO") == null) {
      // null means no alta record exists at all. true or false reflects the status of the latest
      // one.
      Boolean exists = isAccepted(anyo, serie, numero);
      // Never sent and still in the same period: register with the current date
      if (exists == null && getPeriod(fechareg) == getPeriod(today)) {
        fechaope = query.getBoolean("L.PARTICULAR") ? today
            : VatConfig.computeDueDateFrom(null, today, fechaope);
      } else {
        // Otherwise the record keeps its originally registered date and time.
        today = fechareg;
        now = horareg;
      }
      altaFechaope = fechaope;
      sendAlta(anyo, serie, numero, today, now, exists);
      // The registry update runs after the send, so the pending flag is cleared only once a result
      // has been logged.
      updateRegistry(anyo, serie, numero, today, now, fechaope);
      updateEntryDate(fechaope);
    } else {
      // A cancellation keeps the registered date and time for the record. updateCancelDate stores
      // the current moment on the IVANUL row.
      sendAnulacion(anyo, serie, numero, fechareg, horareg);
      updateCancelDate(anyo, serie, numero, today, now);
      updateRegistry(anyo, serie, numero, fechareg, horareg, fechaope);
    }
  }

  private void sendAlta(Integer anyo, String serie, Integer numero, XDate date, XTime time,
      Boolean exists) throws SQLException {
    XDate fechaope = altaFechaope;
    TreeNode root = TreeNode.createRoot();
    TreeNode node = root.addChild("RegistroAlta");
    node.put("IDVersion", "1.0");
    TreeNode entry = node.addChild("IDFactura");
    entry.put("IDEmisorFactura", issuer.getNif());
    entry.put("NumSerieFactura", formatNumSerie(anyo, serie, numero));
    entry.put("FechaExpedicionFactura", date.getDMY());
    node.put("NombreRazonEmisor", issuer.getCompanyName());
    // Subsanacion is added only when a previous alta exists and isAccepted judged it not rejected.
    if (exists != null && exists)
      node.put("Subsanacion", "S");
    addTipoFactura(node);
    // FechaOperacion is written only when it differs from the issue date in use, which is either
    // the current date or the registered one.
    if (fechaope != null && !fechaope.equals(date))
      node.put("FechaOperacion", fechaope.getDMY());
    node.put("DescripcionOperacion", buildDescription());
    // Type "T" invoices carry no recipient. All other types get the third-party flag and the
    // recipient block.
    if ("T".equals(query.getString("S.TIPOFAC"))) {
      node.put("FacturaSinIdentifDestinatarioArt61d", "S");
    } else {
      addThirdPartyFlag(node);
      addRecipient(node);
    }
    addBreakdown(node);
    // CuotaTotal and ImporteTotal are recomputed from the same brackets as the breakdown, so the
    // totals match the lines.
    node.put("CuotaTotal", computeTaxTotal());
    node.put("ImporteTotal", computeTotal());
    int result = submitter.registerInvoice(anyo, serie, numero, date, time, root);
    resultLog.add(result);
  }

  private Boolean isAccepted(Integer anyo, String serie, Integer numero) throws SQLException {
    ResultSet rsSuministro = queryAltaStatus(anyo, serie, numero);
    if (!rsSuministro.next())
      return null;
    String status = rsSuministro.getString("C.ESTADO");
    // A status starting with "Incorrecto" counts as rejected. A null status also yields false.
    return status != null && !status.startsWith("Incorrecto");
  }

  private ResultSet queryAltaStatus(Integer anyo, String serie, Integer numero) throws SQLException {
    if (altaStatusStmt == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT C.ESTADO FROM VRFTFAC,VRFTCAD C WHERE CADENA=C.CADENA");
      // Rows come back newest first by CADENA, and the fetch size of 1 matches reading only that
      // first row.
      sb.append(" ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,CADENA DESC");
      sb.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      altaStatusStmt = prepare(sb.toString());
      altaStatusStmt.setFetchSize(1);
    }
    int idx = 1;
    altaStatusStmt.setObject(idx++, anyo);
    altaStatusStmt.setObject(idx++, serie);
    altaStatusStmt.setObject(idx++, numero);
    return altaStatusStmt.executeQuery();
  }

  private void addTipoFactura(TreeNode node) throws SQLException {
    String tipofac = query.getString("S.TIPOFAC");
    // "R" gives R1 with the rectified invoice list, "T" gives F2, and any other value, null
    // included, gives F1.
    if ("R".equals(tipofac)) {
      node.put("TipoFactura", "R1");
      node.put("TipoRectificativa", "I");
      addRectifiedInvoices(node);
    } else {
      node.put("TipoFactura", "T".equals(tipofac) ? "F2" : "F1");
    }
  }

  private void addRectifiedInvoices(TreeNode node) throws SQLException {
    TreeNode inode = node.addList("FacturasRectificadas");
    if (rectifiedInvoicesStmt == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT RANYO,RSERIE,RNUMERO,R.FECHAREG FROM IVAREPR,IVAREP R");
      sb.append(" WHERE RANYO=R.ANYO AND RSERIE=R.SERIE AND RNUMERO=R.NUMERO");
      sb.append(" ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO");
      sb.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      rectifiedInvoicesStmt = prepare(sb.toString());
    }
    int idx = 1;
    // Keys are taken from the loaded invoice, so this lists the invoices that the current one
    // rectifies.
    rectifiedInvoicesStmt.setObject(idx++, query.get("ANYO"));
    rectifiedInvoicesStmt.setObject(idx++, query.get("SERIE"));
    rectifiedInvoicesStmt.setObject(idx++, query.get("NUMERO"));
    ResultSet rs = rectifiedInvoicesStmt.executeQuery();
    while (rs.next()) {
      TreeNode child = inode.addItem().addChild("IDFacturaRectificada");
      child.put("IDEmisorFactura", issuer.getNif());
      child.put("NumSerieFactura", formatNumSerie(
          rs.getObject("RANYO"), rs.getObject("RSERIE"), rs.getObject("RNUMERO")));
      child.put("FechaExpedicionFactura",
          XDate.get(rs.getObject("R.FECHAREG")).getDMY());
    }
  }

  private BigDecimal computeTotal() {
    return computeTaxableBase().add(computeTaxTotal());
  }

  private BigDecimal computeTaxableBase() {
    BigDecimal value = computeExemptBase();
    for (int i = 1; i <= 5; i++)
      value = value.add(convertAmount("IVABIM" + i));
    return value;
  }

  private BigDecimal computeExemptBase() {
    return convertAmount("BASEEX").add(convertAmount("GASTOSF"));
  }

  /**
   * Amounts are converted by the CAMBIO factor. With CAMBIO 1.10 and a value of 100.00, the
   * product 110.0000 is rounded half-up to 110.00. With CAMBIO exactly 1, the stored value is
   * returned unchanged.
   */
  private BigDecimal convertAmount(String field) {
    BigDecimal cambio = query.getBigDecimal("CAMBIO");
    BigDecimal value = query.getBigDecimal(field);
    // An empty bracket of a record (its columns left null) counts as zero.
    if (value == null) return Amounts.ZERO;
    return cambio.compareTo(Amounts.ONE) == 0 ? value
        : value.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
  }

  private BigDecimal computeTaxTotal() {
    return computeIvaTotal().add(computeRecTotal());
  }

  private BigDecimal computeIvaTotal() {
    BigDecimal value = Amounts.ZERO;
    for (int i = 1; i <= 5; i++)
      value = value.add(computeTax("IVA", i));
    return value;
  }

  private BigDecimal computeRecTotal() {
    BigDecimal value = Amounts.ZERO;
    for (int i = 1; i <= 5; i++)
      value = value.add(computeTax("REC", i));
    return value;
  }

  private BigDecimal computeTax(String type, int idx) {
    // A bracket with neither base nor amount counts as zero.
    if (query.getBigDecimal(type + "BIM" + idx) == null && query.getBigDecimal(type + "IMP" + idx) == null) return Amounts.ZERO;
    BigDecimal cambio = query.getBigDecimal("CAMBIO");
    // With no conversion, the stored tax amount is used as is. Otherwise the tax is recalculated
    // from the converted base and the rate.
    if (cambio.compareTo(Amounts.ONE) == 0)
      return query.getBigDecimal(type + "IMP" + idx);
    BigDecimal base = convertAmount(type + "BIM" + idx);
    BigDecimal porcent = query.getBigDecimal(type + "POR" + idx);
    return multiplyPercent(base, porcent);
  }

  private BigDecimal multiplyPercent(BigDecimal x, BigDecimal percent) {
    // Rounds to cents half-up: a base of 110.00 at 21 gives 2310.00, divided by 100 gives 23.10.
    return x.multiply(percent).divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  private String buildDescription() {
    String desc = query.getString("S.SIIDESCRIP");
    if (desc != null) {
      int max = 500;
      // Stored descriptions are cut to their first 500 characters. Without one, a text is built
      // from the serie number and registration date.
      if (desc.length() > max)
        desc = desc.substring(0, max);
      return desc;
    }
    return "Factura " + getNumSerie() + " de fecha " + query.get("FECHAREG");
  }

  private void addThirdPartyFlag(TreeNode node) {
    if (query.getBoolean("S.SIITERCEROS"))
      node.put("EmitidaPorTerceroODestinatario", "D");
  }

  private void addRecipient(TreeNode node) {
    TreeNode inode = node.addList("Destinatarios");
    TreeNode child = inode.addItem().addChild("IDDestinatario");
    child.put("NombreRazon", query.getString("C.NOMBREF"));
    // TIPONIF 1 sends a NIF. Any other type goes under IDOtro with a leading zero, so type 2
    // becomes IDType "02".
    if (query.getInteger("C.TIPONIF").intValue() == 1) {
      child.put("NIF", query.getString("C.DNICIF"));
    } else {
      node = child.addChild("IDOtro");
      node.put("CodigoPais", query.getString("C.CODPAIS"));
      node.put("IDType", "0" + query.get("C.TIPONIF"));
      node.put("ID", query.getString("C.DNICIF"));
    }
  }

  private void addBreakdown(TreeNode node) {
    TreeNode inode = node.addList("Desglose");
    String taxType = getTaxType();
    String taxKey = getOperationKey();
    boolean anyLines = false;
    boolean isp = query.getBoolean("S.ISP");
    BigDecimal baseEx = computeExemptBase();
    // BASEEX plus GASTOSF together make one exempt line. Under ISP it is sent as S2 with zero rate
    // and amount instead of an exemption code.
    if (baseEx.signum() != 0) {
      anyLines = true;
      TreeNode child = inode.addItem().addChild("DetalleDesglose");
      child.put("Impuesto", taxType);
      child.put("ClaveRegimen", taxKey);
      if (isp) {
        child.put("CalificacionOperacion", "S2");
        child.put("TipoImpositivo", Amounts.ZERO);
      } else {
        child.put("OperacionExenta", query.getString("S.EXENCION"));
      }
      child.put("BaseImponibleOimporteNoSujeto", baseEx);
      if (isp) {
        child.put("CuotaRepercutida", Amounts.ZERO);
      }
    }
    for (int i = 1; i <= 5; i++) {
      BigDecimal base = convertAmount("IVABIM" + i);
      // Only brackets with a nonzero converted base produce a line. The REC fields are added to
      // that line only when its REC amount is nonzero.
      if (base.signum() != 0) {
        anyLines = true;
        TreeNode child = inode.addItem().addChild("DetalleDesglose");
        child.put("Impuesto", taxType);
        child.put("ClaveRegimen", taxKey);
        child.put("CalificacionOperacion", isp ? "S2" : "S1");
        child.put("TipoImpositivo", query.getBigDecimal("IVAPOR" + i));
        child.put("BaseImponibleOimporteNoSujeto", base);
        child.put("CuotaRepercutida", computeTax("IVA", i));
        BigDecimal cuotaRec = computeTax("REC", i);
        if (cuotaRec.signum() != 0) {
          child.put("TipoRecargoEquivalencia", query.getBigDecimal("RECPOR" + i));
          child.put("CuotaRecargoEquivalencia", cuotaRec);
        }
      }
    }
    // When no line was produced, a zero line using the first bracket's rate is added, so Desglose
    // never stays empty.
    if (!anyLines) {
      TreeNode child = inode.addItem().addChild("DetalleDesglose");
      child.put("Impuesto", taxType);
      child.put("ClaveRegimen", taxKey);
      child.put("CalificacionOperacion", isp ? "S2" : "S1");
      child.put("TipoImpositivo", query.getBigDecimal("IVAPOR1"));
      child.put("BaseImponibleOimporteNoSujeto", Amounts.ZERO);
      child.put("CuotaRepercutida", Amounts.ZERO);
    }
  }

  private String getTaxType() {
    // The series tax type overrides the issuer default. Any value other than "01", "02" or "03" is
    // sent as "05".
    String value = query.getString("S.TAXTYPE");
    if (value == null)
      value = issuer.getTaxType();
    switch (value) {
    case "01":
    case "02":
    case "03":
      return value;
    default:
      return "05";
    }
  }

  private String getOperationKey() {
    // Checks run in a fixed order and the first match wins. TIPOPER "X" beats REBU, which beats
    // the customer's REQUIV flag.
    if ("X".equals(query.getString("S.TIPOPER")))
      return "02";
    if (query.getBoolean("S.REBU"))
      return "03";
    if (query.getBoolean("L.REQUIV"))
      return "18";
    return "01";
  }

  protected String getNumSerie() {
    return formatNumSerie(query.get("ANYO"), query.get("SERIE"), query.get("NUMERO"));
  }

  private String formatNumSerie(Object anyo, Object serie, Object numero) {
    // Joins the parts as year-serie.number, so 1, "A", 15 gives "1-A.15".
    return anyo + "-" + serie + "." + numero;
  }

  private void sendAnulacion(Integer anyo, String serie, Integer numero, XDate fechareg, XTime horareg)
      throws SQLException {
    TreeNode root = TreeNode.createRoot();
    TreeNode node = root.addChild("RegistroAnulacion");
    node.put("IDVersion", "1.0");
    TreeNode entry = node.addChild("IDFactura");
    entry.put("IDEmisorFacturaAnulada", issuer.getNif());
    entry.put("NumSerieFacturaAnulada", formatNumSerie(anyo, serie, numero));
    entry.put("FechaExpedicionFacturaAnulada", fechareg.getDMY());
    // Previous-status flags depend on earlier cancellation and alta records for the same invoice.
    addPreviousStatus(node, anyo, serie, numero);
    int result = submitter.registerCancellation(anyo, serie, numero, fechareg, horareg, root);
    resultLog.add(result);
  }

  private void addPreviousStatus(TreeNode node, Integer anyo, String serie, Integer numero)
      throws SQLException {
    ResultSet rsSuministro = queryCancelStatus(anyo, serie, numero);
    // When a cancellation was sent before, RechazoPrevio is set only if its latest status is
    // exactly "Incorrecto". Without any earlier cancellation or alta, SinRegistroPrevio is set.
    if (rsSuministro.next()) {
      String status = rsSuministro.getString("C.ESTADO");
      if ("Incorrecto".equals(status))
        node.put("RechazoPrevio", "S");
    } else {
      ResultSet rsAlta = queryAltaStatus(anyo, serie, numero);
      if (!rsAlta.next())
        node.put("SinRegistroPrevio", "S");
    }
  }

  private ResultSet queryCancelStatus(Integer anyo, String serie, Integer numero) throws SQLException {
    if (anulStatusStmt == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT C.ESTADO FROM VRFTNUL,VRFTCAD C WHERE CADENA=C.CADENA");
      sb.append(" ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,CADENA DESC");
      sb.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      anulStatusStmt = prepare(sb.toString());
      anulStatusStmt.setFetchSize(1);
    }
    int idx = 1;
    anulStatusStmt.setObject(idx++, anyo);
    anulStatusStmt.setObject(idx++, serie);
    anulStatusStmt.setObject(idx++, numero);
    return anulStatusStmt.executeQuery();
  }

  private void updateRegistry(Integer anyo, String serie, Integer numero,
      XDate fechareg, XTime horareg, XDate fechaope) throws SQLException {
    // FECHADOC receives the same date as FECHAREG. TRIBPDTENV=FALSE takes the invoice out of the
    // pending set that loadInvoice(..., true) selects.
    if (updateIvaRepStmt == null)
      updateIvaRepStmt = prepare("UPDATE IVAREP SET FECHAREG=?,"
          + "HORAREG=?,FECHADOC=?,FECHAOPE=?,TRIBPDTENV=FALSE"
          + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int idx = 1;
    updateIvaRepStmt.setObject(idx++, fechareg);
    updateIvaRepStmt.setObject(idx++, horareg);
    updateIvaRepStmt.setObject(idx++, fechareg);
    updateIvaRepStmt.setObject(idx++, fechaope);
    updateIvaRepStmt.setObject(idx++, anyo);
    updateIvaRepStmt.setObject(idx++, serie);
    updateIvaRepStmt.setObject(idx++, numero);
    // A missing IVAREP row raises an error. The VENFACTURAS update afterwards ignores how many
    // rows it changed.
    if (updateIvaRepStmt.executeUpdate() == 0)
      throw new SQLException();
    if (updateVenStmt != null) {
      idx = 1;
      updateVenStmt.setObject(idx++, fechareg);
      updateVenStmt.setObject(idx++, anyo);
      updateVenStmt.setObject(idx++, serie);
      updateVenStmt.setObject(idx++, numero);
      updateVenStmt.executeUpdate();
    }
  }

  private void updateEntryDate(XDate fechaope) throws SQLException {
    Integer asiento = query.getInteger("ASIENTO");
    // Nothing is done when the invoice has no entry, no operation date, or the entry already has
    // this date.
    if (asiento == null || fechaope == null || fechaope.equals(query.getDate("A.FECHA")))
      return;
    if (entryUpdater == null) {
      entryUpdater = new JournalEntry();
      entryUpdater.attach(this);
    }
    // The entry is located by its code and only FECHA is changed before update.
    entryUpdater.defineTable();
    entryUpdater.find(new Object[] { asiento });
    entryUpdater.getRow().set("FECHA", fechaope);
    entryUpdater.update();
  }

  private void updateCancelDate(Integer anyo, String serie, Integer numero,
      XDate fechareg, XTime horareg) throws SQLException {
    if (updateNulStmt == null)
      updateNulStmt = prepare("UPDATE IVANUL SET FECHA=?,HORA=?"
          + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    int idx = 1;
    updateNulStmt.setObject(idx++, fechareg);
    updateNulStmt.setObject(idx++, horareg);
    updateNulStmt.setObject(idx++, anyo);
    updateNulStmt.setObject(idx++, serie);
    updateNulStmt.setObject(idx++, numero);
    // Like the IVAREP update, zero affected IVANUL rows raises an error.
    if (updateNulStmt.executeUpdate() == 0)
      throw new SQLException();
  }

  protected void resendAlta(Integer id, Integer anyo, String serie, Integer numero)
      throws SQLException {
    // false selects only invoices whose pending flag is already cleared. The registered date and
    // time are reused as they are.
    if (!loadInvoice(anyo, serie, numero, false))
      throw new SQLException("No se ha encontrado el registro de IVA.");
    XDate date = query.getDate("FECHAREG");
    XTime time = query.getTime("HORAREG");
    TreeNode root = TreeNode.createRoot();
    TreeNode node = root.addChild("RegistroAlta");
    node.put("IDVersion", "1.0");
    TreeNode entry = node.addChild("IDFactura");
    entry.put("IDEmisorFactura", issuer.getNif());
    entry.put("NumSerieFactura", getNumSerie());
    entry.put("FechaExpedicionFactura", date.getDMY());
    node.put("NombreRazonEmisor", issuer.getCompanyName());
    addTipoFactura(node);
    node.put("DescripcionOperacion", buildDescription());
    // Always sent without recipient identification, and registered through registerPosSale under
    // the given id rather than by invoice key.
    node.put("FacturaSinIdentifDestinatarioArt61d", "S");
    addBreakdown(node);
    node.put("CuotaTotal", computeTaxTotal());
    node.put("ImporteTotal", computeTotal());
    int result = submitter.registerPosSale(id, date, time, root);
    resultLog.add(result);
  }

  private int getPeriod(XDate date) throws SQLException {
    if (periodCalculator == null) {
      periodCalculator = new FiscalYearResolver();
      periodCalculator.attach(this);
    }
    // Two dates count as the same period when yearOf returns the same value for both.
    return periodCalculator.yearOf(date);
  }

  protected void flushResults() throws SQLException {
    submitter.submitRecords(resultLog);
    resultLog.clear();
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    // Invoices are processed until more than 1000 ms have passed since this call began. The
    // elapsed time is checked only after each whole invoice, so one row may cover many invoices.
    long time = System.currentTimeMillis();
    while (nextInvoice()) {
      processInvoice();
      // Hand back a row after about a second of work
      long delta = System.currentTimeMillis() - time;
      if (delta > 1000L)
        return currentRow;
    }
    // Results are flushed only when the key list is exhausted. Until then they build up in
    // resultLog across calls, and null signals the end.
    flushResults();
    return null;
  }

  @Override
  public void close() {
    // Statements are set to null after closing, so a later execute prepares them again. currentRow
    // and resultLog are kept.
    rowIterator = null;
    issuer = null;
    closeQuietly(query);
    query = null;
    closeQuietly(updateIvaRepStmt);
    updateIvaRepStmt = null;
    closeQuietly(rectifiedInvoicesStmt);
    rectifiedInvoicesStmt = null;
    closeQuietly(updateNulStmt);
    updateNulStmt = null;
    closeQuietly(altaStatusStmt);
    altaStatusStmt = null;
    closeQuietly(anulStatusStmt);
    anulStatusStmt = null;
    closeQuietly(updateVenStmt);
    updateVenStmt = null;
    closeQuietly(submitter);
    closeQuietly(periodCalculator);
    closeQuietly(entryUpdater);
  }
}
