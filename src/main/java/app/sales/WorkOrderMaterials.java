/*
 * Keeps a job's material lines in step with the job row, stock movements and pending billing.
 * insert, update and delete only read the job and hand the line to a LineEventListener. The stored
 * write is in insertRow, updateRow and deleteRow, which fill in the cost and call postRow. postRow
 * posts a VENTAS movement for lines with an article, reversing old values from the buffer row, and
 * adds the net amount to TOTALMAT. DocumentLine queries are answered from the job values read
 * last, and a CANONES command rebuilds a job's canons.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/** Controlador de líneas de materiales de un trabajo.
*/
public class WorkOrderMaterials extends AbstractLineEditor implements DocumentLine {
  /**
   * Each statement is prepared on first use and reset in close.
   */
  private PreparedStatement headerQuery, updateTotalsStatement, costQuery;
  private AccountingPoster movementRecorder;
  private JobArchive preInvoice;
  private LineEventListener documentPoster;
  private AccountBalanceUpdater pendingBilling;
  /**
   * These job values are overwritten by each readHeader and describe the job of the latest
   * operation.
   */
  private Integer clientCode;
  private String status;
  private boolean invoiced;
  private BigDecimal exchangeRate;
  private boolean cashPayment; // Trabajo de cobro al contado.
  /**
   * Changed through setEnabled; together with cashPayment it decides isAutoCalc.
   */
  private boolean enabled = true;
  private boolean resetZeroStatus = true; // Al añadir líneas a trabajos con situación 0, pasarlos a 1.
  
  @Override
  protected void defineRowType (SQLRowType t) { super.defineRowType (t);
    t.add ("TOTALMAT", Types.DECIMAL); t.add ("CANONES", Types.BIT);
    t.add ("SITUACION", Types.CHAR);
  }
  
  @Override
  public void execute (XArray a) throws SQLException {
    // The recorder header is loaded before either branch, so the canon rebuild and the inherited
    // commands both post against it.
    prepareMovements();
    
    // Command layout: CANONES followed by a three-element key [year, department, number].
    if ("CANONES".equals (a.get (0))) {
      defineTable();
      assert a.size() == 2;
      XArray clave = (XArray) a.get (1); assert clave.size() == 3;
      SQLRow r = getRow();
      r.set ("ANYO", clave.get (0)); r.set ("DEPARTAMENTO", clave.get (1)); r.set ("NUMERO", clave.get (2));
      // Validates the job and loads client and rate before its canons are rebuilt.
      readHeader (r); 
      documentPoster.rebuildCanons (this);
    } else { ensureDocumentPoster(); super.execute (a); }
  }
  
  @Override
  public void defineTable() throws SQLException {
    String keys = "ANYO,DEPARTAMENTO,NUMERO,LINEA";
    setTable ("TRABAMAT", keys, keys);
    ensureDocumentPoster();
  }

  /**
   * Uses the setTable overload with a true flag instead of the two key lists used by defineTable.
   */
  public void loadHeaderExclusive() throws SQLException {
    setTable("TRABAMAT", "ANYO,DEPARTAMENTO,NUMERO,LINEA", true);
    ensureDocumentPoster();
  }
  
  private void ensureDocumentPoster() { 
    if (documentPoster == null) { documentPoster = new LineEventListener(); documentPoster.attach (this); } 
  }
  
  private void readHeader (SQLRow r) throws SQLException {
    if (headerQuery == null) {
      headerQuery = prepare
        ("SELECT EXCLUSIVE CLIENTE,SITUACION,IMPORTEFAC,TOTALMAT,CAMBIO,PREFACTURA,FACANYO,D.CONTADO FROM TRABAJOS,DEPARTAMENTOS D WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? AND DEPARTAMENTO=D.CODIGO");
    }

    Integer anyo = r.getInteger ("ANYO"); String departamento = r.getString ("DEPARTAMENTO"); Integer numero = r.getInteger ("NUMERO");
    int i = 1; headerQuery.setObject (i++, anyo); headerQuery.setObject (i++, departamento); headerQuery.setObject (i++, numero);
    ResultSet rs = headerQuery.executeQuery(); rs.next();
    clientCode = (Integer) rs.getObject ("CLIENTE");
    status = rs.getString ("SITUACION"); invoiced = rs.getBigDecimal ("IMPORTEFAC") != null; exchangeRate = rs.getBigDecimal ("CAMBIO");
    if (rs.getObject ("FACANYO") != null) throw new SQLException ("El trabajo está facturado.");
    String preFactura = rs.getString ("PREFACTURA");
    if (preFactura != null) {
      if ("A".equals (preFactura)) createPreInvoice (anyo, departamento, numero);
      else if (!"X".equals (preFactura)) throw new AssertionError();
      else throw new SQLException ("El trabajo tiene prefactura.");
    }
    if (status.equals ("3")) throw new SQLException ("El trabajo está anulado.");
    cashPayment = rs.getBoolean ("D.CONTADO");
    getParentRow().set ("TOTALMAT", rs);
  }
  
