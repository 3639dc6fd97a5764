package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;

/** Actualización de los PVP pendientes de los artículos. Genera una línea en
  * ARTICETIQ para cada artículo cuyo PVP ha cambiado y lo marca como
  * actualizado en ARTICULOS (ETIQPVP). */
public class LabelPriceRefresher extends Procedure {
private SQLQuery articles;
private PreparedStatement labelUpdate;
private PriceCalculator calculator;
private AbstractLineEditor labelModel;
private Integer warehouse;
private final SQLRow labelRow;
private static final SQLRowType rowType;

static {
 rowType= new SQLRowType();
 rowType.add("ARTICULO",Types.CHAR);
}
/** Crea un actualizador de los PVP pendientes de los artículos.
  * @see #saveLabelLine
  * @see #saveLabelPrice
  * @see #computePrice */
public LabelPriceRefresher()
 {labelRow= createRow(rowType);}
/** Actualiza los PVP pendientes de los artículos.
  * <pre> &nbsp;
  * nombre	tipo		descripción
  * almacén	Number		almacén de las etiquetas </pre> */
@Override
public void execute(XArray param) throws SQLException {
 assert param.size()==1;
 warehouse= (Integer)param.get(0);
 // Both tables are locked before the articles are read, so the list and the ETIQPVP marks read
 // below are taken under the lock.
 lockTables();
 loadArticles();
}
/** Pone un bloqueo exclusivo en las tablas afectadas. */
private void lockTables() throws SQLException {
 try (Statement statement= createStatement()) {
  statement.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
  statement.executeUpdate("LOCK TABLE ARTICETIQ IN EXCLUSIVE MODE");
 }
}
/** Busca los artículos pendientes. */
private void loadArticles() {
 // Only visible articles with FETIQN above zero are scanned, in code order.
 articles= createQuery("SELECT CODIGO,PVENTAIVA,FETIQN,ETIQPVP "+
  "FROM ARTICULOS WHERE FETIQN>0 AND NOT OCULTO ORDER BY CODIGO");
 articles.run();
}
/** Calcula el PVP de la consulta. */
private BigDecimal computePrice() throws SQLException {
 if (calculator==null) {
  calculator= new PriceCalculator();
  calculator.attach(this);
 }
 return calculator.calculate(articles.getString("CODIGO"),articles.getBigDecimal("PVENTAIVA"));
}
/** Marca un artículo como actualizado. */
private void saveLabelPrice(BigDecimal pvp) throws SQLException {
 if (labelUpdate==null)
  labelUpdate=prepare("UPDATE ARTICULOS SET ETIQPVP=? WHERE CODIGO=?");
 labelUpdate.setObject(1,pvp);
 labelUpdate.setObject(2,articles.get("CODIGO"));
 if (labelUpdate.executeUpdate()==0) throw new SQLException();
}
/** Añade una línea a la cola de impresión de etiquetas. */
private void saveLabelLine() throws SQLException {
 if (labelModel==null) {
  labelModel= new AbstractLineEditor();
  labelModel.attach(this);
 }
 labelModel.setTable("ARTICETIQ","CODIGO",true);
 SQLRow lineaRow= labelModel.getRow();
 lineaRow.set("ALMACEN",warehouse);
 lineaRow.set("ARTICULO",articles,"CODIGO");
 // The number of labels to print is taken from FETIQN.
 lineaRow.set("NUMERO",articles,"FETIQN");
 labelModel.insert();
}
/** Actualiza el PVP de algunos artículos. */
@Override
public SQLRow nextRow() throws SQLException {
 // Articles are processed in slices of about one second; each returned row carries the last
 // processed code, and null means all are done.
 long tiniciaste= System.currentTimeMillis();
 while (articles.hasNext()) {
  String articulo= articles.getString("CODIGO");
  BigDecimal pvp= articles.getBigDecimal("ETIQPVP");
  BigDecimal pvp1= computePrice();
  // A label line is queued only when the computed price differs from ETIQPVP; storing the new
  // price makes a rerun skip the article.
  if (!sameValue(pvp1,pvp)) {
   saveLabelLine();
   saveLabelPrice(pvp1);
  }
  // The cursor advances before the time check, so the next call resumes with the following
  // article.
  articles.next();
  if (System.currentTimeMillis()-tiniciaste>1000L) {
   labelRow.set(1,articulo);
   return labelRow;
  }
 }
 return null;
}
/** Libera la consulta y las sentencias preparadas. */
@Override
public void close() {
 closeQuietly(articles); articles= null;
 closeQuietly(labelUpdate); labelUpdate= null;
 closeQuietly(labelModel);
 closeQuietly(calculator);
}
}
