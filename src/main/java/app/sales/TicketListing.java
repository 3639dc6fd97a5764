/*
 * Lists documents from TICKETS in a date range, optionally filtered by store, register, client,
 * seller and document type, and optionally followed by each document's lines. execute runs the
 * ticket query and, when lines are requested, prepares the line query. nextRow emits a header row
 * for the current ticket, reruns the line query for that ticket's code, and then returns its lines
 * one by one before moving on to the next ticket. Header and line rows share one column layout,
 * with the columns a kind does not use left null.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class TicketListing extends Procedure {

  private SQLQuery ticketQuery;
  private SQLQuery lineQuery;
  /**
   * Static fields and the static block run when the class loads, before any instance field
   * initializer, so rowType is complete here even though it is declared below.
   */
  private final SQLRow outRow = createRow(rowType);
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("FECHA", Types.DATE);
    rowType.add("ALMACEN", Types.INTEGER);
    rowType.add("CAJA", Types.INTEGER);
    rowType.add("TIPO", Types.CHAR);
    rowType.add("NUMERO", Types.INTEGER);
    rowType.add("CLIENTE", Types.INTEGER);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("VENDEDOR", Types.INTEGER);
    rowType.add("IMPORTE", Types.DECIMAL);
    rowType.add("TARJETA", Types.CHAR);
    rowType.add("ARTICULO", Types.CHAR);
    rowType.add("ARTSERIE", Types.CHAR);
    rowType.add("CAJAS", Types.INTEGER);
    rowType.add("UNIDADES", Types.DECIMAL);
    rowType.add("PRECIO", Types.DECIMAL);}

  @Override
  public void execute(XArray pars) {
    Iterator iter = pars.iterator();
    XDate dateFrom = XDate.get(iter.next());
    XDate dateUntil = XDate.get(iter.next());
    Integer store = (Integer) iter.next();
    Integer register = (Integer) iter.next();
    Integer client = (Integer) iter.next();
    Integer seller = (Integer) iter.next();
    boolean tickets = (Boolean) iter.next();
    boolean invoices = (Boolean) iter.next();
    boolean credits = (Boolean) iter.next();
    boolean parked = (Boolean) iter.next();
    boolean lines = (Boolean) iter.next();
    assert !iter.hasNext();
    close();
    runTicketQuery(dateFrom, dateUntil, store, register,
     client, seller, tickets, invoices, credits, parked);
    if (lines) runLineQuery();}

  private void runTicketQuery(XDate dateFrom, XDate dateUntil,
   Integer store, Integer register, Integer client, Integer seller,
   boolean t, boolean f, boolean n, boolean a) {
    StringBuilder q = new StringBuilder();
    q.append("SELECT CODIGO,FECHA,ALMACEN,CAJA,TIPO,NUMERO,");
    q.append("CLIENTE,C.NOMBREF,VENDEDOR,V.NOMBREF,");
    q.append("TOTAL,BANTARJETA ");
    q.append("FROM TICKETS,CONTACTOS C,CONTACTOS V ");
    q.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
    q.append("AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO");
    // The register filter applies only together with a store; a register given without a store is
    // ignored.
    if (store != null) {
      q.append(" AND ALMACEN=" + store);
      if (register != null)
        q.append(" AND CAJA=" + register);}
    if (client != null) q.append(" AND CLIENTE=" + client);
    if (seller != null) q.append(" AND VENDEDOR=" + seller);
    // Each unchecked type flag excludes its letter, so with only tickets checked the query keeps
    // TIPO='T' alone.
    if (!t) q.append(" AND TIPO<>'T'");
    if (!f) q.append(" AND TIPO<>'F'");
    if (!n) q.append(" AND TIPO<>'N'");
    if (!a) q.append(" AND TIPO<>'A'");
    q.append(" ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO");
    // The date bounds are written in quotes from each XDate's toString rather than bound as
    // parameters.
    q.append(" INDEX FECHA>'" + dateFrom + "',FECHA<'" + dateUntil + "'");
    ticketQuery = createQuery(q.toString());
    ticketQuery.run();}

  // prepared here, run for each ticket once its code is known
  private void runLineQuery() {
    String q = "SELECT ARTICULO,A.NOMBRE,NOMBRE,ARTSERIE,CAJAS,UNIDADES,PRECIOFIN FROM TICKETSLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY TICKET,LINEA INDEX TICKET=?";
    lineQuery = createQuery(q);}

  @Override
  public SQLRow nextRow() {
    // Clearing every column first keeps header values out of line rows and line values out of the
    // next header.
    outRow.setNulls();
    // Pending lines are served before the next ticket, so each header row is followed by its own
    // lines.
    if (lineQuery != null && lineQuery.hasNext()) {
      String artic = lineQuery.getString("ARTICULO");
      BigDecimal u = lineQuery.getBigDecimal("UNIDADES");
      BigDecimal p = lineQuery.getBigDecimal("PRECIOFIN");
      BigDecimal i = u.multiply(p);
      // Lines without an article take their own NOMBRE; otherwise the article's name is used.
      outRow.set("NOMBRE", lineQuery, artic == null? "NOMBRE": "A.NOMBRE");
      outRow.set("ARTICULO", artic);
      outRow.set("ARTSERIE", lineQuery);
      outRow.set("CAJAS", lineQuery);
      outRow.set("UNIDADES", u);
      outRow.set("PRECIO", p);
      // IMPORTE is units times final price rounded to cents half up, so 3 × 1.235 = 3.705 gives
      // 3.71.
      outRow.set("IMPORTE", i.setScale(2, RoundingMode.HALF_UP));
      lineQuery.next();
      return outRow;}
    if (ticketQuery != null && ticketQuery.hasNext()) {
      boolean tarjeta = ticketQuery.get("BANTARJETA") != null;
      String tipo = ticketQuery.getString("TIPO");
      // Type letters become words; any other letter shows as ?.
      if ("T".equals(tipo)) tipo = "Ticket";
      else if ("F".equals(tipo)) tipo = "Factura";
      else if ("N".equals(tipo)) tipo = "Nota";
      else if ("A".equals(tipo)) tipo = "Aparcado";
      else tipo = "?";
      outRow.set("FECHA", ticketQuery);
      outRow.set("ALMACEN", ticketQuery);
      outRow.set("CAJA", ticketQuery);
      outRow.set("TIPO", tipo);
      outRow.set("NUMERO", ticketQuery);
      outRow.set("CLIENTE", ticketQuery);
      outRow.set("NOMBRE", ticketQuery, "C.NOMBREF");
      outRow.set("VENDEDOR", ticketQuery);
      outRow.set("IMPORTE", ticketQuery, "TOTAL");
      outRow.set("TARJETA", tarjeta? "X": null);
      if (lineQuery != null) {
        // The line query has to be bound from CODIGO before ticketQuery.next moves off this
        // ticket.
        lineQuery.set(1, ticketQuery.get("CODIGO"));
        lineQuery.run();}
      ticketQuery.next();
      return outRow;}
    return null;}

  @Override
  public void close() {
    closeQuietly(ticketQuery);
    ticketQuery = null;
    closeQuietly(lineQuery);
    lineQuery = null;}}
