/*
 * Keeps a job's labour lines in step with the job row in TRABAJOS. Each insert, update or delete
 * first reads the job, rejects invoiced, pre-invoiced or cancelled jobs and loads client, status,
 * exchange rate and labour total. After the write, postLabor adds the line's net amount to
 * TOTALMOB, negated for old values, and writes the total and status back. While the job has status
 * 2 and no invoiced amount, the same amount also goes to the client's pending billing balance.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Controlador de líneas de mano de obra de un trabajo.
*/
public class WorkOrderLabor extends AbstractLineEditor {
  /**
   * Each statement is prepared on first use and released in close.
   */
  private PreparedStatement headerQuery, updateTotalsStatement, operatorQuery;
  private JobArchive preInvoice;
  private AccountBalanceUpdater pendingBilling;
  /**
   * These fields are set by readHeader and are read by postLabor and addPendingBilling within the
   * same operation.
   */
  private Integer clientCode;
  private String status;
  private BigDecimal exchangeRate;
  private boolean invoiced;
  
  @Override
  protected void defineRowType (SQLRowType t) { super.defineRowType (t);
    t.add ("TOTALMOB", Types.DECIMAL);
    t.add ("SITUACION", Types.CHAR);
  }
  
  @Override
  public void defineTable() throws SQLException {
    setTable("TRABAMOB", "ANYO,DEPARTAMENTO,NUMERO,LINEA", true);
  }
  
  @Override
  public void insert() throws SQLException {
    readHeader (getRow());
    // Only insert checks the operator; update and delete do not.
    checkOperatorActive();
    super.insert();
    postLabor (getRow());
  }
  
  @Override
  public void update() throws SQLException { 
    // The header is read through the stored key, so the job the line came from is the one
    // validated.
    readHeader (getBufferRow());
    super.update();
    // Old hours are removed first, then new ones added: going from 2 to 3 hours posts the net
    // amounts for -2 and then +3 hours, each building on the total left by the previous call.
    postLabor (getBufferRow()); postLabor (getRow());
  }

  @Override
  public void delete() throws SQLException { 
    readHeader (getBufferRow());
    super.delete();
    postLabor (getBufferRow());
  }
  
  private void readHeader (SQLRow r) throws SQLException {
    if (headerQuery == null) {
      headerQuery = prepare
        ("SELECT EXCLUSIVE CLIENTE,SITUACION,CAMBIO,IMPORTEFAC,TOTALMOB,PREFACTURA,FACANYO FROM TRABAJOS WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    }
    Integer anyo = r.getInteger ("ANYO"); String departamento = r.getString ("DEPARTAMENTO"); Integer numero = r.getInteger ("NUMERO");
    int i = 1; headerQuery.setObject (i++, anyo); headerQuery.setObject (i++, departamento); headerQuery.setObject (i++, numero);
    ResultSet rs = headerQuery.executeQuery(); rs.next();
    clientCode = (Integer) rs.getObject ("CLIENTE");
    // invoiced is true whenever IMPORTEFAC has any value, zero included.
    status = rs.getString ("SITUACION"); exchangeRate = rs.getBigDecimal ("CAMBIO"); invoiced = rs.getBigDecimal ("IMPORTEFAC") != null;
    if (rs.getObject ("FACANYO") != null) throw new SQLException ("El trabajo está facturado.");
    String preFactura = rs.getString ("PREFACTURA");
    // A makes a JobArchive process the job, even before the cancelled-status check; X rejects the
    // change; any other value raises an AssertionError.
    if (preFactura != null) {
      if ("A".equals (preFactura)) createPreInvoice (anyo, departamento, numero);
      else if (!"X".equals (preFactura)) throw new AssertionError();
      else throw new SQLException ("El trabajo tiene prefactura.");
    }
    if (status.equals ("3")) throw new SQLException ("El trabajo está anulado.");
    // The stored TOTALMOB goes to the parent row, which postLabor uses as the running total.
    getParentRow().set ("TOTALMOB", rs);
  }
  
  private void createPreInvoice (Integer anyo, String departamento, Integer numero) throws SQLException {
    if (preInvoice == null) { preInvoice = new JobArchive(); preInvoice.attach (this); }
    preInvoice.process (anyo, departamento, numero);
  }

  private void checkOperatorActive() throws SQLException {
    if (operatorQuery == null) operatorQuery = prepare ("SELECT ACTIVO FROM OPERARIOS WHERE CODIGO=?");
    operatorQuery.setObject (1, getRow().get ("OPERARIO")); ResultSet rs = operatorQuery.executeQuery();
    rs.next(); if (!rs.getBoolean ("ACTIVO")) throw new SQLException ("El operario no está en activo.");
  }
  
  private void postLabor (SQLRow r) throws SQLException {
    SQLRow pr = getParentRow();
    BigDecimal unidades = r.getBigDecimal ("HORAS"); BigDecimal precio = r.getBigDecimal ("PRECIO"), descuento = r.getBigDecimal ("DESCUENTO");
    // The buffer row stands for values being removed, so its hours are negated.
    if (r == getBufferRow()) unidades = unidades.negate(); 
    else assert r == getRow();
    BigDecimal importeNeto = AmountMath.applyDiscount (unidades, precio, descuento);
    // The running total lives in the parent row, so several calls in one operation add up, and the
    // database gets the new total each time.
    BigDecimal nuevoTotal = pr.getBigDecimal ("TOTALMOB").add (importeNeto); pr.set ("TOTALMOB", nuevoTotal);
    
    if (updateTotalsStatement == null) updateTotalsStatement = prepare ("UPDATE TRABAJOS SET SITUACION=?,TOTALMOB=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    // A job in status 0 is written as 1; other statuses are written back unchanged, and the status
    // field keeps the value read.
    String situacion = "0".equals (status) ? "1" : status; pr.set ("SITUACION", situacion);
    int i = 1;
    updateTotalsStatement.setObject (i++, situacion); updateTotalsStatement.setObject (i++, nuevoTotal); 
    updateTotalsStatement.setObject (i++, r.get ("ANYO")); updateTotalsStatement.setObject (i++, r.get ("DEPARTAMENTO")); updateTotalsStatement.setObject (i++, r.get ("NUMERO"));
    // Finding no matching job row is an error.
    if (updateTotalsStatement.executeUpdate() == 0) throw new SQLException();
    addPendingBilling (importeNeto);
  }
  
  private void addPendingBilling (BigDecimal importe) throws SQLException {
    // A removal passes a negative amount, which lowers the client's pending balance.
    if (!invoiced && "2".equals (status)) { // Anotar importe a facturar.
      if (pendingBilling == null) { pendingBilling = new AccountBalanceUpdater(); pendingBilling.attach (this); }
      pendingBilling.updateBalance ("C", clientCode, "PDTFACT", exchangeRate, importe);
    }
  }
  
  @Override
  public void close() {
    // Statements are reset to null so they are prepared again; helper objects are only closed.
    super.close(); closeQuietly (headerQuery); headerQuery = null; closeQuietly (updateTotalsStatement); updateTotalsStatement = null;
    closeQuietly (operatorQuery); operatorQuery = null; closeQuietly (preInvoice); closeQuietly (pendingBilling);
  }
}
