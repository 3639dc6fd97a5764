package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Resumen de pedidos de venta por artículo/cliente.
 */
public class OrderSummaryRows extends bd4.jdbc.Procedure {

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("CLIENTE", 4);
    rowType.add("ARTICULO", 1);
    rowType.add("NOMBRE", 1);
    rowType.add("ARTSERIE", 1);
    rowType.add("PEDIDO", 3);
    rowType.add("PEDIDOI", 3);
    rowType.add("SERVIDO", 3);
    rowType.add("SERVIDOI", 3);
    rowType.add("ANULADO", 3);
    rowType.add("ANULADOI", 3);
    rowType.add("PENDIENTE", 3);
    rowType.add("PENDIENTEI", 3);
  }

  private String groupColumn;
  private boolean byArticle;
  private boolean withSeries;
  private final SQLRow row = createRow(rowType);
  private SQLQuery orderQuery;
  private SQLQuery lineQuery;
  private SQLQuery deliveryQuery;

  /**
   * Inicia la consulta con los parámetros indicados.
   * @param parms parámetros del informe
   */
  @Override
  public void execute(XArray parms) {
    /* Orden de los elementos de 'parms':
     *  0: desde fecha
     *  1: hasta fecha
     *  2: desde fecha de servicio
     *  3: hasta fecha de servicio
     *  4: serie
     *  5: cliente
     *  6: familia de artículo
     *  7: artículo
     *  8: campo de totalización (ARTICULO ó CLIENTE)
     *  9: clasificar por serie (boolean)
     */
    Iterator it = parms.iterator();
    XDate orderDateFrom = XDate.get(it.next());
    XDate orderDateTo = XDate.get(it.next());
    XDate deliveryDateFrom = XDate.get(it.next());
    XDate deliveryDateTo = XDate.get(it.next());
    String seriesCode = (String)it.next();
    Integer customerCode = (Integer)it.next();
    String familyCode = (String)it.next();
    String articleCode = (String)it.next();
    groupColumn = (String)it.next();
    withSeries = (Boolean)it.next();
    assert !it.hasNext();
    close();
    byArticle = "ARTICULO".equals(groupColumn);
    assert byArticle || "CLIENTE".equals(groupColumn);
    row.setNulls();
    // Consultas a la base de datos
    if (!byArticle)
      loadOrders(orderDateFrom, orderDateTo, seriesCode, customerCode);
    if (deliveryDateFrom != null || deliveryDateTo != null)
      loadDeliveries(deliveryDateFrom, deliveryDateTo);
    loadLines(orderDateFrom, orderDateTo, seriesCode, customerCode,
      familyCode, articleCode);
  }

  /**
   * Genera la consulta de cabeceras de pedido, si es necesaria.
   * Esta consulta sólo se utiliza cuando la totalización es por cliente, para
   * recorrer los pedidos en orden de cliente.
   */
  private void loadOrders(
          XDate orderDateFrom, XDate orderDateTo,
          String seriesCode, Integer customerCode) {
    LinkedList<String> where = new LinkedList<String>();
    if (orderDateFrom != null)
      where.add("FPEDIDO>='" + orderDateFrom + "'");
    if (orderDateTo != null)
      where.add("FPEDIDO<='" + orderDateTo + "'");
    if (seriesCode != null)
      where.add("SERIE='" + seriesCode + "'");
    StringBuilder stb = new StringBuilder();
    stb.append("SELECT ANYO,SERIE,NUMERO FROM VENPEDIDOS");
    Iterator<String> it = where.iterator();
    if (it.hasNext())
      stb.append(" WHERE " + it.next());
    while (it.hasNext())
      stb.append(" AND " + it.next());
    stb.append(" ORDER BY CLIENTE");
    if (customerCode != null)
      stb.append(" INDEX CLIENTE=" + customerCode);
    orderQuery = createQuery(stb.toString());
    orderQuery.run();
  }

  /**
   * Prepara la consulta de líneas de pedido; sólo se ejecuta aquí cuando la
   * totalización es por artículo.
   */
  private void loadLines(XDate orderDateFrom, XDate orderDateTo,
          String seriesCode, Integer customerCode, String familyCode,
          String articleCode) {
    StringBuilder sqb = new StringBuilder();
    sqb.append("SELECT ");
    sqb.append("ANYO,SERIE,NUMERO,LINEA,");
    sqb.append("P.CLIENTE,C.NOMBREF,ARTICULO,A.NOMBRE,ARTSERIE,");
    sqb.append("UNIDADES,PRECIO,DESCUENTO,UNISERVIDO,UNIANULADO,");
    sqb.append("P.DTOCOM,P.DTOESP,P.DTOPPAG,P.CAMBIO ");
    sqb.append("FROM VENPEDLIN,VENPEDIDOS P,CONTACTOS C,ARTICULOS A ");
    sqb.append("WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO ");
    sqb.append("AND 'C'=C.TIPO AND P.CLIENTE=C.CODIGO ");
    sqb.append("AND ARTICULO=A.CODIGO");
    if (orderDateFrom != null)
      sqb.append(" AND P.FPEDIDO>='" + orderDateFrom + "'");
    if (orderDateTo != null)
      sqb.append(" AND P.FPEDIDO<='" + orderDateTo + "'");
    if (customerCode != null)
      sqb.append(" AND P.CLIENTE=" + customerCode);
    if (familyCode != null)
      sqb.append(" AND A.FAMILIA='" + familyCode + "'");
    if (byArticle) {
      if (seriesCode != null)
        sqb.append(" AND SERIE='" + seriesCode + "'");
      sqb.append(" ORDER BY ARTICULO,ARTSERIE");
      if (articleCode != null)
        sqb.append(" INDEX ARTICULO='" + articleCode + "'");
    } else {
      if (articleCode != null)
        sqb.append(" AND ARTICULO='" + articleCode + "'");
      sqb.append(" ORDER BY ANYO,SERIE,NUMERO");
      sqb.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
    lineQuery = createQuery(sqb.toString());
    if (byArticle)
      lineQuery.run();
  }

  /**
   * Genera la consulta de entregas.
   * Se empleará en la función {@link #deliveredUnits()}.
   */
  private void loadDeliveries(XDate dateFrom, XDate dateTo) {
    StringBuilder stb = new StringBuilder();
    stb.append("SELECT UNIDADES FROM VENALBLIN WHERE ");
    if (dateFrom != null)
      stb.append("FECHA>='" + dateFrom + "' ");
    if (dateTo != null) {
      if (dateFrom != null)
        stb.append("AND ");
      stb.append("FECHA<='" + dateTo + "' ");
    }
    stb.append("ORDER BY PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA ");
    stb.append("INDEX PEDANYO=?,PEDSERIE=?,PEDNUMERO=?,PEDLINEA=?");
    deliveryQuery = createQuery(stb.toString());
  }

  /**
   * Retorna la cantidad total entregada de la fila actual en {@link #lineQuery}.
   */
  private BigDecimal deliveredUnits() {
    BigDecimal amount;
    if (deliveryQuery == null)
      amount = lineQuery.getBigDecimal("UNISERVIDO");
    else {
      int parIndex = 1;
      deliveryQuery.set(parIndex++, lineQuery.get("ANYO"));
      deliveryQuery.set(parIndex++, lineQuery.get("SERIE"));
      deliveryQuery.set(parIndex++, lineQuery.get("NUMERO"));
      deliveryQuery.set(parIndex++, lineQuery.get("LINEA"));
      deliveryQuery.run();
      amount = Amounts.ZERO;
      for (; deliveryQuery.hasNext(); deliveryQuery.next())
        amount = amount.add(deliveryQuery.getBigDecimal("UNIDADES"));
    }
    return amount;
  }

  /**
   * Retorna la clave de grupo para el registro actual en {@link #lineQuery}.
   */
  private Object groupKey() {
    return byArticle ? lineKey() : lineQuery.get("P.CLIENTE");
  }

  /**
   * Retorna la cadena clave de la fila actual
   */
  private Object lineKey() {
    String articleCode = lineQuery.getString("ARTICULO");
    if (articleCode != null && withSeries) {
      String seriesCode = lineQuery.getString("ARTSERIE");
      return seriesCode == null ? articleCode : articleCode + '\t' + seriesCode;
    }
    return articleCode;
  }

  /**
   * Determina si la fila actual en {@link #lineQuery} corresponde a la clave
   * de grupo.
   */
  private boolean matchesGroup(Object group) {
    return sameValue(group, groupKey());
  }

  /**
   * Lee los registros de líneas de pedido correspondientes al grupo indicado
   * y acumula en {@link #row}.
   */
  private void fillGroup(Object group) {
    String nombre = lineQuery.getString(byArticle ? "A.NOMBRE" : "C.NOMBREF");
    if (byArticle && group == null)
      nombre = "Ventas no codificadas";
    BigDecimal pedido = row.getBigDecimal("PEDIDO");
    BigDecimal pedidoi = row.getBigDecimal("PEDIDOI");
    BigDecimal servido = row.getBigDecimal("SERVIDO");
    BigDecimal servidoi = row.getBigDecimal("SERVIDOI");
    BigDecimal anulado = row.getBigDecimal("ANULADO");
    BigDecimal anuladoi = row.getBigDecimal("ANULADOI");
    for (; lineQuery.hasNext() && matchesGroup(group); lineQuery.next()) {
      BigDecimal precio = lineQuery.getBigDecimal("PRECIO");
      BigDecimal descuento = lineQuery.getBigDecimal("DESCUENTO");
      BigDecimal unidades = lineQuery.getBigDecimal("UNIDADES");
      BigDecimal servidas = deliveredUnits();
      BigDecimal anuladas = lineQuery.getBigDecimal("UNIANULADO");
      BigDecimal importe = AmountMath.applyDiscount(unidades, precio, descuento);
      BigDecimal servimp = AmountMath.applyDiscount(servidas, precio,descuento);
      BigDecimal dtocom = lineQuery.getBigDecimal("P.DTOCOM");
      BigDecimal dtoesp = lineQuery.getBigDecimal("P.DTOESP");
      BigDecimal dtopp = lineQuery.getBigDecimal("P.DTOPPAG");
      BigDecimal cambio = lineQuery.getBigDecimal("P.CAMBIO");
      importe = AmountMath.applyThreeDiscounts(importe, dtocom, dtoesp, dtopp);
      importe = AmountMath.roundedProduct(importe, cambio);
      servimp = AmountMath.applyThreeDiscounts(servimp, dtocom, dtoesp, dtopp);
      servimp = AmountMath.roundedProduct(servimp, cambio);
      BigDecimal anulimp;
      if (unidades.compareTo(servidas.add(anuladas)) == 0)
        // Si está cerrado completamente, se calcula la diferencia del importe.
        anulimp = importe.subtract(servimp);
      else {
        // Si no, se calcula el importe de las unidades anuladas
        anulimp = AmountMath.applyDiscount(anuladas, precio, descuento);
        anulimp = AmountMath.applyThreeDiscounts(anulimp, dtocom, dtoesp, dtopp);
        anulimp = AmountMath.roundedProduct(anulimp, cambio);
      }
      // Acumular totales
      if (byArticle) {
        pedido = pedido.add(unidades);
        servido = servido.add(servidas);
        anulado = anulado.add(anuladas);
      }
      pedidoi = pedidoi.add(importe);
      servidoi = servidoi.add(servimp);
      anuladoi = anuladoi.add(anulimp);
    }
    // Componer el resultado
    row.set(groupColumn, seriesOf(group) == null ? group
      : ((String)group).substring(0, ((String)group).indexOf('\t')));
    row.set("NOMBRE", nombre);
    row.set("ARTSERIE", seriesOf(group));
    if (byArticle) {
      row.set("PEDIDO", pedido);
      row.set("SERVIDO", servido);
      row.set("ANULADO", anulado);
      BigDecimal pendiente = pedido.subtract(servido.add(anulado));
      row.set("PENDIENTE", pendiente.signum() < 0 ? Amounts.ZERO : pendiente);
    }
    row.set("PEDIDOI", pedidoi);
    row.set("SERVIDOI", servidoi);
    row.set("ANULADOI", anuladoi);
    BigDecimal pendientei = pedidoi.subtract(servidoi.add(anuladoi));
    row.set("PENDIENTEI", pendientei.signum() < 0 ? Amounts.ZERO : pendientei);
  }

  private String seriesOf(Object group) {
    if (!(group instanceof String))
      return null;
    int p = ((String)group).indexOf('\t');
    return p == -1 ? null : ((String)group).substring(p+1);
  }

  /**
   * Retorna la siguiente fila del informe, o null
   * @return siguiente fila, o null si se agotaron
   */
  @Override
  public SQLRow nextRow() {
    Object group = null;
    boolean more = false;
    // Inicializar acumuladores
    for (String column : new String[] { "PEDIDO", "SERVIDO", "ANULADO", "PENDIENTE" }) {
      row.set(column, byArticle ? Amounts.ZERO : null);
      row.set(column + "I", Amounts.ZERO);
    }
    // Totalizar líneas de pedido
    for (;;) {
      if (lineQuery.hasNext()) {
        if (!more) {
          group = groupKey();
          more = true;
        }
        if (matchesGroup(group)) {
          fillGroup(group);
          continue;
        }
      }
      if (orderQuery != null && orderQuery.hasNext()) {
        // Sólo cuando la totalización es por cliente: se posiciona la
        // consulta de líneas en el siguiente pedido.
        int parIndex = 1;
        lineQuery.set(parIndex++, orderQuery.get("ANYO"));
        lineQuery.set(parIndex++, orderQuery.get("SERIE"));
        lineQuery.set(parIndex++, orderQuery.get("NUMERO"));
        lineQuery.run();
        orderQuery.next();
        if (more && lineQuery.hasNext() && !matchesGroup(group))
          break;
      } else
        break;
    }
    return more ? row : null;
  }

  /**
   * Cierra los recursos del generador del informe
   */
  @Override
  public void close() {
    closeQuietly(orderQuery); orderQuery = null;
    closeQuietly(lineQuery); lineQuery = null;
    closeQuietly(deliveryQuery); deliveryQuery = null;
  }

}
