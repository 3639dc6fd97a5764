/*
 * Hands each order of one customer to an OrderLineRateUpdater, together with the customer's
 * TARIFA, DESCUENTO and TARIFACLI values read from CLIENTES. Orders come from two scans: orders
 * indexed with SERVIDO false for the customer, then the orders referenced by lines of the
 * customer's delivery notes that have no FACANYO. A per-run key set ensures each order is handed
 * on once. The terms must be loaded before any order is handed on because every updater call
 * carries them. Statements are prepared on first use and kept until close.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import bd4.jdbc.Procedure;
import lib.util.XArray;

public class CustomerOrderScanner extends Procedure
{
  private Integer customerCode;
  /**
   * Customer terms set by loadCustomerTerms and copied into every updater call; they hold the
   * values from the latest execute.
   */
  private Integer rateType;
  private Integer discountType;
  /**
   * Second execute argument, forwarded unchanged into each updater call.
   */
  private String series;
  private String specialRate;
  private boolean invoiced;

  /**
   * Keys of orders already handed on, in the form built by enqueueOrder; cleared at the start of
   * each execute so a later run processes every order again.
   */
  private Set processedKeys = new HashSet();

  private PreparedStatement customerStatement;
  private PreparedStatement orderStatement;
  private PreparedStatement deliveryStatement;
  private PreparedStatement deliveryLineStatement;
  /**
   * Created on the first order and reused across later executes until close.
   */
  private OrderLineRateUpdater importer;

  @Override
  public void execute(XArray args)
    throws SQLException
  {
    // Arguments: customer code, the procedure that edits the order lines (FRM_PEDIDOS_LIN), invoiced flag.
    int index = 0;
    customerCode = args.getInteger(index++);
    series = args.getString(index++);
    invoiced = args.getBoolean(index++);
    assert(index == args.size());
    this.processedKeys.clear();
    // Terms are loaded first because enqueueOrder reads rateType, discountType and specialRate.
    loadCustomerTerms();
    scanOrders();
    // Deliveries come after orders, so an order found by both scans is handed on during the order
    // scan and skipped here.
    scanDeliveries();
  }

  private void loadCustomerTerms()
    throws SQLException
  {
    if (customerStatement == null)
    {
      customerStatement = prepare(
        "SELECT EXCLUSIVE TARIFA,DESCUENTO,TARIFACLI "+
        "FROM CLIENTES WHERE CODIGO=?");
    }
    customerStatement.setObject(1, customerCode);
    ResultSet rs = customerStatement.executeQuery();
    rs.next();
    rateType = (Integer)rs.getObject("TARIFA");
    discountType = (Integer)rs.getObject("DESCUENTO");
    specialRate = rs.getString("TARIFACLI");
  }

  private void scanOrders()
    throws SQLException
  {
    ResultSet rs = queryOrders();
    while(rs.next())
    {
      enqueueOrder(
        (Integer)rs.getObject("ANYO"),
        rs.getString("SERIE"),
        (Integer)rs.getObject("NUMERO"));
    } 
  }

  private ResultSet queryOrders()
    throws SQLException
  {
    if (orderStatement == null)
    {
      // The INDEX clause restricts rows to SERVIDO false and the given customer, ordered by the
      // index columns.
      orderStatement = prepare(
        "SELECT EXCLUSIVE ANYO,SERIE,NUMERO FROM VENPEDIDOS "+
        "ORDER BY SERVIDO,CLIENTE,ANYO,SERIE,NUMERO "+
        "INDEX SERVIDO=FALSE,CLIENTE=?");
    }
    orderStatement.setObject(1, customerCode);
    return orderStatement.executeQuery();
  }

  private void scanDeliveries()
    throws SQLException
  {
    ResultSet rs = queryDeliveries();
    while(rs.next())
    {
      ResultSet lines = queryDeliveryLines(rs);
      while(lines.next())
      {
        enqueueOrder(
          (Integer)lines.getObject("PEDANYO"), 
          lines.getString("PEDSERIE"),
          (Integer)lines.getObject("PEDNUMERO"));
      }
    } 
  }

  private ResultSet queryDeliveries()
    throws SQLException
  {
    if (deliveryStatement == null)
    {
      deliveryStatement = prepare(
        "SELECT ANYO,SERIE,NUMERO FROM VENALBARANES "+
        "ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO "+
        "INDEX FACANYO=NULL,CLIENTE=?");
    }
    deliveryStatement.setObject(1, customerCode);
    return deliveryStatement.executeQuery();
  }

  private ResultSet queryDeliveryLines(ResultSet deliveryHeader)
    throws SQLException
  {
    if (deliveryLineStatement == null)
    {
      // Only lines with a PEDANYO value, that is lines pointing to an order, are returned for one
      // delivery key.
      deliveryLineStatement = prepare(
        "SELECT PEDANYO,PEDSERIE,PEDNUMERO FROM VENALBLIN "+
        "WHERE PEDANYO<>NULL "+
        "ORDER BY ANYO,SERIE,NUMERO "+
        "INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    int index = 1;
    deliveryLineStatement.setObject(
      index++, deliveryHeader.getObject("ANYO"));
    deliveryLineStatement.setObject(
      index++, deliveryHeader.getObject("SERIE"));
    deliveryLineStatement.setObject(
      index++, deliveryHeader.getObject("NUMERO"));
    return deliveryLineStatement.executeQuery();
  }

  private void enqueueOrder(
    Integer year, String series, Integer number)
    throws SQLException
  {
    // Example: year 5, series "B", number 12 gives "5-B.12"; a null part is written as "null" by
    // string concatenation.
    String key = year+"-"+series+"."+number;
    // Set.add returns false for a key already present, so a repeated order is skipped without
    // calling the updater.
    if (!processedKeys.add(key))
    {
      return;
    }

    // Built lazily, so a run that finds no orders never creates an updater.
    if (importer == null)
    {
      importer = new OrderLineRateUpdater();
      importer.attach(this);
    }
    // Layout passed on: table, key column list, key values, line procedure, rate type, discount type,
    // special rate, then a null paired with the invoiced flag.
    XArray args = new XArray();
    args.add("VENPEDIDOS");
    args.add("ANYO,SERIE,NUMERO");
    // Key values in the same order as the column list above.
    args.add(XArray.valueOf(year, series, number));
    args.add(this.series);
    args.add(this.rateType);
    args.add(this.discountType);
    args.add(this.specialRate);
    args.add(XArray.valueOf(null, Boolean.valueOf(invoiced)));
    // The argument list is wrapped once more, so the updater receives a single-element XArray
    // whose element is this list.
    importer.execute(XArray.valueOf(args));
  }

  @Override
  public void close()
  {
    // Each statement is nulled after closing so the next execute prepares it again.
    closeQuietly(customerStatement);
    customerStatement = null;
    closeQuietly(orderStatement);
    orderStatement = null;
    closeQuietly(deliveryStatement);
    deliveryStatement = null;
    closeQuietly(deliveryLineStatement);
    deliveryLineStatement = null;
    closeQuietly(importer);
  }
}
