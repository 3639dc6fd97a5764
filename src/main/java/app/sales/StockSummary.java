/*
 * Builds a stock valuation summary by supplier and article in two passes. The first execute call
 * reads seven filter arguments and creates the temporary #STOCK table. For each article with
 * purchase lines, it then walks that article's purchases from newest to oldest and assigns the
 * current stock, per serial when the article has a serial type, to suppliers at each purchase's
 * cost; it can also add units still pending on orders. A later execute call, given one flag, opens
 * a query over #STOCK joined to names, and nextRow turns that query into summary rows with an
 * average price. Statements are prepared lazily, reused across articles and released by close.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class StockSummary extends Procedure
{

  /**
   * The outer argument array holds one XArray: the seven first-pass arguments select
   * prepareRowType, while the single flag of a later pass selects summaryRowType, which is the
   * type nextRow fills.
   */
  @Override
  public SQLRowType getRowType(XArray args)
  {
    // devolver un tipo de registro diferente si se pasa más de un argumento
    return ((XArray)args.get(0)).size()>1 ? prepareRowType : summaryRowType;
  }

  @Override
  public void execute(XArray args) throws SQLException
  {
    assert args.size()==1;
    Iterator i=((XArray)args.get(0)).iterator();
    // Closing first releases whatever the previous pass left open; close does not drop #STOCK, so
    // the table filled on the first pass is still there for the second.
    close();
    if (isFirstPass()) readArgs(i);
    else   openStockQuery(i);
  }

  /**
   * Arguments must come in this exact order: supplier code (null means any supplier), lower and
   * upper article codes, family, pending-orders flag, then the two values bound into
   * TIPOS_COMPROBAR; a wrong type fails the cast, and a null pending-orders flag fails on
   * unboxing.
   */
  protected void readArgs(Iterator i) throws SQLException
  {
    // recoger argumentos
    Integer iniCodigo=(Integer)i.next();
    String desde=(String)i.next();
    String hasta=(String)i.next();
    String familia=(String)i.next();
    boolean comprobarPedidos=(Boolean)i.next();
    Boolean inrofs=(Boolean)i.next();
    XArray itrofs=(XArray)i.next();
    // comprobar que no han pasado más parámetros de la cuenta
    assert !i.hasNext();
    // calcular la tabla de stocks
    buildStock(iniCodigo,desde,hasta,familia,comprobarPedidos,inrofs,itrofs);
  }

  private static final SQLRowType summaryRowType;
  static {
    summaryRowType=new SQLRowType();
    summaryRowType.add("PROVEEDOR",4);
    summaryRowType.add("PRO_NOM",1);
    summaryRowType.add("ARTICULO",1);
    summaryRowType.add("ART_NOM",1);
    summaryRowType.add("SERIE",1);
    summaryRowType.add("CAJAS",4);
    summaryRowType.add("UNIDADES",3);
    summaryRowType.add("PRECIO",3);
    summaryRowType.add("IMPORTE",3);
    summaryRowType.add("PDTRECUNI",3);
  }
  private PreparedStatement purchaseQuery,purchaseLinesQuery,updateStockStmt,insertStockStmt,pendingOrdersStmt; // utilizados en buildStock
  private BoxCalculator stockLookup; // utilizado en buildStock
  private ArticleSerieWithStock serialLookup; // utilizado en buildStock
  private SQLQuery articleQuery,resultQuery;
  private boolean showSerial; // utilizado en openStockQuery y nextRow
  private final SQLRow outputRow; // utilizado en nextRow

  public StockSummary()
  {
    super();
    // One row object is built per instance and refilled by every nextRow call.
    outputRow=createRow(summaryRowType);
  }

  protected void buildStock(Integer iniCodigo, String desde, String hasta, String familia, boolean comprobarPedidos, Boolean inrofs, XArray itrofs) throws SQLException
  {
    // crear tabla de stocks vacía
    createStockTable();

    openArticleQuery(desde,hasta,familia,inrofs,itrofs);

    while (articleQuery.hasNext())
    {
      String artCodigo=articleQuery.getString("CODIGO");
      BigDecimal unidades=articleQuery.getBigDecimal("UNICAJA");
      // Gross plus fixed cost becomes the unit cost of any stock that no purchase line accounts
      // for.
      BigDecimal importe=articleQuery.getBigDecimal("COSTEBRUTO").add(articleQuery.getBigDecimal("COSTEFIJO"));

      showProgress("Artículo:  "+artCodigo);
      // comprobar pedidos pendientes
      if (comprobarPedidos) addPendingOrders(iniCodigo,artCodigo);
      // sólo artículos con líneas de albarán de compra
      if (hasPurchases(artCodigo))
      {
        // A null serial type means stock is counted for the whole article; otherwise each serial
        // with stock is allocated separately.
        if (articleQuery.get("SERTIP")==null)
        {
          SQLRow stock=lookupStock(artCodigo);
          BigDecimal uniStock=stock.getBigDecimal("STOCKUNI");
          // Zero or negative stock is skipped, and the stock box count is passed on so unmatched
          // boxes can be reported later.
          if (uniStock.signum()>0) allocatePurchases(iniCodigo,artCodigo,unidades,importe,null,uniStock,stock.getInt("STOCKCAJ"));
        }
        else // hay que adjudicar stocks por serie
        {
          registerSerial(artCodigo,unidades);
          SQLRow stock;
          while (null!=(stock=serialLookup.nextRow()))
            allocatePurchases(iniCodigo,artCodigo,unidades,importe,stock.getString("ARTSERIE"),stock.getBigDecimal("STOCKUNI"),stock.getInteger("STOCKCAJ").intValue());
        }
      }
      // The article cursor advances only here, so the loop reads the current row with get calls
      // and then moves on.
      articleQuery.next();
    }
  }

  private boolean hasPurchases(String artCodigo) throws SQLException
  {
    if (purchaseQuery==null)
    {
      // Only existence matters, so a fetch size of one is enough.
      purchaseQuery=prepare("SELECT ARTICULO FROM COMALBLIN ORDER BY ARTICULO INDEX ARTICULO=?");
      purchaseQuery.setFetchSize(1);
    }
    purchaseQuery.setObject(1,artCodigo);
    return purchaseQuery.executeQuery().next();
  }

  private void createStockTable() throws SQLException
  {
    try (Statement tmp=createStatement())
    {
      // SERIE is part of the primary key and is NOT NULL, so rows without a serial are stored with
      // an empty string.
      tmp.executeUpdate("CREATE TABLE #STOCK (PROVEEDOR INTEGER NOT NULL,"+
                                             "ARTICULO  CHAR(15) NOT NULL,"+
                                             "SERIE     CHAR(15) NOT NULL,"+
                                             "UNIDADES  DECIMAL(3) NOT NULL,"+
                                             "CAJAS     INTEGER NOT NULL,"+
                                             "IMPORTE   DECIMAL(6) NOT NULL,"+
                                             "PDTRECUNI DECIMAL(3) NOT NULL,"+
                                             "PRIMARY KEY (PROVEEDOR,ARTICULO,SERIE))");
    }
  }

  private void openArticleQuery(String desde, String hasta, String familia,Boolean inrofs, XArray itrofs)
  {
    // seleccionar los artículos que posiblemente tengan stock
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT CODIGO,SERTIP,UNICAJA,COSTEBRUTO,COSTEFIJO ");
    sql.append("FROM ARTICULOS");
    // When itrofs is given, the type check adds two parameters, which are bound after the query is
    // built.
    if (itrofs!=null) sql.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
    sql.append(" WHERE PSTOCKN<>NULL");
    if (itrofs!=null) sql.append(" AND TIPOS_COMPROBAR");
    if (familia!=null) sql.append(" ORDER BY FAMILIA,CODIGO"); // si se va a ejecutar por familias conviene que venga ordenado
    else sql.append(" ORDER BY CODIGO");
    if (desde!=null || hasta!=null || familia!=null)
    {
      // With familia "A" and desde "100", for example, the clause becomes INDEX
      // FAMILIA='A',CODIGO>'100'; family comes first whenever it is present.
      ArrayList<String> indices=new ArrayList<String>();
      // las comillas simples se duplican para que los valores no alteren la sentencia
      if (familia!=null) indices.add("FAMILIA='"+familia.replace("'","''")+"'");
      if (desde!=null) indices.add("CODIGO>'"+desde.replace("'","''")+"'");
      if (hasta!=null) indices.add("CODIGO<'"+hasta.replace("'","''")+"'");
      // The first condition follows INDEX and the rest are joined by commas. desde and hasta are
      // inclusive bounds.
      sql.append(" INDEX "+indices.get(0));
      for (int i=1; i<indices.size(); i++) sql.append(","+indices.get(i));
    }
    articleQuery=createQuery(sql.toString());
    if (itrofs!=null) { articleQuery.set(1,inrofs); articleQuery.set(2,itrofs); }
    articleQuery.run();
  }

  private void registerSerial(String artCodigo,BigDecimal unidades)
  {
    if (serialLookup==null) { serialLookup=new ArticleSerieWithStock(); serialLookup.attach(this); }
    serialLookup.load(artCodigo,unidades);
  }

  private void addPendingOrders(Integer iniCodigo, String artCodigo) throws SQLException
  {
    if (pendingOrdersStmt==null)
    {
      String sql="SELECT P.PROVEEDOR,UNIDADES,UNISERVIDO,UNIANULADO FROM COMPEDLIN,COMPEDIDOS P"+
                 " WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO"+
                 " ORDER BY SERVIDO,ARTICULO,ANYO,SERIE,NUMERO,LINEA"+
                 " INDEX SERVIDO=FALSE,ARTICULO=?";
      pendingOrdersStmt=prepare(sql);
    }
    pendingOrdersStmt.setObject(1,artCodigo);
    ResultSet rs=pendingOrdersStmt.executeQuery();
    while (rs.next())
    {
      Integer proCodigo=(Integer)rs.getObject("P.PROVEEDOR");
      BigDecimal uniPedidas=rs.getBigDecimal("UNIDADES");
      BigDecimal uniServidas=rs.getBigDecimal("UNISERVIDO");
      BigDecimal uniAnuladas=rs.getBigDecimal("UNIANULADO");
      // For example, 10 ordered, 6 served and 1 cancelled leave 3 pending; fully served or
      // over-served lines are skipped.
      BigDecimal uniPendientes=uniPedidas.subtract(uniServidas).subtract(uniAnuladas);
      if (uniPendientes.signum()<=0) continue;

      if (!matchesSupplier(iniCodigo,proCodigo)) continue;

      // Pending units go only to PDTRECUNI, with no serial and zero units, boxes and amount.
      upsertStock(proCodigo,artCodigo,null,Amounts.ZERO,Integer.valueOf(0),Amounts.ZERO,uniPendientes);
    }
  }
  
  /**
   * Assigns uniRecibidas units of stock to purchase lines, newest first, until the stock runs out.
   * With 10 units and lines of 6 then 7, the first line takes 6, and the second is cut to 4, which
   * leaves 0.
   */
  private void allocatePurchases(Integer iniCodigo, String artCodigo, BigDecimal unidades, BigDecimal importe, String serie, BigDecimal uniRecibidas, int uniCajasPed) throws SQLException
  {
    if (purchaseLinesQuery==null)
    {
      // recuperar las compras del artículo y serie, de la más reciente a la más antigua
      StringBuilder sql=new StringBuilder();
      sql.append("SELECT PROVEEDOR,UNIDADES,CAJAS,COSTEMC ");
      sql.append("FROM COMALBLIN ");
      sql.append("ORDER BY ARTICULO DESC,ARTSERIE DESC,FECHA DESC ");
      sql.append("INDEX ARTICULO=?,ARTSERIE=?");
      purchaseLinesQuery=prepare(sql.toString());
    }
    purchaseLinesQuery.setObject(1,artCodigo);
    purchaseLinesQuery.setObject(2,serie);
    ResultSet rs=purchaseLinesQuery.executeQuery();
    while (uniRecibidas.signum()>0 && rs.next())
    {
      BigDecimal uniRec=rs.getBigDecimal("UNIDADES");
      uniRecibidas=uniRecibidas.subtract(uniRec);
      if (uniRecibidas.signum()<0) { uniRec=uniRec.add(uniRecibidas); uniRecibidas=Amounts.ZERO; }
      Integer uniCajasRec=computeBoxes(uniRec,unidades,(Integer)rs.getObject("CAJAS"));
      // Boxes are subtracted for every line consumed, even lines later skipped by the supplier
      // filter.
      uniCajasPed-=uniCajasRec;

      Integer proCodigo=(Integer)rs.getObject("PROVEEDOR");
      BigDecimal importeUni=rs.getBigDecimal("COSTEMC");
      // The filter is applied after the units are consumed, so stock covered by another supplier's
      // purchase is not given to the requested supplier.
      if (!matchesSupplier(iniCodigo,proCodigo)) continue;

      upsertStock(proCodigo,artCodigo,serie,uniRec,uniCajasRec,importeUni,Amounts.ZERO);
    }
    // Stock left over after all purchase lines goes to supplier 0 at article cost, but only when
    // no supplier filter is set.
    if (iniCodigo==null && uniRecibidas.signum()>0)
    {
      upsertStock(Integer.valueOf(0),artCodigo,serie,uniRecibidas,Integer.valueOf(uniCajasPed),importe,Amounts.ZERO);
    }
  }

  protected boolean matchesSupplier(Integer iniCodigo, Integer proCodigo)
  {
    return iniCodigo==null || iniCodigo.equals(proCodigo);
  }
  
  /**
   * A null result from BoxCalculator becomes 0 boxes, so callers can add the value without a null
   * check.
   */
  public static Integer computeBoxes(BigDecimal quantity,BigDecimal unidades,Integer cajas)
  {
    Integer uniCajas=BoxCalculator.computeBoxes(quantity,unidades,cajas);
    return uniCajas==null ? Integer.valueOf(0) : uniCajas;
  }

  /**
   * Queries stock for the article with the other three criteria null and uses the first row; the
   * calculator is created once and reused.
   */
  private SQLRow lookupStock(String artCodigo) throws SQLException
  {
    if (stockLookup==null) { stockLookup=new BoxCalculator(); stockLookup.attach(this); }
    stockLookup.query(artCodigo, null, null, null);
    return stockLookup.nextRow();
  }

  private void upsertStock(Integer proCodigo, String artCodigo, String serie,
                           BigDecimal uniRec, Integer uniCajasRec, BigDecimal importeUni, BigDecimal uniPen) throws SQLException
  {
    // Rounded to six decimals to match IMPORTE DECIMAL(6); for example, 4 units at 2.5 give
    // 10.000000.
    BigDecimal importeRec=uniRec.multiply(importeUni).setScale(6,RoundingMode.HALF_UP);

    PreparedStatement stmt;
    if (updateStockStmt==null)
    {
      stmt=prepare("UPDATE #STOCK SET UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+?,PDTRECUNI=PDTRECUNI+? WHERE PROVEEDOR=? AND ARTICULO=? AND SERIE=?");
      updateStockStmt=stmt;
    }
    else stmt=updateStockStmt;
    // Tries to add to an existing row first; only when no row matches the key is a new row
    // inserted with the same values.
    if (!bindAndUpdate(stmt,proCodigo,artCodigo,serie,uniRec,uniCajasRec,importeRec,uniPen))
    {
      if (insertStockStmt==null)
      {
        // Insert columns follow the same order as the UPDATE placeholders, so bindAndUpdate can
        // bind either statement.
        stmt=prepareInsert("#STOCK",
                            "UNIDADES",
                            "CAJAS",
                            "IMPORTE",
                            "PDTRECUNI",
                            "PROVEEDOR",
                            "ARTICULO",
                            "SERIE");
        insertStockStmt=stmt;
      }
      else stmt=insertStockStmt;
      // An insert that affects no row is reported as an SQLException.
      if (!bindAndUpdate(stmt,proCodigo,artCodigo,serie,uniRec,uniCajasRec,importeRec,uniPen))
        throw new SQLException();
    }
  }

  private boolean bindAndUpdate(PreparedStatement stmt, Integer proCodigo, String artCodigo, String serie, BigDecimal uniRec, Integer uniCajasRec, BigDecimal importeRec, BigDecimal uniPen)
    throws SQLException
  {
    int i=1;
    stmt.setObject(i++,uniRec);
    stmt.setObject(i++,uniCajasRec);
    stmt.setObject(i++,importeRec);
    stmt.setObject(i++,uniPen);
    stmt.setObject(i++,proCodigo);
    stmt.setObject(i++,artCodigo);
    // A null serial is bound as an empty string because SERIE is a NOT NULL key column.
    stmt.setObject(i++,serie==null ? "" : serie);
    return stmt.executeUpdate()>0;
  }

  /**
   * Reads the single second-pass flag; when true, each serial keeps its own output row.
   */
  private void openStockQuery(Iterator i)
  {
    // obtener resultados de lo que se ha calculado
    // si se ha solicitado por series, no acumular los distintos registros por artículo
    showSerial=(Boolean)i.next();
    assert !i.hasNext();
    StringBuilder sql=new StringBuilder();
    sql.append("SELECT PROVEEDOR,P.NOMBREF,ARTICULO,A.NOMBRE,");
    sql.append("A.ESCALAC,SERIE,CAJAS,UNIDADES,IMPORTE,PDTRECUNI ");
    sql.append("FROM #STOCK,CONTACTOS P,ARTICULOS A ");
    sql.append("WHERE 'P'*=P.TIPO AND PROVEEDOR*=P.CODIGO ");
    // Rows are kept if they have either stock units or pending units; the ordering puts rows for
    // the same supplier and article next to each other, which the grouping in nextRow relies on.
    sql.append("AND ARTICULO=A.CODIGO AND (UNIDADES>0 OR PDTRECUNI>0)");
    sql.append("ORDER BY PROVEEDOR,ARTICULO,SERIE");
    resultQuery=createQuery(sql.toString());
    resultQuery.run();
  }

  /**
   * Returns null when the result is exhausted; otherwise it fills and returns the shared
   * outputRow, so a caller must read the row before the next call.
   */
  @Override
  public SQLRow nextRow()
  {
    if (!resultQuery.hasNext()) return null;

    Integer proCodigo=resultQuery.getInteger("PROVEEDOR");
    String proNombre=resultQuery.getString("P.NOMBREF");
    String artCodigo=resultQuery.getString("ARTICULO");
    String artSerie=resultQuery.getString("SERIE");
    int cajas=resultQuery.getInt("CAJAS");
    BigDecimal unidades=resultQuery.getBigDecimal("UNIDADES");
    BigDecimal importe=resultQuery.getBigDecimal("IMPORTE");
    int digsSerie=resultQuery.getInt("A.ESCALAC");

    // Supplier 0 holds stock that no purchase line covered.
    if (proCodigo.intValue()==0) proNombre="Sin proveedor";
    // The empty-string serial used for the key is shown as null.
    if (!showSerial || artSerie.length()==0) artSerie=null;
    outputRow.set("PROVEEDOR",proCodigo);
    outputRow.set("PRO_NOM",proNombre);
    outputRow.set("ARTICULO",artCodigo);
    outputRow.set("ART_NOM",resultQuery,"A.NOMBRE");
    outputRow.set("SERIE",artSerie);
    // PDTRECUNI is copied from the current row before the cursor advances, so merged rows do not
    // add their own values to it.
    outputRow.set("PDTRECUNI",resultQuery);
    // Advancing here lets the grouping loop below look at the following rows.
    resultQuery.next();

    // si se muestra toda la información junta, mientras no cambie el proveedor-artículo acumular importe y unidades, para obtener el precio medio
    if (!showSerial)
      while (resultQuery.hasNext() && proCodigo.equals(resultQuery.get("PROVEEDOR")) && artCodigo.equals(resultQuery.get("ARTICULO")))
      {
        // Boxes, units and amount of every following row with the same supplier and article are
        // added to the totals.
        cajas+=resultQuery.getInt("CAJAS");
        unidades=unidades.add(resultQuery.getBigDecimal("UNIDADES"));
        importe=importe.add(resultQuery.getBigDecimal("IMPORTE"));
        resultQuery.next();
      }
    BigDecimal precio;
    // A zero amount, as in a pending-only row, gives price zero and avoids dividing by zero units.
    if (importe.signum()==0) precio=Amounts.ZERO;
    else
    {
      assert unidades.signum()!=0;
      // The average price uses the article's ESCALAC as its scale; for example, 10.5 over 4 units
      // at scale 2 gives 2.63.
      precio=importe.divide(unidades,digsSerie,RoundingMode.HALF_UP);
    }
    outputRow.set("CAJAS",Integer.valueOf(cajas));
    outputRow.set("UNIDADES",unidades);
    outputRow.set("PRECIO",precio);
    outputRow.set("IMPORTE",importe);
    return outputRow;
  }

  /**
   * Statements and queries are closed and set to null so the next pass prepares them again; the
   * two lookup helpers are only closed, and their next use loads them again.
   */
  @Override
  public void close()
  {
    closeQuietly(articleQuery);
    articleQuery=null;
    closeQuietly(purchaseQuery);
    purchaseQuery=null;
    closeQuietly(purchaseLinesQuery);
    purchaseLinesQuery=null;
    closeQuietly(updateStockStmt);
    updateStockStmt=null;
    closeQuietly(insertStockStmt);
    insertStockStmt=null;
    closeQuietly(resultQuery);
    resultQuery=null;
    closeQuietly(pendingOrdersStmt);
    pendingOrdersStmt=null;
    closeQuietly(stockLookup);
    closeQuietly(serialLookup);
  }
}
