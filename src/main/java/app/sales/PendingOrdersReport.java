/*
 * Lists order lines whose units are still to be received or served, for either purchase or sales
 * orders. The constructor picks the order, line, party and type tables from the operation, creates
 * the two classification filters and then the options panel, which reads those fields.
 * createPrintable and createStreamWriter hand each run to the page or row writer. buildQuery
 * assembles the SQL text together with its placeholder values.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class PendingOrdersReport extends ReportJob {

  ManagementParams context; 
  
  /**
   * Classification filters shown as tabs in the panel. A null selection from either one means no
   * type condition is added.
   */
  TypeFilter  articleTypes, partyTypes;

  private String  orderTable, lineTable, partyPrefix;

  /**
   * Party settings read by the panel and the row writer: params key, table, singular label and
   * plural label.
   */
  String partyColumn, partyTable, partyLabel, partyLabelPlural;

  public PendingOrdersReport(AppContext2 app, ManagementParams context,
      String operation) {
    super(app, "Listado de artículos pendientes de " + operation);
    this.context = context;

    // "recibir" selects the purchase tables and suppliers, and "servir" the sales tables and
    // customers. Any other operation fails with AssertionError before any filter or panel is
    // created.
    if (operation.equals("recibir")) {
      partyPrefix     = "PRO";
      orderTable      = "COMPEDIDOS";
      lineTable       = "COMPEDLIN";
      partyColumn     = "PROVEEDOR";
      partyTable      = "PROVEEDORES";
      partyLabel      = "Proveedor";
      partyLabelPlural = "Proveedores";
    } else if (operation.equals("servir")) {
      partyPrefix     = "CLI";
      orderTable      = "VENPEDIDOS";
      lineTable       = "VENPEDLIN"; 
      partyColumn     = "CLIENTE";
      partyTable      = "CLIENTES";
      partyLabel      = "Cliente";
      partyLabelPlural = "Clientes";
    } else {
      throw new AssertionError();
    }
    articleTypes = new TypeFilter(app);
    articleTypes.setTypeCount(10);
    articleTypes.setTable("TIPOSART");
    partyTypes = new TypeFilter(app);
    partyTypes.setTypeCount(10);
    partyTypes.setTable("TIPOS" + partyPrefix);
    
    // The panel is created last because it reads partyColumn, the labels and both filters during
    // construction.
    new PendingOrdersPanel(this);
  }

  @Override public ReportSection2 createPrintable(Rectangle printArea, 
      Connection connection, DataRow params) {
    return new PendingOrdersPages(this, printArea, connection, params);
  }

  @Override public RowReader createStreamWriter(lib.io.OutputChannel streamWriter, 
      Connection connection, DataRow params) 
      throws IOException {
    return new PendingOrdersRows(this, streamWriter, connection, params);
  }

  SQLQuery buildQuery(Connection connection, DataRow params) {
    XArray articleFilter = articleTypes.getSelection();
    XArray customerFilter = this.partyTypes.getSelection();
    // Holds the values for the WHERE and INDEX placeholders, in the order their question marks
    // appear in the text.
    List<String> values = new ArrayList<String>();

    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ARTICULO,A.NOMBRE,NUMERO,FSERVICIO,");
    sb.append("X.CODIGO,X.NOMBREF,P.FPEDIDO,P.FSERVICIO,P.CAMBIO,"); 
    sb.append("UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO ");
    sb.append("FROM " + lineTable + "," + orderTable + " P,"); 
    sb.append("ARTICULOS A," + partyTable + " S,CONTACTOS X");
    // Each type filter adds a table function with two placeholders in FROM and a matching AND TA
    // or AND TS further on. Both parts use the same null test, so they appear or are skipped
    // together.
    if (articleFilter != null) {
      sb.append(",TIPOS_COMPROBAR (");
      sb.append("'ARTTIPOS','ARTICULO',ARTICULO,?,?) TA");
    }
    if (customerFilter != null) {
      sb.append(",TIPOS_COMPROBAR ('" + partyPrefix + "TIPOS','"); 
      sb.append(partyColumn + "',P." + partyColumn + ",?,?) TS");
    }
    sb.append(" WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO"); 
    sb.append(" AND ARTICULO=A.CODIGO");
    sb.append(" AND P." + partyColumn + "=S.CODIGO");
    // The party name comes from CONTACTOS, matched on the party's TIPO and CODIGO.
    sb.append(" AND S.TIPO=X.TIPO AND S.CODIGO=X.CODIGO");
    if (!params.isNull("FAMILIA")) {
      sb.append(" AND A.FAMILIA=?");
      values.add(params.getString("FAMILIA"));
    }
    if (!params.isNull(partyColumn)) {
      sb.append(" AND P." + partyColumn + "=?");
      values.add(params.getString(partyColumn));
    }
    // Order dates are bound in string form. Service dates go through SqlConditions with the same
    // values list, so any placeholder it adds keeps its position.
    if (!params.isNull("FECHAINI")) {
      sb.append(" AND P.FPEDIDO>=?");
      values.add(params.getString("FECHAINI"));
    }
    if (!params.isNull("FECHAFIN")) {
      sb.append(" AND P.FPEDIDO<=?");
      values.add(params.getString("FECHAFIN"));
    }
    SqlConditions.appendDateCondition(sb, ">=", params.getDate("FSERINI"), values);
    SqlConditions.appendDateCondition(sb, "<=", params.getDate("FSERFIN"), values);
    if (articleFilter != null) {
      sb.append(" AND TA");
    }
    if (customerFilter != null) {
      sb.append(" AND TS");
    }
    sb.append(" ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA");
    // The article range bounds follow the INDEX clause; without a start article a fixed lower
    // bound with no placeholder is used.
    sb.append(" INDEX SERVIDO=FALSE");
    if (params.isNull("ARTINI")) {
      sb.append(",ARTICULO>''");
    } else {
      sb.append(",ARTICULO>?");
      values.add(params.getString("ARTINI"));
    }
    if (!params.isNull("ARTFIN")) {
      sb.append(",ARTICULO<?");
      values.add(params.getString("ARTFIN"));
    }

    SQLQuery q = new SQLQuery(connection, sb.toString());
    // Filter placeholders are set first because they come earlier in the text. Example with both
    // filters and a family: 1 and 2 take the article mode and selection, 3 and 4 the party mode
    // and selection, and 5 the family code.
    int k = 1;
    if (articleFilter != null) {
      q.set(k++, articleTypes.getMode());
      q.set(k++, articleFilter);
    }
    if (customerFilter != null) {
      q.set(k++, this.partyTypes.getMode());
      q.set(k++, customerFilter);
    }
    for (String value : values) {
      q.set(k++, value);
    }
    q.run();
    return q;
  }

  // The line's own service date, or the order's when the line has none.
  XDate getServiceDate(SQLQuery rows) { 
    XDate date = rows.getDate("FSERVICIO");
    return date != null ? date : rows.getDate("P.FSERVICIO");
  }

}