  private void createPreInvoice (Integer anyo, String departamento, Integer numero) throws SQLException {
    if (preInvoice == null) { preInvoice = new JobArchive(); preInvoice.attach (this); }
    preInvoice.process (anyo, departamento, numero);
  }
  
  @Override
  public void insert() throws SQLException {
    // Only the job is read here; the write and posting happen in insertRow.
    readHeader (getRow()); documentPoster.addLine (this);
  }
  
  @Override
  public void insertRow() throws SQLException {
    // The cost is filled in before the write, so the stored line carries it.
    loadCost(); super.insertRow(); postRow (getRow());
  }
  
  @Override
  public void update() throws SQLException { 
    readHeader (getBufferRow()); documentPoster.updateLine (this);
  }
  
  @Override
  public void updateRow() throws SQLException { 
    loadCost(); super.updateRow();
    // Old values are reversed before new ones are posted, so stock and TOTALMAT change only by the
    // difference.
    postRow (getBufferRow()); postRow (getRow());
  }
  
  @Override
  public void delete() throws SQLException {
    readHeader (getBufferRow()); documentPoster.deleteLine (this);
  }

  @Override
  public void deleteRow() throws SQLException { super.deleteRow(); postRow (getBufferRow()); }
  
  private void postRow (SQLRow r) throws SQLException {
    boolean negativeIn;
    BigDecimal unidades = r.getBigDecimal ("UNIDADES"); Integer unidadesCaja = (Integer) r.get ("CAJAS");
    boolean entrada;
    // For new values negativeIn is true only for a positive quantity: 5 units gives true, -2 gives
    // false; the buffer row always gets false for both flags.
    if (r == getRow()) {
      entrada = true; negativeIn = unidades.signum() > 0;
    } else { assert r == getBufferRow();
      // A null box count stays null instead of being negated.
      unidades = unidades.negate(); unidadesCaja = unidadesCaja == null ? null : -unidadesCaja; entrada = false; negativeIn = false;
    }
    
    // A line without an article moves no stock but still updates the totals.
    if (!r.isNull ("ARTICULO")) {
      recordMovement (r.getString ("ARTICULO"), r.getString ("ARTSERIE"), entrada, (Integer) r.get ("ALMACEN"), r.getDate ("FECHA"), unidades, unidadesCaja, negativeIn);
    }
    updateTotals (r, unidades);
  }
  
