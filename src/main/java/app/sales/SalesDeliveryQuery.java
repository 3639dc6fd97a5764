/*
 * Reads extra filter arguments and builds three article-ordered SQL queries for sales movements:
 * delivery-note lines, ticket lines and job materials. Each query method returns null when its
 * source is excluded. Otherwise it combines filters for invoice state and date, series or
 * departments, IVA series and customer types. Every query ends in an index on the article with a
 * placeholder that setArticle later fills, at position 1, or at 3 when the customer-type filter
 * takes positions 1 and 2. Amounts are either passed through or replaced by a converted value.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Consulta de albaranes de venta.
 */
public class SalesDeliveryQuery extends QueryBase {

  /**
   * Each flag pairs with the code list of the same name: true keeps rows matching any listed code,
   * false keeps rows matching none of them.
   */
  private boolean seriesIncluded;
  private boolean departmentIncluded;
  private boolean ivaSeriesIncluded;
  private boolean typeValue;
  /**
   * A null list means no filter on that criterion; only non-null lists add a clause to the
   * queries.
   */
  private XArray seriesCodes;
  private XArray departmentCodes;
  private XArray ivaSeriesCodes;
  private XArray typeCodes;
  private boolean convertAmounts;

  /**
   * Obtiene los argumentos adicionales.
   */
  @Override
  protected void readArguments(Iterator it) {
    // The arguments come in a fixed order, each flag before its list, with the conversion flag
    // last; an element of the wrong type fails the cast here.
    seriesIncluded = (Boolean)it.next(); // series SÍ/NO
    seriesCodes = (XArray)it.next();
    departmentIncluded = (Boolean)it.next(); // Departamentos SÍ/NO
    departmentCodes = (XArray)it.next();
    ivaSeriesIncluded = (Boolean)it.next(); // Serie de IVA SÍ/NO
    ivaSeriesCodes = (XArray)it.next();
    typeValue = (Boolean)it.next(); // tipo de cliente, SÍ/NO
    typeCodes = (XArray)it.next();
    convertAmounts = (Boolean)it.next();
  }

  /**
   * Asigna el código de artículo a la consulta; su posición depende de si
   * hay criterio de tipos de cliente.
   */
  @Override
  protected void setArticle(SQLQuery query, String articleCode) {
    // When customer types are filtered, parameters 1 and 2 hold the type flag and codes, which
    // pushes the article placeholder to position 3.
    query.set(typeCodes == null ? 1 : 3, articleCode);
  }

  /**
   * Si está indicado, retorna el importe convertido; si no, el recibido.
   */
  @Override
  protected BigDecimal convertAmount(BigDecimal importe) {
    // When conversion is on, the received amount is not used; the result comes wholly from
    // convertedAmount().
    return convertAmounts ? convertedAmount() : importe;
  }

