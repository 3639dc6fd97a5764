/*
 * Builds one summary row for a contract from its CTOSLIN lines joined with CONTRATOS_FACHASTA. The
 * row holds the latest FACHASTA of any line, a TOTAL of annual and monthly prices and a FINALIZADO
 * flag. execute or load fills the row, and nextRow returns it once before yielding null.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Computes a contract's end date, finished flag and total from its lines.
 */
public class ContractSummary extends Procedure {

  public ContractSummary() {
  }

  private PreparedStatement lineQuery;
  private PreparedStatement endDateQuery;
  private boolean changed;

  private final SQLRow summaryRow = createRow(rowType);

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("FACHASTA", Types.DATE);
    rowType.add("FINALIZADO", Types.BIT);
    rowType.add("TOTAL", Types.DECIMAL);
  }

  @Override
  public void execute(final XArray arguments) throws SQLException {
    Iterator<?> it = arguments.iterator();
    final Integer code = (Integer) it.next();
    assert !it.hasNext();
    assert code != null;
    load(code);
  }

  public void load(Integer code) throws SQLException {
    summarize(code);
    // Arms nextRow; load is public, so a caller can refill the row without going through execute.
    changed = true;
  }

  private void summarize(Integer code) throws SQLException {
    XDate endDate = null;
    BigDecimal lineTotal = Amounts.ZERO;
    BigDecimal monthTotal = Amounts.ZERO;
    boolean someLineDelivered = false;
    boolean finished = true;
    if (lineQuery == null) {
      lineQuery =
          prepare("SELECT UNIDADES,PRECIO,ANUAL,DESCUENTO,FECHABAJ,F.FACHASTA"
              + " FROM CTOSLIN,CONTRATOS_FACHASTA(CONTRATO,LINEA) F"
              + " ORDER BY CONTRATO,LINEA"
              + " INDEX CONTRATO=?");
    }
    lineQuery.setObject(1, code);
    final ResultSet rs = lineQuery.executeQuery();
    while (rs.next()) {
      someLineDelivered = true;
      final XDate lineEndDate = (XDate) rs.getObject("FECHABAJ");
      final XDate deliveryEndDate = (XDate) rs.getObject("F.FACHASTA");
      // Each line can raise endDate to its own F.FACHASTA, even a finished line.
      if (deliveryEndDate != null && (endDate == null || deliveryEndDate.compareTo(endDate) > 0)) {
        endDate = deliveryEndDate;
      }
      // A line delivered up to its cancellation date counts as finished.
      final boolean lineFinished = lineEndDate != null && deliveryEndDate != null
          && lineEndDate.equals(deliveryEndDate);
      // Finished lines add nothing to the total and leave finished unchanged.
      if (lineFinished) {
        continue;
      }
      final BigDecimal discountedPrice = linePrice(rs);
      // ANUAL lines add their price once. The others are treated as monthly and multiplied by
      // MONTHS_PER_YEAR at the end.
      if (rs.getBoolean("ANUAL")) {
        lineTotal = lineTotal.add(discountedPrice);
      } else {
        monthTotal = monthTotal.add(discountedPrice);
      }
      finished = false;
    }
    if (!finished) {
      // Even with an open line, the contract counts as finished if its own FECHABAJ falls on or
      // before the latest FACHASTA.
      finished = contractEnded(code, endDate);
    }
    summaryRow.set("FACHASTA", endDate);
    // With no lines at all, finished stays true but someLineDelivered is false. FINALIZADO is then
    // false, FACHASTA is null and both totals stay at ZERO.
    summaryRow.set("FINALIZADO", Boolean.valueOf(finished && someLineDelivered));
    // For example, one annual line priced 120 and one monthly line priced 10 give 120 + 10 ×
    // MONTHS_PER_YEAR.
    summaryRow.set("TOTAL", lineTotal.add(monthTotal.multiply(Amounts.MONTHS_PER_YEAR)));
  }

  private BigDecimal linePrice(final ResultSet rs)
      throws SQLException {
    final BigDecimal quantity = rs.getBigDecimal("UNIDADES");
    final BigDecimal price = rs.getBigDecimal("PRECIO");
    final BigDecimal discount = rs.getBigDecimal("DESCUENTO");
    // One unit with no discount returns the stored price unchanged; every other case goes through
    // AmountMath.applyDiscount.
    if (quantity.compareTo(Amounts.ONE) == 0
        && discount.signum() == 0) {
      return price;
    }
    return AmountMath.applyDiscount(quantity, price, discount);
  }

  private boolean contractEnded(final Integer contract, final XDate endDate)
      throws SQLException {
    if (endDateQuery == null) {
      endDateQuery = prepare(
          "SELECT FECHABAJ FROM CONTRATOS WHERE CODIGO=?");
    }
    endDateQuery.setObject(1, contract);
    final ResultSet rs = endDateQuery.executeQuery();
    rs.next();
    XDate contractEndDate = (XDate) rs.getObject("FECHABAJ");
    // The result is false when either date is null, so a contract without FECHABAJ or without
    // delivery dates stays unfinished.
    return contractEndDate != null && endDate != null
        && contractEndDate.compareTo(endDate) <= 0;
  }

  @Override
  public SQLRow nextRow() {
    final boolean changed = this.changed;
    // Resets the flag so that the row is returned once per load.
    this.changed = false;
    return changed ? summaryRow : null;
  }

  @Override
  public void close() {
    closeQuietly(lineQuery);
    lineQuery = null;
    closeQuietly(endDateQuery);
    endDateQuery = null;
  }

}
