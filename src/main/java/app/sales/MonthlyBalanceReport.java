/*
 * Produces one row per account line with twelve monthly balance columns for a year. It runs
 * MonthlyBalanceQuery once per month and merges the results by position. execute loads all twelve
 * months up front into a queue, and nextRow hands the rows out, dropping rows of type X whose
 * twelve balances are all zero. Month boundaries are derived from the fiscal year's first period
 * date.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XQueue;

public class MonthlyBalanceReport extends Procedure
{
  private GregorianCalendar calendar = new GregorianCalendar();
  private MonthlyBalanceQuery balanceQuery;
  private FiscalYearInfo fiscalYear;
  private XQueue rows = new XQueue();

  public MonthlyBalanceReport()
  {
    setRowType(rowType);
  }

  @Override
  public void execute(XArray array) throws SQLException
  {
    Iterator it = array.iterator();
    Integer tipo = (Integer)it.next();
    String codctas = (String)it.next();
    Integer year = (Integer)it.next();
    Integer nivel = (Integer)it.next();
    boolean saldo = (Boolean)it.next();
    boolean movimiento = (Boolean)it.next();
    assert !it.hasNext();

    close();
    // A fresh queue discards rows left from a previous run.
    rows = new XQueue();

    if (fiscalYear == null)
    {
      fiscalYear = new FiscalYearInfo();
      fiscalYear.attach(this);
    }

    for (int m = 1; m <= 12; m++)
      loadMonth(tipo, codctas, year, nivel, saldo, movimiento, m);
  }

  private void loadMonth(Integer tipo, String codctas, Integer year,
      Integer nivel, boolean saldo, boolean movimiento, int month)
      throws SQLException
  {
    if (this.balanceQuery == null)
    {
      this.balanceQuery = new MonthlyBalanceQuery();
      this.balanceQuery.attach(this);
    }

    XDate start = monthStart(year, month);
    XDate end = monthEnd(year, month);
    this.balanceQuery.select(tipo, codctas, start, end, nivel, saldo, movimiento,
        false, true);

    // The first month creates the rows; later months fill in their column
    int at = 0;
    while (true)
    {
      SQLRow bqrow = this.balanceQuery.next();
      if (bqrow == null)
        break;
      SQLRow row;
      if (month == 1)
      {
        assert at == rows.size();
        row = newRow();
        rows.add(row);
        row.set("TIPO", bqrow);
        row.set("CODIGO", bqrow);
        row.set("NOMBRE", bqrow);
      }
      else
      {
        row = (SQLRow)rows.get(at);
        // Later months must return the same lines in the same order as month 1; rows are matched
        // only by position, and only this assertion checks it.
        assert sameValue(row.get("TIPO"), bqrow.get("TIPO"))
            && sameValue(row.get("CODIGO"), bqrow.get("CODIGO"))
            && sameValue(row.get("NOMBRE"), bqrow.get("NOMBRE"))
            && row.isNull("SALDO" + month);
      }
      String target = "SALDO" + month;
      row.set(target, bqrow, "SALDO");
      at++;
    }

    assert at == rows.size();
  }

  /**
   * Moves the fiscal year's first period date into the requested year and adds month - 1 months,
   * so month 1 is the fiscal year's first month rather than January. A fiscal year starting in the
   * seventh month puts month 7 in the following calendar year.
   */
  private XDate monthStart(int year, int month) throws SQLException
  {
    assert month >= 1 && month <= 12;
    // The calendar field is shared by both boundary methods and is reset from the period date on
    // each call.
    calendar.setTime(fiscalYear.getPeriodDate(0));
    calendar.set(GregorianCalendar.YEAR, year);
    calendar.add(GregorianCalendar.MONTH, month - 1);
    return new XDate(calendar);
  }

  /**
   * Adds month months and steps back one day, which gives the day before the next month starts.
   */
  private XDate monthEnd(int year, int month) throws SQLException
  {
    assert month >= 1 && month <= 12;
    calendar.setTime(fiscalYear.getPeriodDate(0));
    calendar.set(GregorianCalendar.YEAR, year);
    calendar.add(GregorianCalendar.MONTH, month);
    calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
    return new XDate(calendar);
  }

  private boolean balanceIsEmpty(SQLRow row)
  {
    for (int m = 1; m <= 12; m++)
    {
      String col = "SALDO" + m;
      BigDecimal b = row.getBigDecimal(col);
      if (b.signum() != 0)
        return false;
    }
    return true;
  }

  @Override
  public SQLRow nextRow()
  {
    while (true)
    {
      if (rows.isEmpty())
        return null;
      SQLRow row = (SQLRow)this.rows.poll();
      // Rows of any other type are always returned, even when all their balances are zero.
      if (!"X".equals(row.get("TIPO")) || !balanceIsEmpty(row))
        return row;
    }
  }

  @Override
  public void close()
  {
    // The queue is not cleared here; execute replaces it.
    closeQuietly(this.balanceQuery);
    closeQuietly(this.fiscalYear);
  }

  private static final SQLRowType rowType;
  static
  {
    rowType = new SQLRowType();
    rowType.add("TIPO", Types.CHAR);
    rowType.add("CODIGO", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    for (int m = 1; m <= 12; m++)
      rowType.add("SALDO" + m, Types.DECIMAL);
  }
}