  /**
   * Retorna la consulta de líneas de albarán de venta, o null si no se
   * incluyen.
   */
  @Override
  protected SQLQuery deliveryLinesQuery() throws SQLException {
    if (!includeDeliveries)
      return null;
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,");
    builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
    builder.append("FROM VENALBLIN,VENALBARANES A");
    ArrayList<String> where = new ArrayList<String>();
    where.add("ANYO=A.ANYO AND SERIE=A.SERIE AND NUMERO=A.NUMERO");
    // The invoices table is joined only when invoiced notes are filtered by invoice date, the only
    // case that reads F.FECHA.
    if ("F".equals(invoiceFilter) && (invoiceDateFrom != null || invoiceDateTo != null)) {
      builder.append(",VENFACTURAS F");
      where.add("A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO");
    }
    // Joining the series table gives each note's series its IVA series for the IVA clause below.
    if (ivaSeriesCodes != null) {
      builder.append(",VENSERIES S");
      where.add("SERIE=S.CODIGO");
    }
    where.add("TIPOLIN<>'V'");
    // A null filter adds nothing, "P" keeps uninvoiced notes, "F" keeps invoiced ones within the
    // optional invoice dates, and any other value throws before a query is built.
    if (invoiceFilter != null)
      if (invoiceFilter.equals("P"))
        where.add("A.FACANYO=NULL");
      else if (invoiceFilter.equals("F")) {
        where.add("A.FACANYO<>NULL");
        if (invoiceDateFrom != null)
          where.add("F.FECHA>='" + invoiceDateFrom + "'");
        if (invoiceDateTo != null)
          where.add("F.FECHA<='" + invoiceDateTo + "'");
      } else
        throw new SQLException();
    if (seriesCodes != null) {
      // Cláusula de series (SÍ/NO)
      StringBuilder sqb = new StringBuilder();
      // For codes A and B, included gives (SERIE='A' OR SERIE='B') and excluded gives (SERIE<>'A'
      // AND SERIE<>'B').
      String equals = seriesIncluded ? "=" : "<>";
      String junct = seriesIncluded ? " OR " : " AND ";
      for (int ix = 0; ix < seriesCodes.size(); ix++) {
        if (ix > 0)
          sqb.append(junct);
        sqb.append("SERIE" + equals + "'" + seriesCodes.get(ix) + "'");
      }
      where.add("(" + sqb + ")");
    }
    // Uninvoiced notes are matched on their own series' IVA series; invoiced notes are matched on
    // the invoice series.
    if (ivaSeriesCodes != null) {
      // Cláusula de series de IVA (SÍ/NO)
      StringBuilder sqb1 = new StringBuilder();
      StringBuilder sqb2 = new StringBuilder();
      String equals = ivaSeriesIncluded ? "=" : "<>";
      String junct = ivaSeriesIncluded ? " OR " : " AND ";
      for (int ix = 0; ix < ivaSeriesCodes.size(); ix++) {
        if (ix > 0) {
          sqb1.append(junct);
          sqb2.append(junct);
        }
        sqb1.append("S.IVASERIE" + equals + "'" + ivaSeriesCodes.get(ix) + "'");
        sqb2.append("A.FACSERIE" + equals + "'" + ivaSeriesCodes.get(ix) + "'");
      }
      where.add("((A.FACSERIE=NULL AND (" + sqb1 + ")) OR " +
              "(A.FACSERIE<>NULL AND (" + sqb2 + ")))");
    }
    if (typeCodes != null) {
      // Cláusula de tipos de cliente
      builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
      if (typeCodes != null)
        where.add("TIPOS_COMPROBAR");
    }
    for (int ix = 0; ix < where.size(); ix++)
      builder.append(ix == 0 ? " WHERE " : " AND ").append(where.get(ix));
    // Without a warehouse the index covers only the article; with one, the warehouse is fixed in
    // the index and the article stays a placeholder.
    if (warehouse == null)
      builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
    else {
      builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
      builder.append(" INDEX ALMACEN=" + warehouse + ",ARTICULO=?");
    }
    // The date bounds extend the index ranges and are exclusive at both ends.
    if (dateFrom != null)
      builder.append(",FECHA>'" + dateFrom + "'");
    if (dateTo != null)
      builder.append(",FECHA<'" + dateTo + "'");
    SQLQuery query = createQuery(builder.toString());
    if (typeCodes != null) {
      query.set(1, typeValue);
      query.set(2, typeCodes);
    }
    return query;
  }

  /**
   * Retorna la consulta de líneas de tickets, o null si no se incluyen.
   */
  @Override
  protected SQLQuery ticketLinesQuery() {
    if (!includeTickets)
      return null;
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO FROM TICKETSLIN");
    if (typeCodes != null) {
      // Cláusula de tipos de cliente
      builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
      builder.append(" WHERE TIPOS_COMPROBAR");
    }
    if (warehouse == null)
      builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
    else {
      builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
      builder.append(" INDEX ALMACEN=" + warehouse + ",ARTICULO=?");
    }
    // Tickets have no invoice join, so with filter "F" the invoice dates narrow the report range:
    // the later start and the earlier end apply.
    XDate from = this.dateFrom;
    XDate to = this.dateTo;
    if ("F".equals(invoiceFilter)) {
      if (invoiceDateFrom != null && (from == null || invoiceDateFrom.compareTo(from) > 0))
        from = invoiceDateFrom;
      if (invoiceDateTo != null && (to == null || invoiceDateTo.compareTo(to) < 0))
        to = invoiceDateTo;
    }
    if (from != null)
      builder.append(",FECHA>'" + from + "'");
    if (to != null)
      builder.append(",FECHA<'" + to + "'");
    SQLQuery query = createQuery(builder.toString());
    if (typeCodes != null) {
      query.set(1, typeValue);
      query.set(2, typeCodes);
    }
    return query;
  }

