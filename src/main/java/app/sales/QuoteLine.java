/*
 * Edits the lines of a sales delivery note in VENALBLIN and keeps the data that depends on them in
 * step. insert, update and delete first read the note header with an EXCLUSIVE select, which
 * checks that the note exists, is not invoiced, and has the same client and date as the line; they
 * then hand the line to the listener. insertRow, updateRow and deleteRow reverse the stored line's
 * effects from the buffer row and apply the new row's effects. Those effects are the note total,
 * the client's pending-invoice balance, stock movements, a linked order line and the available
 * credit. The header values read by loadDeliveryNote are kept in fields that later steps rely on,
 * so that load must come before the row methods run.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class QuoteLine extends AbstractLineEditor implements DocumentLine {
  private PreparedStatement selectNoteStatement;
  private PreparedStatement updateNoteStatement;
  private PreparedStatement selectCostStatement;
  private AccountBalanceUpdater pendingInvoiceUpdater;
  private CreditLimitChecker riskChecker;
  private AccountingPoster stockUpdater;
  private LineEditor lineUpdater;
  private LineEventListener lineListener;
  /**
   * One argument list reused for every order-line command; queuePedidoUpdate clears and refills it
   * on each call.
   */
  private XArray pedidoArgs = new XArray();
  private Integer clientCode;
  private BigDecimal exchangeRate;
  private boolean cashPayment;
  /**
   * Written into the note's IMPRIMIR column by addToTotal; it is true for new lines and otherwise
   * copied from the stored note.
   */
  private boolean printPending;
  private boolean noFacturar;
  private boolean pdtFactEnabled = true;
  private boolean riskEnabled = true;

  @Override
  public void execute(XArray args) throws SQLException {
    // The stock header is loaded before any command so that movements posted during this call use
    // it.
    initStockUpdater();
    // "INSERT" with a map of column values fills the row and inserts it; an optional third Boolean
    // replaces riskEnabled for this call and for later ones.
    if ("INSERT".equals(args.get(0)) && args.get(1) instanceof XMap) {
      assert args.size() == 2 || args.size() == 3;
      defineTable();
      getRow().set((XMap)args.get(1));
      riskEnabled = args.size() == 3 ? (Boolean)args.get(2) : riskEnabled;
      insert();
      finishCommand();
    }
    else if ("CANONES".equals(args.get(0))) {
      defineTable();
      assert args.size() == 2;
      XArray keys = (XArray)args.get(1);
      assert keys.size() == 3;
      SQLRow row = getRow();
      row.set("ANYO", keys.get(0));
      row.set("SERIE", keys.get(1));
      row.set("NUMERO", keys.get(2));
      loadDeliveryNote(row, false, true);
      lineListener.rebuildCanons(this);
    }
    else {
      // The base class handles the remaining commands, and the listener must already exist for
      // them.
      ensureListener();
      super.execute(args);
    }
  }

  protected LineEditor createUpdater() {
    return new LineEditor();
  }

  @Override
  protected void defineRowType(SQLRowType rowType) {
    super.defineRowType(rowType);
    // These columns are added beyond the table's own; TOTALBARAN and RIESGODISP are set on the
    // parent row by addToTotal, loadDeliveryNote and updateRisk.
    rowType.add("TOTALBARAN", Types.DECIMAL);
    rowType.add("RIESGODISP", Types.DECIMAL);
    rowType.add("CANONES", Types.BIT);
  }

  @Override
  public void defineTable() throws SQLException {
    final String ID = "ANYO,SERIE,NUMERO,LINEA";
    setTable("VENALBLIN", ID, ID);
    ensureListener();
  }

  public void reloadLines() throws SQLException {
    setTable("VENALBLIN", "ANYO,SERIE,NUMERO,LINEA", true);
    ensureListener();
  }

  /**
   * Created once and attached to this editor; insert, update, delete, the CANONES command and
   * getCountry all call it without a null check.
   */
  private void ensureListener() {
    if (lineListener == null) {
      lineListener = new LineEventListener();
      lineListener.attach(this);
    }
  }

  @Override
  public void insert() throws SQLException {
    // isNew is true here, so printPending is set and addToTotal marks the note for printing.
    loadDeliveryNote(getRow(), true, true);
    lineListener.addLine(this);
  }

  @Override
  public void insertRow() throws SQLException {
    // Runs first so that DTO1 to DTO3 have their defaults before the row is read.
    checkDiscounts();
    SQLRow row = getRow();
    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");
    final String ARTICULO = row.getString("ARTICULO");
    final BigDecimal CANTIDAD = row.getBigDecimal("UNIDADES");
    final String TIPO = row.getString("TIPOLIN");

    // PCOSTE is filled before validation and before the row is written.
    loadCost(row, ARTICULO);
    if (!row.isNull("ARTICULO")) {
      // A line with an article needs nonzero units; the sign of the units also chooses the last
      // flag passed to applyLine, e.g. 3 units gives true and -2 units (a return) gives false.
      if (CANTIDAD.signum() == 0) {
        throw new SQLException("Cero unidades en el artículo " + row.get("ARTICULO") + ".");
      }
      assert !"V".equals(TIPO);
    }
    assert "N".equals(TIPO) || "V".equals(TIPO) || "I".equals(TIPO);

    super.insertRow();
    applyLine(anyo, serie, numero, (Boolean)getOption(), CANTIDAD.signum() > 0);
  }

  @Override
  public void update() throws SQLException {
    // Changes limited to warehouse or commission are allowed on invoiced notes
    Set<String> changes = getRow().getDifferentColumns(getBufferRow());
    // After these columns are removed, an empty set means only exempt columns changed, so
    // checkLinked is false and the note's invoiced state is not checked.
    changes.remove("ALMACEN");
    changes.remove("COMISION");
    changes.remove("COMISIONJ");
    loadDeliveryNote(getRow(), false, !changes.isEmpty());
    lineListener.updateLine(this);
  }

  @Override
  public void updateRow() throws SQLException {
    checkDiscounts();
    SQLRow row = getRow(), old = getBufferRow();
    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");
    final String ARTICULO = row.getString("ARTICULO");
    final BigDecimal CANTIDAD = row.getBigDecimal("UNIDADES");
    final String TIPO = row.getString("TIPOLIN");

    loadCost(row, ARTICULO);
    if (ARTICULO != null) {
      assert CANTIDAD.signum() != 0;
      assert !"V".equals(TIPO);
    }
    assert "N".equals(TIPO) || "V".equals(TIPO) || "I".equals(TIPO);

    // The old article and quantity are read from the buffer before the row is written, because
    // they decide the flag passed to applyLine.
    String oldBox = old.getString("ARTICULO");
    BigDecimal oldQuantity = old.getBigDecimal("UNIDADES");
    // The old values are reversed first and then the new ones are applied, so the total, balance,
    // stock and order line take only the net change.
    revertLine(anyo, serie, numero);
    super.updateRow();
    // updatePedido is true only for a line with no article and zero units, otherwise null. The
    // last flag is true when the article changed or the quantity rose: old 5 and new 8 gives 3 >
    // 0, so true; new 4 gives false.
    applyLine(anyo, serie, numero,
      ARTICULO == null && CANTIDAD.signum() == 0 ? true : null,
      ARTICULO != null && !ARTICULO.equals(oldBox) ||
      CANTIDAD.signum() > 0 && CANTIDAD.subtract(oldQuantity).signum() > 0);
  }

  @Override
  public void delete() throws SQLException {
    // The buffer row holds the stored line that is being removed.
    loadDeliveryNote(getBufferRow(), false, true);
    lineListener.deleteLine(this);
  }

  @Override
  public void deleteRow() throws SQLException {
    SQLRow row = getBufferRow();
    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");
    revertLine(anyo, serie, numero);
    super.deleteRow();
  }

  /**
   * DTO1 defaults to DESCUENTO and DTO2 and DTO3 to zero; DESCUENTO must equal
   * AmountMath.combineDiscounts of the three, or a SQLException is thrown.
   */
  private void checkDiscounts() throws SQLException {
    SQLRow row = getRow();
    setDefault("DTO1", row.get("DESCUENTO"));
    setDefault("DTO2", Amounts.ZERO);
    setDefault("DTO3", Amounts.ZERO);
    BigDecimal DTO = row.getBigDecimal("DESCUENTO");
    BigDecimal DTO1 = row.getBigDecimal("DTO1");
    BigDecimal DTO2 = row.getBigDecimal("DTO2");
    BigDecimal DTO3 = row.getBigDecimal("DTO3");
    if (DTO.compareTo(AmountMath.combineDiscounts(DTO1, DTO2, DTO3)) != 0) {
      throw new SQLException();
    }
  }

  private void loadDeliveryNote(SQLRow row, boolean isNew, boolean checkLinked) throws SQLException {
    Integer anyo = row.getInteger("ANYO");
    String serie = row.getString("SERIE");
    Integer numero = row.getInteger("NUMERO");

    // The statement is prepared once and reused, with its parameters bound in key order ANYO,
    // SERIE, NUMERO.
    if (selectNoteStatement == null) {
      selectNoteStatement = prepare("SELECT EXCLUSIVE CLIENTE,FECHA,CAMBIO,TOTALBARAN,NOFACTURAR," +
        "FACANYO,IMPRIMIR,S.CONTADO FROM VENALBARANES,VENSERIES S WHERE " +
        "ANYO=? AND SERIE=? AND NUMERO=? AND SERIE=S.CODIGO");
    }

    int i = 1;
    selectNoteStatement.setObject(i++, anyo);
    selectNoteStatement.setObject(i++, serie);
    selectNoteStatement.setObject(i++, numero);
    ResultSet rs = selectNoteStatement.executeQuery();
    if (!rs.next()) {
      throw new SQLException("El albarán " + anyo + "." + serie + "." + numero + " no existe.");
    }

    // A non-null FACANYO marks the note as invoiced, and lines of an invoiced note are refused
    // when checkLinked is set.
    if (checkLinked && rs.getObject("FACANYO") != null) {
      throw new SQLException("En los albaranes facturados no se pueden modificar las líneas.");
    }

    // These fields feed later steps: clientCode feeds updateRisk and getContactCode, exchangeRate
    // feeds the pending balance and getZeroDecimal, and noFacturar controls updatePendingInvoice.
    clientCode = (Integer)rs.getObject("CLIENTE");
    XDate date = (XDate)rs.getDate("FECHA");
    exchangeRate = rs.getBigDecimal("CAMBIO");
    cashPayment = rs.getBoolean("S.CONTADO");
    noFacturar = rs.getBoolean("NOFACTURAR");
    printPending = isNew || rs.getBoolean("IMPRIMIR");
    // The line takes its date from the note when empty; otherwise it is asserted to be equal.
    if (row.isNull("FECHA")) {
      row.set("FECHA", date);
    }
    else {
      assert date.equals(row.get("FECHA"));
    }

    // The client is filled in from the note when empty, and otherwise must match it.
    if (row.isNull("CLIENTE")) {
      row.set("CLIENTE", clientCode);
    }
    else if (!clientCode.equals(row.get("CLIENTE"))) {
      throw new SQLException("El cliente del presupuesto no coincide con el del albarán.");
    }

    // The parent row takes TOTALBARAN from this result, and addToTotal then adds each line amount
    // to it.
    SQLRow parent = getParentRow();
    parent.set("TOTALBARAN", rs);
  }

  private void applyLine(Integer anyo, String serie, Integer numero, Boolean updatePedido, boolean updateRisk) throws SQLException {
    SQLRow row = getRow();
    Integer codigo = row.getInteger("CLIENTE");
    XDate fecha = row.getDate("FECHA");
    String articulo = row.getString("ARTICULO");
    String serieArt = row.getString("ARTSERIE");
    Integer almacen = row.getInteger("ALMACEN");
    BigDecimal unidades = row.getBigDecimal("UNIDADES");
    Integer cajas = row.getInteger("CAJAS");
    BigDecimal precio = row.getBigDecimal("PRECIO");
    BigDecimal descuento = row.getBigDecimal("DESCUENTO");
    Integer pedAnyo = row.getInteger("PEDANYO");
    String pedSerie = row.getString("PEDSERIE");
    Integer pedNumero = row.getInteger("PEDNUMERO");
    Integer pedLinea = row.getInteger("PEDLINEA");

    // Lines of type "I" leave amounts alone; other types add their discounted amount to the client
    // balance and to the note total.
    if (!"I".equals(row.getString("TIPOLIN"))) {
      BigDecimal importe = AmountMath.applyDiscount(unidades, precio, descuento);
      updatePendingInvoice(codigo, importe);
      addToTotal(anyo, serie, numero, importe);
    }
    if (articulo != null) {
      // Only lines with an article post a stock movement, and here the movement is a reserve
      // (true).
      updateStock("VENTAS", articulo, serieArt, true, almacen, fecha, unidades, cajas, updateRisk);
    }
    queuePedidoUpdate(pedAnyo, pedSerie, pedNumero, pedLinea, articulo, unidades, updatePedido);
    // Passing true recomputes the available credit and also enforces the limit check.
    updateRisk(true);
  }

  /**
   * Mirrors applyLine using the stored buffer row with everything negated. Reserve and queue are
   * false, no order flag is sent, and the credit is only refreshed. For example, an old line of 4
   * units posts a movement of -4.
   */
  private void revertLine(Integer anyo, String serie, Integer numero) throws SQLException {
    SQLRow row = getBufferRow();
    Integer cliente = row.getInteger("CLIENTE");
    XDate fecha = row.getDate("FECHA");
    String articulo = row.getString("ARTICULO");
    String serieArt = row.getString("ARTSERIE");
    Integer almacen = row.getInteger("ALMACEN");
    BigDecimal unidades = row.getBigDecimal("UNIDADES");
    Integer cajas = row.getInteger("CAJAS");
    BigDecimal precio = row.getBigDecimal("PRECIO");
    BigDecimal descuento = row.getBigDecimal("DESCUENTO");
    Integer pedAnyo = row.getInteger("PEDANYO");
    String pedSerie = row.getString("PEDSERIE");
    Integer pedNumero = row.getInteger("PEDNUMERO");
    Integer pedLinea = row.getInteger("PEDLINEA");

    if (!"I".equals(row.getString("TIPOLIN"))) {
      BigDecimal importe = AmountMath.applyDiscount(unidades, precio, descuento).negate();
      updatePendingInvoice(cliente, importe);
      addToTotal(anyo, serie, numero, importe);
    }
    if (articulo != null) {
      updateStock("VENTAS", articulo, serieArt, false, almacen, fecha, unidades.negate(), -cajas, false);
    }
    queuePedidoUpdate(pedAnyo, pedSerie, pedNumero, pedLinea, articulo, unidades.negate(), null);
    updateRisk(false);
  }

  public void updatePendingInvoice(Integer codigo, BigDecimal importe) throws SQLException {
    // Skipped when disabled through setPdtFactEnabled or when the note has NOFACTURAR set;
    // otherwise the amount goes into the "C" PDTFACT balance at the note's exchange rate.
    if (pdtFactEnabled && !noFacturar) {
      if (pendingInvoiceUpdater == null) {
        pendingInvoiceUpdater = new AccountBalanceUpdater();
        pendingInvoiceUpdater.attach(this);
      }
      pendingInvoiceUpdater.updateBalance("C", codigo, "PDTFACT", exchangeRate, importe);
    }
  }

  /**
   * The stored total and the print flag are updated in one statement, and the parent row is then
   * kept equal: a total of 100 plus a line of 25 gives 125, and reverting that line gives 100
   * again.
   */
  private void addToTotal(Integer anyo, String serie, Integer numero, BigDecimal importe) throws SQLException {
    if (updateNoteStatement == null) {
      updateNoteStatement = prepare("UPDATE VENALBARANES SET TOTALBARAN=TOTALBARAN+?,IMPRIMIR=?" +
        " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    int i = 1;
    updateNoteStatement.setObject(i++, importe);
    updateNoteStatement.setObject(i++, printPending);
    updateNoteStatement.setObject(i++, anyo);
    updateNoteStatement.setObject(i++, serie);
    updateNoteStatement.setObject(i++, numero);
    // No matching note row means the total could not be changed, so the operation fails.
    if (updateNoteStatement.executeUpdate() == 0) {
      throw new SQLException("No se ha podido actualizar el albarán");
    }
    SQLRow parent = getParentRow();
    parent.set("TOTALBARAN", parent.getBigDecimal("TOTALBARAN").add(importe));
  }

  private void queuePedidoUpdate(Integer pedAnyo, String pedSerie, Integer
    pedNumero, Integer pedLinea, String articulo, BigDecimal unidades, Boolean updatePedido) throws SQLException {

    // Only lines that carry all four order key parts update an order line.
    if (pedAnyo == null || pedSerie == null || pedNumero == null || pedLinea == null) {
      return;
    }
    if (lineUpdater == null) {
      lineUpdater = createUpdater();
      lineUpdater.attach(this);
    }

    // The command layout is "IUPDATE", table VENPEDLIN, the four key parts, the article and the
    // units, then the flag only when it is not null.
    pedidoArgs.clear();
    pedidoArgs.add("IUPDATE");
    pedidoArgs.add("VENPEDLIN");
    pedidoArgs.add(pedAnyo);
    pedidoArgs.add(pedSerie);
    pedidoArgs.add(pedNumero);
    pedidoArgs.add(pedLinea);
    pedidoArgs.add(articulo);
    pedidoArgs.add(unidades);
    if (updatePedido != null) {
      pedidoArgs.add(updatePedido);
    }
    lineUpdater.execute(pedidoArgs);
  }

  private void updateRisk(boolean checkLimit) throws SQLException {
    if (riskChecker == null) {
      riskChecker = new CreditLimitChecker();
      riskChecker.attach(this);
    }
    SQLRow parent = getParentRow();
    // Available credit for contact type "C" and the loaded client is stored on the parent row.
    parent.set("RIESGODISP", riskChecker.computeAvailableCredit("C", clientCode));
    // When checkLimit is set, the call fails whenever the checker reports hasCreditLimit.
    if (checkLimit && riskChecker.hasCreditLimit()) {
      throw new SQLException("Se ha superado el riesgo límite en el cliente " + clientCode + ".");
    }
  }

  /**
   * The header is reloaded on every call, not only when the poster is created.
   */
  protected void initStockUpdater() throws SQLException {
    if (stockUpdater == null) {
      stockUpdater = new AccountingPoster();
      stockUpdater.attach(this);
    }
    stockUpdater.loadHeader();
  }

  protected void updateStock(String tabla, String articulo, String serie, boolean reserva, Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas, boolean queue) throws SQLException {
    // Created lazily here as well, so a movement can be posted even when initStockUpdater has not
    // run.
    if (stockUpdater == null) {
      stockUpdater = new AccountingPoster();
      stockUpdater.attach(this);
    }
    stockUpdater.addMovement(tabla, articulo, serie, reserva, almacen, fecha, unidades, cajas, queue);
  }

  @Override
  public String getContactType() {
    return "C";
  }

  @Override
  public Integer getContactCode() {
    return clientCode;
  }

  @Override
  public String getCountry() throws SQLException {
    return lineListener.getContactCountry((DocumentLine)this);
  }

  @Override
  public BigDecimal getZeroDecimal() {
    // Returns the note's exchange rate held from loadDeliveryNote; it is null until a note has
    // been loaded.
    return exchangeRate;
  }

  public void setPdtFactEnabled(boolean pdtFactEnabled) {
    this.pdtFactEnabled = pdtFactEnabled;
  }

  public void setRiskEnabled(boolean riskEnabled) {
    this.riskEnabled = riskEnabled;
  }

  @Override
  public boolean isAutoCalc() {
    // False for series marked as cash payment and whenever risk is disabled.
    return riskEnabled && !cashPayment;
  }

  // Lines with a canon keep their own cost; otherwise the cost comes from the article
  private void loadCost(SQLRow row, String articulo) throws SQLException {
    // A CANON line must already carry PCOSTE; a line without an article has PCOSTE cleared;
    // otherwise PCOSTE is COSTEBRUTO plus COSTEFIJO, e.g. 10.00 + 1.50 = 11.50.
    if (!row.isNull("CANON")) {
      assert !row.isNull("PCOSTE");
    }
    else if (articulo == null) {
      row.setNull("PCOSTE");
    }
    else {
      if (selectCostStatement == null) {
        selectCostStatement = prepare("SELECT COSTEBRUTO,COSTEFIJO FROM ARTICULOS WHERE CODIGO=?");
      }
      selectCostStatement.setObject(1, articulo);
      ResultSet rs = selectCostStatement.executeQuery();
      // An unknown article code stops the insert or update.
      if (!rs.next()) {
        throw new SQLException("Artículo no encontrado: " + articulo);
      }
      row.set("PCOSTE", rs.getBigDecimal(1).add(rs.getBigDecimal(2)));
    }
  }

  @Override
  public void close() {
    super.close();
    // Statements are closed and set to null so they are prepared again if used later; helper
    // objects are closed but their references are kept.
    closeQuietly(selectNoteStatement);
    selectNoteStatement = null;
    closeQuietly(updateNoteStatement);
    updateNoteStatement = null;
    closeQuietly(selectCostStatement);
    selectCostStatement = null;
    closeQuietly(lineUpdater);
    closeQuietly(pendingInvoiceUpdater);
    closeQuietly(riskChecker);
    closeQuietly(stockUpdater);
    closeQuietly(lineListener);
  }
}
