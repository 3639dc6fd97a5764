/*
 * Recalculates the five sale prices of every article in one family from the family's margins and
 * writes them back to ARTICULOS. recalcFamily reads the family's margin row once, then walks the
 * family's articles, filling one reused row with the margins, the new prices and the VAT-inclusive
 * price before updating each article by code. The three prepared statements are built on first
 * use, kept across calls and released by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** Recálculo de los PVP de los artículos de una familia. */
public class FamilyPriceRecalc extends Procedure {
private PreparedStatement familyQuery,articleQuery,articleUpdate;
/**
 * Column order is fixed: MARGENV, PVENTAIVA, MARGEN1/PVENTA1 through MARGEN5/PVENTA5, then CODIGO
 * last, 13 columns in all; saveArticle relies on CODIGO being last.
 */
private static final SQLRowType rowType;

static {
 rowType= new SQLRowType();
 rowType.add("MARGENV",Types.BIT);
 rowType.add("PVENTAIVA",Types.DECIMAL);
 for (int i=1; i<=5; i++) {
  rowType.add("MARGEN"+i,Types.DECIMAL);
  rowType.add("PVENTA"+i,Types.DECIMAL);
 }
 rowType.add("CODIGO",Types.CHAR);
}
/** Recálculo de los PVP de los artículos de una familia.
  * <pre> &nbsp;
  * nombre	tipo		descripción
  * familia	String		código de la familia deseada </pre>
  * @see #recalcFamily */
@Override
public void execute(XArray param) throws SQLException {
 assert param.size()==1;
 recalcFamily((String)param.get(0));
}
/** Recalcula los PVP de una familia. */
private void recalcFamily(String familia) throws SQLException {
 ResultSet familyRset= queryFamilyMargins(familia);
 ResultSet articuloRset= queryArticles(familia);
 // One row serves every article, since each iteration overwrites all its columns.
 SQLRow filaRow= new SQLRow(rowType);
 while (articuloRset.next()) {
  computePrices(filaRow,articuloRset,familyRset);
  saveArticle(filaRow);
 }
}
/** Obtiene los márgenes de la familia. */
private ResultSet queryFamilyMargins(String familia) throws SQLException {
 if (familyQuery==null) {
  String query= "SELECT MARGENV,MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5"+
   " FROM FAMILIAS WHERE CODIGO=?";
  familyQuery= prepare(query);
 }
 familyQuery.setObject(1,familia);
 ResultSet rset= familyQuery.executeQuery();
 // Leaves the cursor on the family row so computePrices can read the margins for every article.
 rset.next();
 return rset;
}
/** Obtiene los costes y los PVP de los artículos de una familia. */
private ResultSet queryArticles(String familia) throws SQLException {
 if (articleQuery==null) {
  String query= "SELECT CODIGO,COSTEFIJO,COSTEBRUTO,ESCALAV,IVA.PORCENT,"+
   "PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA"+
   " FROM ARTICULOS,IVATIPOS IVA WHERE TIPOIVA=IVA.CODIGO"+
   " ORDER BY FAMILIA,CODIGO"+
   " INDEX FAMILIA=?";
  articleQuery= prepare(query);
 }
 articleQuery.setObject(1,familia);
 return articleQuery.executeQuery();
}
/** Calcula los precios del artículo. Si cambia el PVP1, se recalcula
  * PVENTAIVA. */
private void computePrices(SQLRow filaRow, ResultSet articuloRset,
 ResultSet familiaRset) throws SQLException {
 BigDecimal coste= articuloRset.getBigDecimal("COSTEFIJO").add(
  articuloRset.getBigDecimal("COSTEBRUTO"));
 int escala= articuloRset.getInt("ESCALAV");
 boolean margenv= familiaRset.getBoolean("MARGENV");
 filaRow.set("CODIGO",articuloRset);
 filaRow.set("MARGENV",margenv);
 for (int i=1; i<=5; i++) {
  BigDecimal margen= familiaRset.getBigDecimal("MARGEN"+i);
  filaRow.set("MARGEN"+i,margen);
  BigDecimal pvp= articuloRset.getBigDecimal("PVENTA"+i);
  BigDecimal pvp1= AmountMath.computePriceWithMarginDefault(
   margenv,escala,coste,margen,pvp);
  filaRow.set("PVENTA"+i,pvp1);
 }
 BigDecimal pvp1= filaRow.getBigDecimal("PVENTA1");
 BigDecimal pvpiva= articuloRset.getBigDecimal("PVENTAIVA");
 // PVENTAIVA is recomputed only when price 1 changed; otherwise the stored value is kept, and a
 // null new price gives zero.
 if (!sameValue(pvp1,articuloRset.getBigDecimal("PVENTA1"))) {
  BigDecimal porcentIva= articuloRset.getBigDecimal("IVA.PORCENT");
  pvpiva= (pvp1==null) ? Amounts.ZERO : AmountMath.applyVatRate(pvp1,porcentIva,
   2);
 }
 filaRow.set("PVENTAIVA",pvpiva);
}
/** Actualiza un artículo. */
private void saveArticle(SQLRow filaRow) throws SQLException {
 assert rowType==filaRow.getType();
 int n= rowType.getColumnCount();
 assert n==rowType.getId("CODIGO");
 if (articleUpdate==null) {
  StringBuilder sql= new StringBuilder();
  sql.append("UPDATE ARTICULOS SET ");
  // Binds columns 1 to n-1 as SET targets, leaving CODIGO for the WHERE clause.
  for (int i=1; i<n; i++)
   sql.append(rowType.getName(i)+"=?,");
  // Drops the trailing comma after the last SET column.
  sql.setLength(sql.length()-1);
  sql.append(" WHERE CODIGO=?");
  articleUpdate= prepare(sql.toString());
 }
 // With 13 columns, parameters 1 to 12 fill SET and parameter 13 is the code.
 for (int i=1; i<=n; i++)
  articleUpdate.setObject(i,filaRow.get(i));
 // Zero rows updated means the article code was not found, so the error names it.
 if (articleUpdate.executeUpdate()==0)
  throw new SQLException("No se ha podido actualizar el art\u00edculo "+
   filaRow.get("CODIGO")+".");
}
/** Libera las sentencias preparadas. */
@Override
public void close() {
 // Nulling each statement makes the next call prepare it again.
 closeQuietly(familyQuery); familyQuery= null;
 closeQuietly(articleQuery); articleQuery= null;
 closeQuietly(articleUpdate); articleUpdate= null;
}
}