  /**
   * Retorna la consulta de materiales de trabajos, o null si no se incluyen.
   */
  @Override
  protected SQLQuery jobMaterialsQuery() throws SQLException {
    if (!includeJobs)
      return null;
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,");
    builder.append("A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG ");
    builder.append("FROM TRABAMAT,TRABAJOS A");
    // Materials join their job header on year, department and number.
    ArrayList<String> where = new ArrayList<String>();
    where.add("ANYO=A.ANYO AND DEPARTAMENTO=A.DEPARTAMENTO AND NUMERO=A.NUMERO");
    if ("F".equals(invoiceFilter) && (invoiceDateFrom != null || invoiceDateTo != null)) {
      builder.append(",VENFACTURAS F");
      where.add("A.FACANYO=F.ANYO AND A.FACSERIE=F.SERIE AND A.FACNUMERO=F.NUMERO");
    }
    // Here the IVA series comes from the job's department, which the IVA clause reads through the
    // alias S.
    if (ivaSeriesCodes != null) {
      builder.append(",DEPARTAMENTOS S");
      where.add("DEPARTAMENTO=S.CODIGO");
    }
    where.add("A.SITUACION='2'");
    if (invoiceFilter != null)
      if (invoiceFilter.equals("P"))
        where.add("A.FACANYO=NULL");
      else if (invoiceFilter.equals("F")) {
        where.add("A.FACANYO<>NULL");
        if (invoiceDateFrom != null)
          where.add("F.FECHA>='" + invoiceDateFrom + "'");
        if (invoiceDateTo != null)
          where.add("F.FECHA<='" + invoiceDateTo + "'");
      } else
        throw new SQLException();
    // Same included/excluded pattern as the series clause, applied to the job's department.
    if (departmentCodes != null) {
      // Cláusula de departamentos (SÍ/NO)
      StringBuilder sqb = new StringBuilder();
      String equals = departmentIncluded ? "=" : "<>";
      String junct = departmentIncluded ? " OR " : " AND ";
      for (int ix = 0; ix < departmentCodes.size(); ix++) {
        if (ix > 0)
          sqb.append(junct);
        sqb.append("DEPARTAMENTO" + equals + "'" + departmentCodes.get(ix) + "'");
      }
      where.add("(" + sqb + ")");
    }
    if (ivaSeriesCodes != null) {
      // Cláusula de series de IVA (SÍ/NO)
      StringBuilder sqb1 = new StringBuilder();
      StringBuilder sqb2 = new StringBuilder();
      String equals = ivaSeriesIncluded ? "=" : "<>";
      String junct = ivaSeriesIncluded ? " OR " : " AND ";
      for (int ix = 0; ix < ivaSeriesCodes.size(); ix++) {
        if (ix > 0) {
          sqb1.append(junct);
          sqb2.append(junct);
        }
        sqb1.append("S.IVASERIE" + equals + "'" + ivaSeriesCodes.get(ix) + "'");
        sqb2.append("A.FACSERIE" + equals + "'" + ivaSeriesCodes.get(ix) + "'");
      }
      where.add("((A.FACSERIE=NULL AND (" + sqb1 + ")) OR " +
              "(A.FACSERIE<>NULL AND (" + sqb2 + ")))");
    }
    if (typeCodes != null) {
      // Cláusula de tipos de cliente
      builder.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
      if (typeCodes != null)
        where.add("TIPOS_COMPROBAR");
    }
    for (int ix = 0; ix < where.size(); ix++)
      builder.append(ix == 0 ? " WHERE " : " AND ").append(where.get(ix));
    if (warehouse == null)
      builder.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
    else {
      builder.append(" ORDER BY ALMACEN,ARTICULO,FECHA");
      builder.append(" INDEX ALMACEN=" + warehouse + ",ARTICULO=?");
    }
    if (dateFrom != null)
      builder.append(",FECHA>'" + dateFrom + "'");
    if (dateTo != null)
      builder.append(",FECHA<'" + dateTo + "'");
    SQLQuery query = createQuery(builder.toString());
    if (typeCodes != null) {
      query.set(1, typeValue);
      query.set(2, typeCodes);
    }
    return query;
  }

}
