/*
 * Builds a report of open customer collections, filtered by due and document dates, status,
 * payment form or form types, manager, and an optional customer type check. It returns one header
 * row per customer followed by that customer's detail rows. execute assembles and runs a single
 * query ordered by customer and due date. nextRow reads all consecutive rows of one customer,
 * queues a detail row for each and returns a header with the customer's contact data and the sum
 * of their amounts. Later calls drain the queue before the next customer is read.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XQueue;

public class CollectionsReport extends Procedure
{
  private SQLQuery query;
  private XQueue rows = new XQueue();

  public CollectionsReport()
  {
    setRowType(rowType);
  }

  @Override
  public void execute(XArray array)
  {
    Iterator it = array.iterator();
    // Arguments are read by position: nine filter values, then five payment type flags, the
    // manager type and code, and the pair bound for TIPOS_COMPROBAR.
    Integer cliente = (Integer)it.next();
    XDate fechaven0 = XDate.get(it.next());
    XDate fechaven1 = XDate.get(it.next());
    XDate fechadoc0 = XDate.get(it.next());
    XDate fechadoc1 = XDate.get(it.next());
    boolean pendientes = (Boolean)it.next();
    boolean impagados = (Boolean)it.next();
    boolean remesados = (Boolean)it.next();
    Integer codigo = (Integer)it.next();
    boolean[] tipos = new boolean[5];
    for (int i = 0; i < tipos.length; i++)
      tipos[i] = (Boolean)it.next();
    String gesTipo = (String)it.next();
    Integer gesCodigo = (Integer)it.next();
    Boolean nar = (Boolean)it.next();
    XArray ar = (XArray)it.next();
    assert !it.hasNext();

    close();

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CLIENTE,FECHAVEN,DOCUMENTO,FECHADOC,");
    sb.append("IMPORTE,SITUACION,IMPAGADO,IMPAGASTO,M.SIMBOLO,");
    sb.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
    sb.append("X.CPOSTAL,X.POBLACION,X.PROVINCIA,X.PAIS ");
    sb.append("FROM COBROS,CLIENTES C,CONTACTOS X,");
    sb.append("FORMASPAGO F,MONEDAS M");
    // The customer type check takes two placeholders, bound below to nar and then ar, ahead of the
    // manager type parameter.
    if (ar != null)
      sb.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    sb.append(" WHERE CLIENTE=C.CODIGO");
    sb.append(" AND C.TIPO=X.TIPO AND C.CODIGO=X.CODIGO");
    sb.append(" AND FORMAPAGO=F.CODIGO");
    sb.append(" AND C.MONEDA=M.CODIGO");
    // Collections that belong to a group and those in status 2 are always excluded.
    sb.append(" AND GRUPO=NULL AND SITUACION<>'2'");
    if (ar != null)
      sb.append(" AND TIPOS_COMPROBAR");
    if (fechadoc0 != null)
      sb.append(" AND FECHADOC>='" + fechadoc0 + "'");
    if (fechadoc1 != null)
      sb.append(" AND FECHADOC<='" + fechadoc1 + "'");

    ArrayList where = new ArrayList();
    if (pendientes)
      where.add("SITUACION='0' AND IMPAGADO=NULL");
    if (impagados)
      where.add("SITUACION='0' AND IMPAGADO<>NULL");
    if (remesados)
      where.add("SITUACION='1'");
    // With no status flag set, statuses 2 and 3 are excluded; otherwise the chosen conditions are
    // joined with OR. For example, pending plus remitted gives "(SITUACION='0' AND IMPAGADO=NULL
    // OR SITUACION='1')".
    if (where.isEmpty())
      sb.append(" AND SITUACION<>'2' AND SITUACION<>'3'");
    else
    {
      sb.append(" AND (" + where.get(0));
      for (int i = 1; i < where.size(); i++)
        sb.append(" OR " + where.get(i));
      sb.append(")");
    }

    // A specific payment form overrides the type flags entirely.
    if (codigo != null)
      sb.append(" AND FORMAPAGO=" + codigo);
    else
    {
      ArrayList tps = new ArrayList();
      // Flag i maps to type i + 1, so flags at positions 1 and 3 give " AND (F.TIPO=2 OR
      // F.TIPO=4)"; with no flags set, no type condition is added.
      for (int i = 0; i < tipos.length; i++)
        if (tipos[i])
          tps.add(i + 1);
      if (tps.size() > 0)
      {
        sb.append(" AND (F.TIPO=" + tps.get(0));
        for (int i = 1; i < tps.size(); i++)
          sb.append(" OR F.TIPO=" + tps.get(i));
        sb.append(")");
      }
    }

    // "#" selects collections without a manager type
    String gesParam = null;
    if (gesTipo != null)
    {
      if (gesTipo.equals("#"))
        sb.append(" AND GESTIPO=NULL");
      else
      {
        sb.append(" AND GESTIPO=?");
        gesParam = gesTipo;
      }
      // The manager code is applied only when a manager type is given, including "#".
      if (gesCodigo != null)
        sb.append(" AND GESCODIGO=" + gesCodigo);
    }

    sb.append(" ORDER BY CLIENTE,FECHAVEN,CODIGO");

    // Each index term starts with a comma, and the first one is stripped; customer 7 with a lower
    // due date gives "INDEX CLIENTE=7,FECHAVEN>" followed by the date literal. The due-date bounds
    // are strict.
    String sep = ",";
    StringBuilder index = new StringBuilder();
    if (cliente != null)
      index.append(sep + "CLIENTE=" + cliente);
    if (fechaven0 != null)
      index.append(sep + "FECHAVEN>'" + fechaven0 + "'");
    if (fechaven1 != null)
      index.append(sep + "FECHAVEN<'" + fechaven1 + "'");
    if (index.length() > 0)
      sb.append(" INDEX " + index.substring(sep.length()));

    query = createQuery(sb.toString());
    int par = 1;
    if (ar != null)
    {
      query.set(par++, nar);
      query.set(par++, ar);
    }
    if (gesParam != null)
      query.set(par++, gesParam);

    query.run();
  }

  /**
   * Maps the current row's status to a label. Status 0 is pending when there is no unpaid mark;
   * otherwise it is unpaid, with IMPAGASTO choosing the expenses variant. Any other status is
   * labelled as remitted.
   */
  private String statusLabel()
  {
    String situacion = query.getString("SITUACION");
    if (situacion.equals("0"))
    {
      if (query.get("IMPAGADO") == null)
        return "Pendiente";
      else if (query.getBoolean("IMPAGASTO"))
        return "Gastos impagado";
      else
        return "Impagado";
    }
    else
    {
      assert situacion.equals("1");
      return "Remesado";
    }
  }

  @Override
  public SQLRow nextRow()
  {
    // Detail rows of the last customer are returned before the next customer
    if (!rows.isEmpty())
      return (SQLRow)rows.poll();
    else if (!query.hasNext())
      return null;
    else
    {
      BigDecimal total = Amounts.ZERO;
      
      Integer cliente = query.getInteger("CLIENTE");

      // The currency comes from the customer's MONEDA join, so it is the same for every row of
      // that customer.
      String moneda = query.getString("M.SIMBOLO");

      SQLRow clrow = newRow();
      clrow.set("CLIENTE", cliente);
      clrow.set("NOMBREF", query, "X.NOMBREF");
      clrow.set("NOMBREC", query, "X.NOMBREC");
      clrow.set("DOMICILIO", query, "X.DOMICILIO");
      clrow.set("DOMICILIO2", query, "X.DOMICILIO2");
      clrow.set("CPOSTAL", query, "X.CPOSTAL");
      clrow.set("POBLACION", query, "X.POBLACION");
      clrow.set("PROVINCIA", query, "X.PROVINCIA");
      clrow.set("PAIS", query, "X.PAIS");
      clrow.set("MONEDA", query, "M.SIMBOLO");

      // Rows are sorted by customer, so this loop consumes exactly one customer's collections and
      // leaves the cursor on the next customer's first row. Example: collections of 100 and 50
      // queue two detail rows and give the header an IMPORTE of 150.
      while (query.hasNext()
          && cliente.equals(query.get("CLIENTE")))
      {
        BigDecimal importe = query.getBigDecimal("IMPORTE");
        total = total.add(importe);

        SQLRow aprow = newRow();
        aprow.set("FECHAVEN", query);
        aprow.set("DOCUMENTO", query);
        aprow.set("FECHADOC", query);
        aprow.set("IMPORTE", importe);
        aprow.set("MONEDA", moneda);
        // statusLabel reads the current row, so it must run before query.next().
        aprow.set("SITUACION", statusLabel());
        rows.add(aprow);

        query.next();
      }

      clrow.set("IMPORTE", total);
      clrow.set("MONEDA", moneda);

      return clrow;
    }
  }

  @Override
  public void close()
  {
    // Clearing the queue drops detail rows left by an unfinished previous run.
    rows.clear();
    closeQuietly(query);
    query = null;
  }

  private static final SQLRowType rowType;

  static
  {
    rowType = new SQLRowType();
    rowType.add("CLIENTE", Types.INTEGER);
    rowType.add("NOMBREF", Types.CHAR);
    rowType.add("NOMBREC", Types.CHAR);
    rowType.add("DOMICILIO", Types.CHAR);
    rowType.add("DOMICILIO2", Types.CHAR);
    rowType.add("CPOSTAL", Types.CHAR);
    rowType.add("POBLACION", Types.CHAR);
    rowType.add("PROVINCIA", Types.CHAR);
    rowType.add("PAIS", Types.CHAR);
    rowType.add("FECHAVEN", Types.DATE);
    rowType.add("DOCUMENTO", Types.CHAR);
    rowType.add("FECHADOC", Types.DATE);
    rowType.add("IMPORTE", Types.DECIMAL);
    rowType.add("MONEDA", Types.CHAR);
    rowType.add("SITUACION", Types.CHAR);
  }
}
