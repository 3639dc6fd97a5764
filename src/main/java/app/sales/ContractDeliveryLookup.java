/*
 * Answers one lookup per execute call. With one argument, a contract code, it yields the greatest
 * FECHAFIN among that contract's CTOSLINALB rows. With a second argument, a line code, it yields
 * the FECHAFIN of that line's row with the latest FECHAINI. The result goes into the single
 * FACHASTA column of a shared row, which nextRow hands out once and then returns null until the
 * next execute. Both prepared statements are created on first use and released by close.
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
 * Looks up the last delivery end date of a contract or of one of its lines.
 */
public class ContractDeliveryLookup extends Procedure {

  public ContractDeliveryLookup() {
  }

  private PreparedStatement latestEndQuery;
  private PreparedStatement endDateByLineQuery;
  private boolean changed;

  private final SQLRow deliveryRow = createRow(rowType);

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("FACHASTA", Types.DATE);
  }

  @Override
  public void execute(final XArray arguments) throws SQLException {
    Iterator<?> it = arguments.iterator();
    final Integer contractCode = (Integer) it.next();
    XDate endDate;
    // A second argument selects the per-line lookup and no second argument selects the
    // whole-contract lookup; either may give a null date when no row matches.
    if (it.hasNext()) {
      final Integer lineCode = (Integer) it.next();
      assert !it.hasNext();
      endDate = lineEndDate(contractCode, lineCode);
    } else {
      endDate = contractEndDate(contractCode);
    }
    deliveryRow.set("FACHASTA", endDate);
    // Arms nextRow so that the row is returned exactly once per execute.
    changed = true;
  }

  public XDate lineEndDate(Integer contractCode, Integer lineCode)
      throws SQLException {
    if (endDateByLineQuery == null) {
      endDateByLineQuery = prepare(
          "SELECT FECHAFIN FROM CTOSLINALB"
          + " ORDER BY CONTRATO DESC,LINEA DESC,FECHAINI DESC"
          + " INDEX CONTRATO=?,LINEA=?");
      // Only the first row of the descending order is read, so one row per fetch is enough; that
      // row is the line's entry with the latest FECHAINI, not the latest FECHAFIN.
      endDateByLineQuery.setFetchSize(1);
    }
    endDateByLineQuery.setObject(1, contractCode);
    endDateByLineQuery.setObject(2, lineCode);
    final ResultSet rs = endDateByLineQuery.executeQuery();
    XDate endDate = null;
    if (rs.next()) {
      endDate = (XDate) rs.getObject("FECHAFIN");
    }
    return endDate;
  }

  public XDate contractEndDate(final Integer contractCode)
      throws SQLException {
    if (latestEndQuery == null) {
      latestEndQuery = prepare(
          "SELECT FECHAFIN FROM CTOSLINALB"
              + " ORDER BY CONTRATO DESC,FECHAFIN DESC"
              + " INDEX CONTRATO=?");
      // Sorting FECHAFIN descending puts the latest end date of any line of the contract first.
      latestEndQuery.setFetchSize(1);
    }
    latestEndQuery.setObject(1, contractCode);
    final ResultSet rs = latestEndQuery.executeQuery();
    XDate endDate = null;
    if (rs.next()) {
      endDate = (XDate) rs.getObject("FECHAFIN");
    }
    return endDate;
  }

  @Override
  public SQLRow nextRow() {
    final boolean changed = this.changed;
    this.changed = false;
    return changed ? deliveryRow : null;
  }

  @Override
  public void close() {
    closeQuietly(latestEndQuery);
    latestEndQuery = null;
    closeQuietly(endDateByLineQuery);
    endDateByLineQuery = null;
  }

}
