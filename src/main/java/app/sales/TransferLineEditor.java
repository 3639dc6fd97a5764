/*
 * Keeps each stored warehouse-transfer line in step with its stock movements and with the sales
 * order line it references. An insert posts a TRASPENT and a TRASPSAL movement from the new row.
 * An update first reverses both movements and the order quantity from the buffer row, which holds
 * the stored values, and then posts them again from the new row. A delete only reverses. A command
 * starting with ARTSERIES inserts one line per serial number through the same insert path.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/** Controlador línea de traspaso entre almacenes.
*/
public class TransferLineEditor extends AbstractLineEditor {
  /**
   * Created on first use and shared by every posting; ensureMovementRecorder reloads its header.
   */
  private AccountingPoster movementRecorder;
  /**
   * Created on first use; it receives the signed quantity changes for referenced sales order
   * lines.
   */
  private LineEditor lineUpdater;

  @Override
  public void execute (XArray a) throws SQLException {
    // Runs before dispatch, so both the serial import and the inherited commands post with a
    // reloaded recorder header.
    ensureMovementRecorder();

    if ("ARTSERIES".equals (a.get (0))) importSerialLines (a); else super.execute (a);
  }

  @Override
  public void defineTable() throws SQLException { String keys = "ANYO,NUMERO,LINEA"; setTable ("TRASPLIN", keys, keys); }

  @Override
  public void insert() throws SQLException {
    super.insert(); SQLRow r = getRow();
    // isInput is false for TRASPENT and true for TRASPSAL; the warehouse for each comes from
    // ALMENT and ALMSAL respectively.
    recordMovement ("TRASPENT", r, true, true, false); recordMovement ("TRASPSAL", r, true, true, true);
    // The flag from getOption is passed to the order line only on insert, never on update or
    // delete.
    updateOrderLine (true, (Boolean) getOption());
  }

  @Override
  public void update() throws SQLException {
    setDefault ("CAJAS", 0); // A cleared Cajas is stored as 0, as the table's default gives an insert.
    super.update();
    SQLRow br = getBufferRow();
    // Negated old values are posted with withSerial false to offset what was posted before.
    recordMovement ("TRASPENT", br, false, false, false); recordMovement ("TRASPSAL", br, false, false, false);
    SQLRow r = getRow();
    recordMovement ("TRASPENT", r, true, true, false); recordMovement ("TRASPSAL", r, true, true, true);
    // Old quantity leaves the order line it referenced, then the new quantity goes to the one now
    // referenced; with units going from 5 to 8 on the same order line the net change is +3.
    updateOrderLine (false, null); updateOrderLine (true, null);
  }

  @Override
  public void delete() throws SQLException {
    super.delete();
    SQLRow br = getBufferRow();
    recordMovement ("TRASPENT", br, false, false, false); recordMovement ("TRASPSAL", br, false, false, false);
    updateOrderLine (false, null);
  }

  /**
   * The header controller calls this public method before it drives line updates and deletes; the
   * recorder is created once, but loadHeader runs on every call.
   */
  public void ensureMovementRecorder() throws SQLException { if (movementRecorder == null) { movementRecorder = new AccountingPoster(); movementRecorder.attach (this); } movementRecorder.loadHeader(); }

  private void recordMovement (String tipo, SQLRow r, boolean positive, boolean withSerial, boolean isInput) throws SQLException {
    if (movementRecorder == null) { movementRecorder = new AccountingPoster(); movementRecorder.attach (this); }
    // The warehouse column comes from the type suffix: TRASPENT gives ALMENT, TRASPSAL gives
    // ALMSAL.
    String almField = "ALM" + tipo.substring (5); assert almField.equals ("ALMENT") || almField.equals ("ALMSAL");
    // A reversal negates both values, e.g. 12 units in 3 boxes become -12 and -3.
    BigDecimal unidades = r.getBigDecimal ("UNIDADES"); Integer unidadesCaja = (Integer) r.get ("CAJAS"); if (!positive) { unidades = unidades.negate(); unidadesCaja = -unidadesCaja; }
    movementRecorder.addMovement (tipo, r.getString ("ARTICULO"), r.getString ("ARTSERIE"), withSerial, (Integer) r.get (almField), r.getDate ("FECHA"), unidades, unidadesCaja, isInput);
  }

  /**
   * Expects ARTSERIES, year, number, date, entry warehouse, exit warehouse, article, then a list
   * of [serial, units, boxes] triples.
   */
  private void importSerialLines (XArray a) throws SQLException {
    int i = 0;
    if (!"ARTSERIES".equals (a.get (i++))) throw new AssertionError();
    Integer anyo = (Integer) a.get (i++); Integer numero = (Integer) a.get (i++); XDate fecha = XDate.get (a.get (i++));
    Integer almacenEnt = (Integer) a.get (i++); Integer almacenSal = (Integer) a.get (i++); String articulo = (String) a.get (i++);
    XArray series = (XArray) a.get (i++);
    defineTable(); SQLRow r = getRow(); r.set ("ANYO", anyo); r.set ("NUMERO", numero); r.set ("FECHA", fecha);
    r.set ("ALMENT", almacenEnt); r.set ("ALMSAL", almacenSal); r.set ("ARTICULO", articulo);
    // LINEA is cleared before each insert so the previous iteration's value is not reused; each
    // insert posts like a normal line.
    for (XArray s: (Iterable<XArray>) series) { int c = 0; r.set ("ARTSERIE", s.get (c++)); r.set ("UNIDADES", s.get (c++)); r.set ("CAJAS", s.get (c++)); r.setNull ("LINEA"); assert c == s.size(); insert(); }
  }

  // Actualiza la línea de pedido de venta referenciada por la línea.
  private void updateOrderLine (boolean current, Boolean extra) throws SQLException {
    // current selects the new values, otherwise the stored ones in the buffer row.
    SQLRow r = current ? getRow() : getBufferRow();
    Integer pedAnyo = r.getInteger ("PEDANYO"); String pedSerie = r.getString ("PEDSERIE"); Integer pedNumero = r.getInteger ("PEDNUMERO"); Integer pedLinea = r.getInteger ("PEDLINEA");
    // A line without a complete order reference changes no order line.
    if (pedAnyo == null || pedSerie == null || pedNumero == null || pedLinea == null) return;
    String articulo = r.getString ("ARTICULO");
    BigDecimal cantidad = r.getBigDecimal ("UNIDADES");
    if (lineUpdater == null) { lineUpdater = new LineEditor(); lineUpdater.attach (this); }
    XArray a = new XArray();
    a.add ("IUPDATE"); a.add ("VENPEDLIN"); a.add (pedAnyo); a.add (pedSerie); a.add (pedNumero); a.add (pedLinea);
    // The quantity is negative when it comes from the buffer row, so old values are taken back.
    a.add (articulo); a.add (current ? cantidad : cantidad.negate());
    if (extra != null) a.add (extra);
    lineUpdater.execute (a);
  }

  @Override
  public void close() { super.close(); closeQuietly (movementRecorder); closeQuietly (lineUpdater); }
}
