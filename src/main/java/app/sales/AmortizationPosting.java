/*
 * Changes the amount of one line of a linear amortization card and carries that change to the card
 * and to the line's journal entry. execute reads five parameters and runs six steps in a fixed
 * order: touch the card row, read the line under an exclusive lock, validate the new amount,
 * rewrite the line, update the card totals, then change or remove the entry's postings. The steps
 * share state through fields: loadLine sets the old amount and entry code, validation sets the
 * card row, and later steps read both. Statements are prepared on first use and reused until
 * close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AmortizationPosting extends Procedure {

  /**
   * IMPORTE of the line before this change, set by loadLine; it raises the validation ceiling,
   * gives the accumulated delta and identifies the postings to change.
   */
  private BigDecimal amortizedValue;
  /**
   * ASIENTO of the line; when null, updateEntryLines returns without touching any journal data.
   */
  private Integer entryId;
  /**
   * Card row read during validation; updateAmortizationEnd takes PENDIENTE from it, so validation
   * must run first.
   */
  private SQLRow amortRow;
  /**
   * Each statement is prepared on its first use and kept for later executions until close clears
   * it.
   */
  private PreparedStatement amortUpdateStmt;
  private PreparedStatement lineLoadStmt;
  private PreparedStatement lineUpdateStmt;
  private PreparedStatement amortEndStmt;
  private PreparedStatement entryLinesStmt;
  private PreparedStatement entryDeleteStmt;
  private AssetLoader amortLineQuery;
  private JournalLine entryLines;

  @Override
  public void execute(XArray params) throws SQLException {
    // Parameters are read by position: type, code, start date, end date, new amount; a different
    // order or type fails the casts.
    Iterator iterator = params.iterator();
    Integer type = (Integer) iterator.next();
    Integer code = (Integer) iterator.next();
    XDate start = XDate.get(iterator.next());
    XDate end = XDate.get(iterator.next());
    BigDecimal value = (BigDecimal) iterator.next();

    assert !iterator.hasNext();

    // loadLine must come before updateLineAmount, which reads amortizedValue, and updateLineAmount
    // before updateAmortizationEnd, which reads amortRow.
    closeAmortization(type, code);
    loadLine(type, code, start, end);
    updateLineAmount(type, code, start, value);
    updateLineValue(type, code, start, end, value);
    updateAmortizationEnd(type, code, value, end);
    updateEntryLines(value);
  }

  private void closeAmortization(Integer type, Integer code) throws SQLException {
    if (amortUpdateStmt == null) {
      String sql = "UPDATE AMORTIZ WHERE TIPO=? AND CODIGO=?";
      amortUpdateStmt = prepare(sql);
    }
    amortUpdateStmt.setObject(1, type);
    amortUpdateStmt.setObject(2, code);
    // No matching card row aborts with a message-less SQLException before any line is read.
    if (amortUpdateStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  private void updateLineAmount(
      Integer type, Integer code, XDate start, BigDecimal value) throws SQLException {
    // The loader is created and attached to this procedure once, then reused on later calls.
    if (amortLineQuery == null) {
      amortLineQuery = new AssetLoader();
      amortLineQuery.attach(this);
    }
    amortLineQuery.load(type, code);
    amortRow = amortLineQuery.nextRow();
    // Only the line whose FECHAINI equals the card's current FECHAINI may change.
    if (start.compareTo(amortRow.getDate("FECHAINI")) != 0) {
      throw new SQLException(
          "No se puede modificar el importe porque la línea no pertenece a " +
          "la última modificación.");
    }
    if (amortRow.getInt("METODO") != 1) {
      throw new SQLException(
          "No se puede modificar el importe de la línea porque la " +
          "amortización no es lineal.");
    }
    if (!amortRow.isNull("FECHAFIN")) {
      throw new SQLException("La ficha de amortización está finalizada.");
    }
    // The ceiling is pending plus the line's old amount: with PENDIENTE 300 and old IMPORTE 100,
    // 400 passes and 450 is rejected.
    if (value.compareTo(amortRow.getBigDecimal("PENDIENTE").add(amortizedValue)) > 0) {
      throw new SQLException("El importe de la lína debe ser inferior al pendiente.");
    }
  }

  private void loadLine(Integer type, Integer code, XDate start, XDate end) throws SQLException {
    if (lineLoadStmt == null) {
      // EXCLUSIVE read of the line's amount and entry code; only the first result row is used.
      String sql = "SELECT EXCLUSIVE IMPORTE,ASIENTO FROM AMORLIN"
          + " WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?";
      lineLoadStmt = prepare(sql);
    }
    int i = 1;
    lineLoadStmt.setObject(i++, type);
    lineLoadStmt.setObject(i++, code);
    lineLoadStmt.setObject(i++, start);
    lineLoadStmt.setObject(i++, end);

    ResultSet rs = lineLoadStmt.executeQuery();

    rs.next();
    amortizedValue = rs.getBigDecimal(1);
    entryId = (Integer) rs.getObject(2);
  }

  private void updateEntryLines(BigDecimal value) throws SQLException {
    if (entryId == null) {
      return ;
    }

    ResultSet accLines;

    if (entryLines == null) {
      entryLines = new JournalLine();
      entryLines.attach(this);
    }
    entryLines.defineTable();
    if (entryLinesStmt == null) {
      // Picks lines of this entry whose VALOR equals the old amount, newest first, so only
      // postings carrying this line's amount are touched.
      String sql = "SELECT LINEA FROM APUNTES WHERE VALOR=?"
          + " ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?";
      entryLinesStmt = prepare(sql);
    }
    entryLinesStmt.setObject(1, amortizedValue);
    entryLinesStmt.setObject(2, entryId);
    accLines = entryLinesStmt.executeQuery();
    while (accLines.next()) {
      // Each matching posting is positioned by entry and line number, then deleted when the new
      // amount is zero or rewritten with it otherwise.
      entryLines.find(new Object[] {
          entryId, accLines.getObject("LINEA")
      });
      if (value.signum() == 0) {
        entryLines.delete();
      } else {
        entryLines.getRow().set("VALOR", value);
        entryLines.update();
      }
    }
    // A zero amount also removes the entry header after its postings are gone.
    if (value.signum() == 0) {
      if (entryDeleteStmt == null) {
        String sql = "DELETE FROM ASIENTOS WHERE CODIGO=?";

        entryDeleteStmt = prepare(sql);
      }
      try {
        entryDeleteStmt.setObject(1, entryId);
        entryDeleteStmt.executeUpdate();
      } catch (SQLException unused) {
        /* A failed delete of the entry is ignored. */
      }
    }
  }

  private void updateLineValue(
      Integer type, Integer code, XDate start, XDate end, BigDecimal value) throws SQLException {
    if (lineUpdateStmt == null) {
      String sql = "UPDATE AMORLIN SET IMPORTE=?"
          + " WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?";
      lineUpdateStmt = prepare(sql);
    }
    int i = 1;
    lineUpdateStmt.setObject(i++, value);
    lineUpdateStmt.setObject(i++, type);
    lineUpdateStmt.setObject(i++, code);
    lineUpdateStmt.setObject(i++, start);
    lineUpdateStmt.setObject(i++, end);
    if (lineUpdateStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  private void updateAmortizationEnd(
      Integer type, Integer code, BigDecimal value, XDate end) throws SQLException {
    if (amortEndStmt == null) {
      String sql = "UPDATE AMORTIZ SET FECHAFIN=?,ACUMULADA=ACUMULADA+?"
          + " WHERE TIPO=? AND CODIGO=?";
      amortEndStmt = prepare(sql);
    }
    // Example: PENDIENTE 300, old 100, new 400 gives remaining 0, so FECHAFIN becomes end and
    // ACUMULADA grows by 300; new 250 leaves 150 pending and sets FECHAFIN to null.
    BigDecimal remaining = amortRow.getBigDecimal("PENDIENTE").add(amortizedValue).subtract(value);
    int i = 1;
    amortEndStmt.setObject(i++, remaining.signum() == 0 ? end : null);
    amortEndStmt.setObject(i++, value.subtract(amortizedValue));
    amortEndStmt.setObject(i++, type);
    amortEndStmt.setObject(i++, code);
    if (amortEndStmt.executeUpdate() == 0) {
      throw new SQLException();
    }
  }

  /**
   * Closes each statement and clears its field so the next execute prepares it again; both loaders
   * are closed as well.
   */
  @Override
  public void close() {
    closeQuietly(amortUpdateStmt);
    amortUpdateStmt = null;
    closeQuietly(lineLoadStmt);
    lineLoadStmt = null;
    closeQuietly(lineUpdateStmt);
    lineUpdateStmt = null;
    closeQuietly(amortEndStmt);
    amortEndStmt = null;
    closeQuietly(entryLinesStmt);
    entryLinesStmt = null;
    closeQuietly(entryDeleteStmt);
    entryDeleteStmt = null;
    closeQuietly(amortLineQuery);
    closeQuietly(entryLines);
  }
}
