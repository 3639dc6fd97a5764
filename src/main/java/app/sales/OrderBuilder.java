/*
 * Copies a customer order into a new budget. execute reads the order key, the budget year and
 * series and the budget date from the input row, inserts a budget header built from the order and
 * its customer, then copies the order lines into the new budget. The new budget number is put in a
 * one-column result row, which nextRow returns once after each execute and null afterwards.
 * Statements and writers are created on first use and reused on later calls.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Creates a document from an existing customer order.
 **/
public class OrderBuilder extends Procedure {
  private PreparedStatement headerStatement;
  private PreparedStatement lineStatement;
  private BudgetHeader headerWriter;
  private BudgetLine lineWriter;
  /**
   * Set by execute and cleared by nextRow, so each execution yields exactly one result row.
   */
  private boolean pending;
  /**
   * Result row with the single NUMERO column defined in the static block.
   */
  private final SQLRow resultRow = this.createRow(OrderBuilder.rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("NUMERO", Types.INTEGER);
  }

  /** {@inheritDoc} **/
  @Override public void execute(XArray row) throws SQLException {
    Iterator it = row.iterator();
    // The input row holds, in order, the order's year, series and number, then the budget's year,
    // series and date.
    Integer anyoPed = (Integer) it.next();
    String seriePed = (String) it.next();
    Integer numeroPed = (Integer) it.next();
    Integer anyoPres = (Integer) it.next();
    String seriePres = (String) it.next();
    XDate fechaPres = XDate.get(it.next());
    assert !it.hasNext();
    Integer numeroPres = this.insertHeader(anyoPed, seriePed, numeroPed, anyoPres, seriePres, fechaPres);
    this.insertLines(anyoPed, seriePed, numeroPed, anyoPres, seriePres, numeroPres);
    this.resultRow.set("NUMERO", numeroPres);
    this.pending = true;
  }

  private Integer insertHeader(Integer anyoPed, String seriePed, Integer numeroPed, Integer anyoPres, String seriePres, XDate fechaPres) throws SQLException {
    if (this.headerStatement == null)
      this.headerStatement = this.prepare("SELECT CLIENTE,PROYECTO,REFERENCIA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,C.MONEDA,CAMBIO,REPRESENTANTE,COMISION,OBSERV,OBSINT FROM VENPEDIDOS,CLIENTES C WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO");
    int p = 1;
    this.headerStatement.setObject(p++, anyoPed);
    this.headerStatement.setObject(p++, seriePed);
    this.headerStatement.setObject(p++, numeroPed);
    ResultSet rs = this.headerStatement.executeQuery(); rs.next();
    if (this.headerWriter == null) {
      this.headerWriter = new BudgetHeader();
      this.headerWriter.attach(this);
    }
    this.headerWriter.clear(); SQLRow row = this.headerWriter.getRow();
    row.set("ANYO", anyoPres);
    row.set("SERIE", seriePres);
    // NUMERO is left null before insert and read back afterwards, so the new number comes from the
    // insert.
    row.setNull("NUMERO");
    row.set("FECHA", fechaPres);
    // Passing the result set copies the column of the same name from the order row.
    row.set("CLIENTE", rs);
    // New budgets start in situation "0", with withholdings and totals at zero.
    row.set("SITUACION", "0");
    row.set("PROYECTO", rs);
    row.set("REFERENCIA", rs);
    row.set("TIPONIF", Integer.valueOf(1));
    row.set("FORMAPAGO", rs);
    row.set("DTOCOM", rs);
    row.set("DTOESP", rs);
    row.set("DTOPPAG", rs);
    row.set("PORTES", rs);
    row.set("EMBALAJES", rs);
    row.set("RETBASE", Amounts.ZERO);
    row.set("RETPOR", Amounts.ZERO);
    row.set("RETIMP", Amounts.ZERO);
    // The currency comes from the customer's MONEDA column.
    row.set("MONEDA", rs, "C.MONEDA");
    row.set("CAMBIO", rs);
    row.set("TOTALMOB", Amounts.ZERO);
    row.set("TOTAL", Amounts.ZERO);
    row.set("REPRESENTANTE", rs);
    row.set("COMISION", rs);
    row.set("OBSERV", rs);
    row.set("OBSINT", rs);
    this.headerWriter.insert();
    return row.getInteger("NUMERO");
  }

  private void insertLines(Integer anyoPed, String seriePed, Integer numeroPed, Integer anyoPres, String seriePres, Integer numeroPres) throws SQLException {
    // Columns copied by name from each order line to the budget line.
    String[] columns = { "ARTICULO", "NOMBRE", "UNIDADES", "PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "OBSERV", "OBSINT" };
    if (this.lineStatement == null) {
      StringBuilder s = new StringBuilder();
      s.append("SELECT A.UNICAJA"); for (String column : columns) s.append("," + column);
      s.append(" FROM VENPEDLIN,ARTICULOS A");
      // Lines with CANON set are not copied.
      s.append(" WHERE ARTICULO=A.CODIGO AND CANON=NULL");
      s.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA");
      s.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
      this.lineStatement = this.prepare(s.toString());
    }
    int p = 1;
    this.lineStatement.setObject(p++, anyoPed);
    this.lineStatement.setObject(p++, seriePed);
    this.lineStatement.setObject(p++, numeroPed);
    ResultSet rs = this.lineStatement.executeQuery();
    if (this.lineWriter == null) {
      this.lineWriter = new BudgetLine();
      this.lineWriter.attach(this);
    }
    // Key fields are set once before the loop, and each line overwrites the remaining columns.
    this.lineWriter.clear(); SQLRow row = this.lineWriter.getRow();
    row.set("ANYO", anyoPres);
    row.set("SERIE", seriePres);
    row.set("NUMERO", numeroPres);
    row.set("INVISIBLE", false);
    while (rs.next()) {
      // Boxes are computed from the line's units and the article's units per box.
      row.set("CAJAS", BoxCalculator.computeBoxes(rs.getBigDecimal("UNIDADES"), rs.getBigDecimal("A.UNICAJA"), 0));
      for (String column : columns) row.set(column, rs);
      // LINEA is cleared before every insert, so each line gets its own number from the insert.
      row.setNull("LINEA");
      this.lineWriter.insert();
    }
  }

  /** {@inheritDoc} **/
  @Override public SQLRow nextRow() {
    // Returns the result row at most once per execute.
    boolean wasPending = this.pending;
    this.pending = false;
    return wasPending ? this.resultRow : null;
  }

  /** {@inheritDoc} **/
  @Override public void close() {
    this.closeQuietly(this.headerStatement); this.headerStatement = null;
    this.closeQuietly(this.lineStatement); this.lineStatement = null;
    this.closeQuietly(this.headerWriter);
    this.closeQuietly(this.lineWriter);
  }
}
