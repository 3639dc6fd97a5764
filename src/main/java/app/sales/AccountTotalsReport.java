/*
 * Produces debit and credit totals per account at one level up to an end date. It reads them
 * either from the procedure's own connection or, when the join flag is set, merged across every
 * connection of a ConnectionRegistry. When a concept is given, that concept's movements, looked up
 * by the end date, are added to each account; concept 1 replaces the stored sums with those
 * movements alone. execute checks the end date against the fiscal parameters, builds the
 * sub-account suffix and opens the queries. nextRow then picks the single or merged path by
 * whether the per-connection arrays exist, and both paths fill one shared row and skip accounts
 * with no amount.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class AccountTotalsReport extends Procedure
{
  private String fromaccount, toaccount;
  private String ninesSuffix;
  private Integer concept;
  private XDate endDate;
  private int level;

  private SQLQuery mainQuery;
  private SQLQuery movementQuery;
  private SQLQuery[] accountQueries;
  private SQLQuery[] movementQueries;

  private final SQLRow row = createRow(rowType);

  private ConnectionRegistry connections;

  @Override
  public void execute(XArray array) throws SQLException
  {
    Iterator it = array.iterator();
    fromaccount = (String)it.next();
    toaccount = (String)it.next();
    level = (Integer)it.next();
    endDate = XDate.get(it.next());
    concept = (Integer)it.next();
    boolean pjoin = (Boolean)it.next();
    assert !it.hasNext();

    // Closing first drops the arrays left by a previous merged run, so nextRow follows the mode of
    // this run.
    close();

    computeLevelSuffix();

    if (pjoin)
      openAllConnections();
    else
    {
      mainQuery = openAccountQuery(getConnection());
      movementQuery = openMovementQuery(getConnection());
    }
  }

  private void computeLevelSuffix() throws SQLException
  {
    // Reset so that a run without a concept does not keep the suffix of an earlier run.
    ninesSuffix = null;
    if (concept == null)
      return;

    try (PreparedStatement statement = prepare(
        "SELECT NIVMOV,FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1"))
    {
      ResultSet rset = statement.executeQuery();
      rset.next();
      int nivmov = rset.getInt("NIVMOV");
      // Concept 1 must end on the FECHA0 date of the parameter row, and concepts 2 and 3 on
      // FECHA12; any other end date fails the whole run with an exception.
      if (concept == 1)
      {
        Object fecha0 = rset.getObject("FECHA0");
        if (!endDate.equals(fecha0))
          throw new SQLException("La fecha fin incorrecta.");
      }
      else
      {
        assert concept == 2 || concept == 3;
        Object fecha12 = rset.getObject("FECHA12");
        if (!endDate.equals(fecha12))
          throw new SQLException("La fecha fin incorrecta.");
      }
      // Nines appended to an account code to cover its sub-accounts down to the movement level
      if (level < nivmov)
      {
        StringBuilder sb = new StringBuilder(nivmov - level);
        for (int i = level; i < nivmov; i++)
          sb.append('9');
        ninesSuffix = sb.toString();
      }
    }
  }

  private void openAllConnections() throws SQLException
  {
    // The registry is created and attached once, then reused by later runs.
    if (connections == null)
    {
      connections = new ConnectionRegistry();
      connections.attach(this);
    }

    TreeMap cns = connections.getConnections();
    accountQueries = new SQLQuery[cns.size()];
    movementQueries = new SQLQuery[cns.size()];

    int i = 0;
    // Both arrays are filled in the map's iteration order, so the account and movement queries at
    // the same index share a connection.
    for (Connection cn : (Collection<Connection>)cns.values())
    {
      accountQueries[i] = openAccountQuery(cn);
      movementQueries[i] = openMovementQuery(cn);
      i++;
    }
  }

  private SQLQuery openAccountQuery(Connection cn)
  {
    // For concepts 2 and 3, accounts with zero sums are still listed; their movements are added
    // later and hasAmount decides whether they appear.
    boolean addZero = concept != null
        && (concept == 2 || concept == 3);

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,NOMBRE,S.DEBE,S.HABER ");
    // The end date and level are written into the SQL as literals; only the strict code bounds are
    // bound as parameters, in the order they are appended.
    sb.append("FROM CUENTAS,SUMAS_CUENTA(CODIGO,'" + endDate + "') S ");
    if (!addZero)
      sb.append("WHERE S.DEBE<>0 OR S.HABER<>0 ");
    sb.append("ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level);
    if (fromaccount != null)
      sb.append(",CODIGO>?");
    if (toaccount != null)
      sb.append(",CODIGO<?");
    
    SQLQuery query = new SQLQuery(cn, sb.toString());
    int par = 1;
    if (fromaccount != null)
      query.set(par++, fromaccount);
    if (toaccount != null)
      query.set(par++, toaccount);
    query.run();
    return query;
  }

  /**
   * The movement query is only built here, or null without a concept; addMovements binds the
   * account code and runs it again for each account.
   */
  private SQLQuery openMovementQuery(Connection cn) throws SQLException
  {
    if (concept == null)
      return null;
    else
    {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT ESDEBE,VALOR FROM APUNTES ");
      sb.append("WHERE ");
      switch (concept.intValue())
      {
      case 1:
      case 2:
        sb.append("CONCEP=" + concept);
        break;
      case 3:
        sb.append("(CONCEP=2 OR CONCEP=3)");
        break;
      default:
        throw new SQLException("Concepto err\u00f3neo: " + concept);
      }
      // With a suffix the two parameters are the range bounds; without one, the single parameter
      // is the CUENTA value in the index clause. Either way the account code is parameter 1, which
      // addMovements relies on.
      if (ninesSuffix != null)
        sb.append(" AND CUENTA>=? AND CUENTA<=? ");
      sb.append(" ORDER BY CUENTA,FECHA INDEX ");
      if (ninesSuffix == null)
        sb.append("CUENTA=?,");
      sb.append("FECHA='" + endDate + "'");
      return new SQLQuery(cn, sb.toString());
    }
  }

  /**
   * Adds every fetched VALOR to DEBE when ESDEBE is true and to HABER otherwise, on top of what
   * the row already holds, so it must run after the row's sums are set.
   */
  private void addMovements(SQLQuery mquery)
  {
    String cuenta = row.getString("CODIGO");

    int par = 1;
    mquery.set(par++, cuenta);
    if (ninesSuffix != null)
      mquery.set(par++, cuenta + ninesSuffix);

    mquery.run();
    while (mquery.hasNext())
    {
      boolean debe = mquery.getBoolean(1);
      BigDecimal valor = mquery.getBigDecimal(2);
      row.add(debe ? "DEBE" : "HABER", valor);
      mquery.next();
    }
  }

  private boolean hasAmount()
  {
    BigDecimal debe = row.getBigDecimal("DEBE");
    BigDecimal haber = row.getBigDecimal("HABER");
    return debe.signum() != 0 || haber.signum() != 0;
  }

  private SQLRow nextSingle()
  {
    while (true)
    {
      if (!mainQuery.hasNext())
        return null;
      // Columns 1 to 4 of the account query line up with CODIGO, NOMBRE, DEBE and HABER of the row
      // type.
      for (int pr = 1; pr <= 4; pr++)
        row.set(pr, mainQuery.get(pr));
      mainQuery.next();

      if (concept != null)
      {
        // Concept 1 discards the stored sums, so the row holds only that concept's movements.
        if (concept == 1)
        {
          row.set("DEBE", Amounts.ZERO);
          row.set("HABER", Amounts.ZERO);
        }
        addMovements(movementQuery);
      }

      // Accounts with no amount are skipped and the loop reads the next one; null is returned only
      // when the account query is exhausted.
      if (hasAmount())
        return row;
    }
  }

  /**
   * Merges per-connection account streams, each ordered by code within the level. Each pass picks
   * the lowest head code, consumes it from every connection that has it and adds up their amounts.
   * Example: heads 4300, 4300 and 5700 give account 4300 with the first two connections' amounts
   * summed; only those two advance, and 5700 waits for a later pass.
   */
  private SQLRow nextMerged()
  {
    while (true)
    {
      String cuenta = null;
      BigDecimal debe = Amounts.ZERO;
      BigDecimal haber = Amounts.ZERO;

      // Lowest account code among all connections
      for (SQLQuery query : accountQueries)
      {
        if (query.hasNext())
        {
          String dcuenta = query.getString(1);
          if (cuenta == null || dcuenta.compareTo(cuenta) < 0)
          {
            cuenta = dcuenta;
            // On equal codes the name comes from the first connection in array order, because only
            // a strictly lower code replaces it.
            row.set("NOMBRE", query.get(2));
          }
        }
      }

      if (cuenta == null)
        return null;

      // With concept 1 the stored sums are left out, as in nextSingle, and only movements
      // contribute.
      boolean pjoin = concept == null || concept != 1;
      for (SQLQuery query : accountQueries)
      {
        if (query.hasNext())
        {
          String dcuenta = query.getString(1);
          if (cuenta.equals(dcuenta))
          {
            if (pjoin)
            {
              debe = debe.add(query.getBigDecimal(3));
              haber = haber.add(query.getBigDecimal(4));
            }
            query.next();
          }
        }
      }

      row.set("CODIGO", cuenta);
      row.set("DEBE", debe);
      row.set("HABER", haber);

      // Movements for the merged account are collected from every connection.
      if (concept != null)
        for (SQLQuery dquery : movementQueries)
          addMovements(dquery);

      if (hasAmount())
        return row;
    }
  }

  @Override
  public SQLRow nextRow()
  {
    return accountQueries == null ? nextSingle() : nextMerged();
  }

  @Override
  public void close()
  {
    closeQuietly((AutoCloseable)mainQuery);
    mainQuery = null;
    closeQuietly((AutoCloseable)movementQuery);
    movementQuery = null;

    if (accountQueries != null)
    {
      for (SQLQuery query : accountQueries)
        closeQuietly((AutoCloseable)query);
      accountQueries = null;
    }
    
    if (movementQueries != null)
    {
      for (SQLQuery query : movementQueries)
        closeQuietly((AutoCloseable)query);
      movementQueries = null;
    }
    // The registry is closed but not cleared, so later runs reuse the same instance.
    closeQuietly(connections);
  }

  private static final SQLRowType rowType;
  static
  {
    rowType = new SQLRowType();
    rowType.add("CODIGO", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("DEBE", Types.DECIMAL);
    rowType.add("HABER", Types.DECIMAL);
  }

}
