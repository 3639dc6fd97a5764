/*
 * Lists the accounts of one level, optionally bounded by code on both sides, with each account's
 * stored debit and credit columns summed, plus debit and credit totals for a date range taken from
 * AccountSums. execute must run first: it builds and runs the account query and keeps the dates
 * that nextRow passes to AccountSums for every account it reads. nextRow walks the result set,
 * reuses one row object and skips accounts whose summed stored columns are both zero.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class AccountBalanceRows extends Procedure
{
  private final SQLRow row = createRow(rowType);

  private PreparedStatement statement;
  private ResultSet resultSet;

  private AccountSums accountSums;
  private XDate startDate, endDate;

  @Override
  public void execute(XArray array) throws SQLException
  {
    Iterator it = array.iterator();
    String fmcodigo = (String)it.next();
    String tocodigo = (String)it.next();
    Integer nivel = (Integer)it.next();
    startDate = XDate.get(it.next());
    endDate = XDate.get(it.next());
    assert !it.hasNext();

    // Releases the statement of any earlier run before a new query is prepared.
    close();

    // Sums up to the day before the start date are subtracted from the totals
    if (startDate != null)
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(startDate);
      cal.add(GregorianCalendar.DATE, -1);
      startDate = new XDate(cal);
    }
    
    // AccountSums is created and attached once, then reused by later runs.
    if (accountSums == null)
    {
      accountSums = new AccountSums();
      accountSums.attach(this);
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,NOMBRE");
    sb.append(",DEBE0");
    // Columns 0 to 13 are added into one expression each, so the result has exactly four columns:
    // code, name, summed debit and summed credit.
    for (int i = 1; i < 14; i++)
      sb.append("+DEBE" + i);
    sb.append(",HABER0");
    for (int i = 1; i < 14; i++)
      sb.append("+HABER" + i);
    sb.append(" FROM CUENTAS");
    // Placeholders are appended in the same order as they are bound below: level, lower code,
    // upper code. The code bounds are strict, so codes equal to a bound are excluded.
    sb.append(" ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
    if (fmcodigo != null)
      sb.append(",CODIGO>?");
    if (tocodigo != null)
      sb.append(",CODIGO<?");
    statement = prepare(sb.toString());

    int pr = 1;
    statement.setObject(pr++, nivel);
    if (fmcodigo != null)
      statement.setObject(pr++, fmcodigo);
    if (tocodigo != null)
      statement.setObject(pr++, tocodigo);
    resultSet = statement.executeQuery();
  }

  @Override
  public SQLRow nextRow() throws SQLException
  {
    while (resultSet.next())
    {
      int pr = 1;
      String codigo = resultSet.getString(pr++);
      String nombre = resultSet.getString(pr++);
      BigDecimal debe = resultSet.getBigDecimal(pr++);
      BigDecimal haber = resultSet.getBigDecimal(pr++);
      
      // Totals up to the end date come from the first row AccountSums returns after seeking to
      // this account; column 1 is debit and column 2 is credit.
      accountSums.seek(codigo, endDate);
      SQLRow sumas = accountSums.next();
      BigDecimal debetot = sumas.getBigDecimal(1);
      BigDecimal habertot = sumas.getBigDecimal(2);
      if (startDate != null)
      {
        accountSums.seek(codigo, startDate);
        sumas = accountSums.next();
        // Example: totals of 500 up to the end date and 200 up to the day before the start leave
        // 300 for the range.
        debetot = debetot.subtract(sumas.getBigDecimal(1));
        habertot = habertot.subtract(sumas.getBigDecimal(2));
      }

      // Only the summed stored columns decide whether the account is shown, so an account with
      // zeros there is skipped even when its range totals are not zero.
      if (debe.signum() != 0 || haber.signum() != 0)
      {
        // The same row instance is overwritten on every call, so a caller must read it before
        // asking for the next row.
        int col = 1;
        row.set(col++, codigo);
        row.set(col++, nombre);
        row.set(col++, debetot);
        row.set(col++, habertot);
        row.set(col++, debe);
        row.set(col++, haber);
        return row;
      }
    }
    return null;
  }

  @Override
  public void close()
  {
    closeQuietly(statement);
    statement = null;
    resultSet = null;
    // AccountSums is closed but not cleared, so the next execute reuses the same instance.
    closeQuietly(accountSums);
  }

  private static final SQLRowType rowType;
  static
  {
    rowType = new SQLRowType();
    rowType.add("CODIGO", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("DEBE", Types.DECIMAL);
    rowType.add("HABER", Types.DECIMAL);
    rowType.add("DEBETOT", Types.DECIMAL);
    rowType.add("HABERTOT", Types.DECIMAL);
  }
}
