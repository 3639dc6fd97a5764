/*
 * Raises or restores the prices of contract lines in batches and keeps each old price in
 * CTOSLINANT. execute reads the arguments, drops statements left from an earlier run, loads the
 * default scale and opens the query of matching contracts. nextRow then walks those contracts.
 * When useCurrentPrices is true it saves each active line's price and applies the surcharge;
 * otherwise it writes back the prices saved on the given date and deletes those history rows. Each
 * contract is committed on its own, and nextRow returns after about a second with the last
 * contract code so the caller can call again. Statements and queries are created on first use and
 * dropped by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractPriceUpdater extends Procedure {

  public ContractPriceUpdater() {
  }

  private SQLQuery contracts;
  private SQLQuery lines;
  private SQLQuery history;
  private PreparedStatement priceUpdate;
  private PreparedStatement lastUpdateQuery;
  private PreparedStatement historyInsert;
  private PreparedStatement historyDelete;
  private XDate date;
  private BigDecimal surcharge;
  private boolean useCurrentPrices;
  private Integer defaultEscalation;

  private final SQLRow resultRow = createRow(rowType);

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("FACHASTA", Types.DATE);
    rowType.add("FINALIZADO", Types.BIT);
    rowType.add("TOTAL", Types.DECIMAL);
    rowType.add("CODIGO", Types.INTEGER);
  }

  @Override
  public void execute(XArray arguments) throws SQLException {
    Iterator<?> it = arguments.iterator();
    final Integer code = (Integer) it.next();
    final Integer billingCode = (Integer) it.next();
    final Integer dueDay = (Integer) it.next();
    final String orderSeries = (String) it.next();
    // The date is read before any query is built because its value is written into their SQL text.
    date = XDate.get(it.next());
    surcharge = (BigDecimal) it.next();
    useCurrentPrices = (Boolean) it.next();
    assert !it.hasNext();

    // Closing first discards the lines and history queries built with an earlier date, so they are
    // rebuilt with the new one.
    close();
    loadDefaultScale();
    openContracts(code, billingCode, dueDay, orderSeries);
  }

  private void loadDefaultScale() throws SQLException {
    try (final Statement st = createStatement()) {
      final ResultSet rs = st
          .executeQuery("SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
      rs.next();
      defaultEscalation = (Integer) rs.getObject("ESCALAV");
    }
  }

  private void openContracts(
      final Integer code, final Integer billingCode, final Integer dueDay,
      final String orderSeries) {
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT EXCLUSIVE CODIGO FROM CONTRATOS ");
    builder.append("WHERE (FECHABAJ=NULL OR FECHABAJ>'" + date + "')");
    if (code != null) {
      builder.append(" AND CODIGO=" + code);
    }
    if (orderSeries != null) {
      builder.append(" AND VENSERIE=?");
    }
    // Without a contract code the filters go into the ORDER BY/INDEX pair. For example, dueDay 5
    // and billingCode 12 give ORDER BY FINALIZADO,CFACTURAR,CLIENTE,CODIGO INDEX
    // FINALIZADO=FALSE,CFACTURAR=5,CLIENTE=12. With no dueDay, CLIENTE follows FINALIZADO
    // directly.
    if (code == null) {
      if (dueDay == null) {
        builder.append(" ORDER BY FINALIZADO,CLIENTE,CODIGO");
        builder.append(" INDEX FINALIZADO=FALSE");
      } else {
        builder.append(" ORDER BY FINALIZADO,CFACTURAR,CLIENTE,CODIGO");
        builder.append(" INDEX FINALIZADO=FALSE,CFACTURAR=" + dueDay);
      }
      if (billingCode != null) {
        builder.append(",CLIENTE=" + billingCode);
      }
    } else {
      // With a contract code the same filters become plain WHERE conditions.
      builder.append(" AND NOT FINALIZADO");
      if (billingCode != null) {
        builder.append(" AND CLIENTE=" + billingCode);
      }
      if (dueDay != null) {
        builder.append(" AND CFACTURAR=" + dueDay);
      }
    }
    contracts = createQuery(builder.toString());
    if (orderSeries != null) {
      // The series is bound as a parameter instead of being quoted into the SQL.
      contracts.set(1, orderSeries);
    }
    // The series is the only placeholder in the statement, so it takes parameter index 1.
    contracts.run();
  }

  private void openLines(final Integer code) {
    if (lines == null) {
      // Selects the contract's lines that are not cancelled by the run date, joined with their
      // article to get the per-article scale A.ESCALAV.
      lines = createQuery("SELECT LINEA,PRECIO,ANUAL,A.ESCALAV FROM CTOSLIN,ARTICULOS A"
          + " WHERE ARTICULO=A.CODIGO AND (FECHABAJ=NULL OR FECHABAJ>'" + date
          + "')" + " ORDER BY CONTRATO,LINEA" + " INDEX CONTRATO=?");
    }
    lines.set(1, code);
    lines.run();
  }

  private void saveHistory(
      Integer contract, Integer line, BigDecimal price, Boolean annual)
          throws SQLException {
    // Rejects a run date that is on or before the line's latest history date, so the same update
    // cannot be applied twice.
    final XDate lastDate = lastHistoryDate(contract, line);
    // Se comprueba que es el último histórico.
    if (lastDate != null && lastDate.compareTo(date) >= 0) {
      throw new SQLException(
          "Ya se actualizó el contrato " + contract + " en " + lastDate + ".");
    }
    if (historyInsert == null) {
      historyInsert = prepareInsert(
          "CTOSLINANT", "CONTRATO", "LINEA", "FECHA", "PRECIO", "ANUAL");
    }
    int paramIndex = 1;
    historyInsert.setObject(paramIndex++, contract);
    historyInsert.setObject(paramIndex++, line);
    historyInsert.setObject(paramIndex++, date);
    historyInsert.setObject(paramIndex++, price);
    historyInsert.setObject(paramIndex++, annual);
    // The stored row holds the line's price and ANUAL flag as they were before the update, keyed
    // by the run date.
    historyInsert.executeUpdate();
  }

  private void updatePrice(Integer contract, Integer line, BigDecimal price)
      throws SQLException {
    if (priceUpdate == null) {
      priceUpdate = prepare(
          "UPDATE CTOSLIN SET PRECIO=? WHERE CONTRATO=? AND LINEA=?");
    }
    int paramIndex = 1;
    priceUpdate.setObject(paramIndex++, price);
    priceUpdate.setObject(paramIndex++, contract);
    priceUpdate.setObject(paramIndex++, line);
    final int updateCount = priceUpdate.executeUpdate();
    // Zero rows means the line just read from the lines query was not found, and this is raised as
    // an internal error rather than an SQLException.
    if (updateCount == 0) {
      throw new AssertionError();
    }
  }

  private void updateLine(Integer contract) throws SQLException {
    final Integer line = lines.getInteger("LINEA");
    final BigDecimal price = lines.getBigDecimal("PRECIO");
    final Boolean annual = (Boolean) lines.get("ANUAL");
    Integer scale = lines.getInteger("A.ESCALAV");
    if (scale == null) {
      scale = defaultEscalation;
    }
    // History is written before the price changes, so a rejected date stops the line before
    // anything is altered.
    saveHistory(contract, line, price, annual);
    // newPrice = price × (HUNDRED + surcharge) / HUNDRED, rounded HALF_UP to scale decimals.
    final BigDecimal newPrice = price
        .multiply(Amounts.HUNDRED.add(surcharge))
        .divide(Amounts.HUNDRED, scale, RoundingMode.HALF_UP);
    updatePrice(contract, line, newPrice);
  }

  private void updateContract(Integer contract) throws SQLException {
    openLines(contract);
    // hasNext reports whether the query stands on a row, updateLine reads that row, and next
    // advances.
    while (lines.hasNext()) {
      updateLine(contract);
      lines.next();
    }
  }

  private void openHistory(Integer contract) {
    if (history == null) {
      history = createQuery("SELECT LINEA,PRECIO FROM CTOSLINANT"
          + " WHERE FECHA=?"
          + " ORDER BY CONTRATO,LINEA,FECHA"
          + " INDEX CONTRATO=?");
    }
    // Selects this contract's history rows saved on exactly the run date, which are the rows an
    // update on that date created.
    history.set(1, date);
    history.set(2, contract);
    history.run();
  }

  private void deleteHistory(Integer contract, Integer line) throws SQLException {
    final XDate lastDate = lastHistoryDate(contract, line);
    // Restoring is allowed only while the run date is the line's latest history date, so an
    // earlier update cannot be undone over a later one.
    if (lastDate.compareTo(date) != 0) {
      throw new SQLException("El contrato " + contract
          + " se actualizó en " + lastDate + ".");
    }
    if (historyDelete == null) {
      historyDelete = prepare("DELETE FROM CTOSLINANT"
          + " WHERE CONTRATO=? AND LINEA=? AND FECHA=?");
    }
    int paramIndex = 1;
    historyDelete.setObject(paramIndex++, contract);
    historyDelete.setObject(paramIndex++, line);
    historyDelete.setObject(paramIndex++, date);
    final int deleteCount = historyDelete.executeUpdate();
    if (deleteCount == 0) {
      throw new AssertionError();
    }
  }

  private void restoreLine(Integer contract) throws SQLException {
    final Integer line = history.getInteger("LINEA");
    final BigDecimal price = history.getBigDecimal("PRECIO");
    // The check and delete come first, so a refused line keeps its current price.
    deleteHistory(contract, line);
    updatePrice(contract, line, price);
  }

  private void restoreContract(Integer contract) throws SQLException {
    openHistory(contract);
    while (history.hasNext()) {
      restoreLine(contract);
      history.next();
    }
  }

  private XDate lastHistoryDate(Integer contract, Integer line) throws SQLException {
    if (lastUpdateQuery == null) {
      lastUpdateQuery = prepare("SELECT FECHA FROM CTOSLINANT"
          + " ORDER BY CONTRATO DESC,LINEA DESC,FECHA DESC"
          + " INDEX CONTRATO=?,LINEA=?");
    }
    lastUpdateQuery.setObject(1, contract);
    lastUpdateQuery.setObject(2, line);
    // The descending order puts the line's most recent FECHA first; null means the line has no
    // history.
    final ResultSet rs = lastUpdateQuery.executeQuery();
    if (rs.next()) {
      return (XDate) rs.getObject("FECHA");
    }
    return null;
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    final long startTime = System.currentTimeMillis();
    while (contracts.hasNext()) {
      final Integer contract = contracts.getInteger("CODIGO");
      if (useCurrentPrices) {
        updateContract(contract);
      } else {
        restoreContract(contract);
      }
      // Committing per contract keeps finished contracts saved even if a later one throws.
      commit();
      contracts.next();
      // After more than 1000 ms the loop returns the last committed contract in CODIGO. The next
      // call continues with the following contract, and null signals the end.
      if (System.currentTimeMillis() - startTime > 1000) {
        resultRow.set("CODIGO", contract);
        return resultRow;
      }
    }
    return null;
  }

  @Override
  public void close() {
    closeQuietly(contracts);
    // Nulling each field makes the code that uses it build it again on the next run.
    contracts = null;
    closeQuietly(lines);
    lines = null;
    closeQuietly(priceUpdate);
    priceUpdate = null;
    closeQuietly(lastUpdateQuery);
    lastUpdateQuery = null;
    closeQuietly(history);
    history = null;
    closeQuietly(historyInsert);
    historyInsert = null;
    closeQuietly(historyDelete);
    historyDelete = null;
  }

}