  private void updateTotals (SQLRow r, BigDecimal unidades) throws SQLException {
    SQLRow pr = getParentRow(); BigDecimal totalMateriales = pr.getBigDecimal ("TOTALMAT"); 
    if (!r.getBoolean ("INVISIBLE")) { // Las líneas invisibles no suman al total.
      // The units are signed, so removals subtract their net amount.
      BigDecimal importeNeto = AmountMath.applyDiscount (unidades, r.getBigDecimal ("PRECIO"), r.getBigDecimal ("DESCUENTO"));
      totalMateriales = totalMateriales.add (importeNeto);
      pr.set ("TOTALMAT", totalMateriales); addPendingBilling (importeNeto); 
    }
    
    // The job row is written even for invisible lines, which still carries the status change.
    if (updateTotalsStatement == null) {
      StringBuilder sql = new StringBuilder();
      sql.append ("UPDATE TRABAJOS SET SITUACION=?,TOTALMAT=? ");
      sql.append ("WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
      updateTotalsStatement = prepare (sql.toString());
    }
    // While resetZeroStatus is set, status 0 is written as 1; the status field keeps the value
    // read.
    String situacion = resetZeroStatus && "0".equals (status) ? "1" : status; pr.set ("SITUACION", situacion);
    int i = 1;
    updateTotalsStatement.setObject (i++, situacion); updateTotalsStatement.setObject (i++, totalMateriales); 
    updateTotalsStatement.setObject (i++, r.get ("ANYO")); updateTotalsStatement.setObject (i++, r.get ("DEPARTAMENTO")); updateTotalsStatement.setObject (i++, r.get ("NUMERO"));
    // Finding no matching job row is an error.
    if (updateTotalsStatement.executeUpdate() == 0) throw new SQLException();
  }
  
  /**
   * Unlike the lazy creation in recordMovement, this also reloads the recorder header on every
   * call.
   */
  public void prepareMovements() throws SQLException { if (movementRecorder == null) { movementRecorder = new AccountingPoster(); movementRecorder.attach (this); } movementRecorder.loadHeader(); } // Asegurar que hay registra-movimientos.
  
  /**
   * Public entry for posting a VENTAS movement; the recorder is created on demand, but its header
   * is not reloaded here.
   */
  public void recordMovement (String articulo, String serie, boolean entrada, Integer almacen, XDate fecha, BigDecimal unidades, Integer unidadesCaja, boolean negativeIn) throws SQLException {
    if (movementRecorder == null) { movementRecorder = new AccountingPoster(); movementRecorder.attach (this); }
    movementRecorder.addMovement ("VENTAS", articulo, serie, entrada, almacen, fecha, unidades, unidadesCaja, negativeIn);
  }
  
  private void addPendingBilling (BigDecimal importe) throws SQLException {
    // A removal passes a negative amount, which lowers the client's PDTFACT balance.
    if (!invoiced && "2".equals (status)) { // Anotar importe a facturar.
      if (pendingBilling == null) { pendingBilling = new AccountBalanceUpdater(); pendingBilling.attach (this); }
      pendingBilling.updateBalance ("C", clientCode, "PDTFACT", exchangeRate, importe);
    }
  }
  
  @Override
  public String getContactType() { return "C"; }
  @Override
  public Integer getContactCode() { return clientCode; }
  @Override
  public String getCountry() throws SQLException { return documentPoster.getContactCountry ((DocumentLine) this); }
  /**
   * Hands out the exchange rate from the last readHeader.
   */
  @Override
  public BigDecimal getZeroDecimal() { return exchangeRate; }
  
  public void setEnabled (boolean b) { enabled = b; }
  @Override
  public boolean isAutoCalc() { return enabled && !cashPayment; }
  
  private void loadCost() throws SQLException {
    SQLRow r = getRow();
    if (!r.isNull ("CANON")) {// Canones generan siempre valor de coste.
      // A canon line keeps the PCOSTE it already carries.
      assert !r.isNull ("PCOSTE"); return;
    }
    String articulo = r.getString ("ARTICULO");
    // A line without an article has no cost.
    if (articulo == null) { r.setNull ("PCOSTE"); return; }
    if (costQuery == null) costQuery = prepare ("SELECT COSTEBRUTO,COSTEFIJO FROM ARTICULOS WHERE CODIGO=?");
    costQuery.setObject (1, articulo); ResultSet rs = costQuery.executeQuery(); if (!rs.next()) throw new SQLException ("Artículo no encontrado: " + articulo);
    // Cost is gross plus fixed cost, e.g. 10.00 + 1.50 = 11.50.
    r.set ("PCOSTE", rs.getBigDecimal (1).add (rs.getBigDecimal (2)));
  }
  
  @Override
  public void close() {
    // Statements are reset so they are prepared again; helper objects are only closed.
    super.close(); closeQuietly (headerQuery); headerQuery = null; closeQuietly (updateTotalsStatement); updateTotalsStatement = null; closeQuietly (costQuery); costQuery = null; 
    closeQuietly (movementRecorder); closeQuietly (preInvoice); closeQuietly (documentPoster); closeQuietly (pendingBilling);
  }
}
