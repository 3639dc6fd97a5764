package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/** Actualización de la tarifa y el descuento de un pedido y de sus líneas. */
public class OrderLineRateUpdater extends Procedure {
private PreparedStatement clientRateQuery,totalsQuery,rateUpdate;
private PreparedStatement lineRateQuery;
private String table,keys;
private String modelKey;
private AbstractLineEditor model;
private boolean pending;
private final SQLRow rateRow;
private static final SQLRowType rowType;

static {
 rowType= new SQLRowType();
 rowType.add("UNIDADES",Types.DECIMAL);
 rowType.add("CAJAS",Types.INTEGER);
 rowType.add("PESO",Types.DECIMAL);
 rowType.add("VOLUMEN",Types.DECIMAL);
 rowType.add("TARIFA",Types.INTEGER);
 rowType.add("DESCUENTO",Types.INTEGER);
 rowType.add("TARIFACLI",Types.CHAR);
}
/** Crea un actualizador de la tarifa y el descuento de un pedido. */
public OrderLineRateUpdater()
 {rateRow=createRow(rowType);}
/** Actualiza la tarifa y el descuento de un pedido o calcula los totales.
 * <pre> &nbsp;
 * nombre	tipo		descripción
 * tabla	String		nombre de la tabla que se está editando
 * claves	String		claves de la tabla separadas por comas (la tabla debe
 *				 tener un índice para el mismo conjunto de columnas)
 * claveCliente	XArray		valor de las columnas de la clave
 * modelo	String		nombre del modelo
 * tarifa	Number		nueva tarifa opcional
 * descuento	Number		nuevo descuento opcional
 * tarifaCli	String		nueva tarifa de cliente opcional
 * claveLinea	Object		clave de la línea opcional </pre>
 * Si no se proporciona la tarifa, se calculan los totales. */
@Override
public void execute(XArray param) throws SQLException {
 assert param.size()==1;
 Iterator it= ((XArray)param.get(0)).iterator();
 String nuevaTabla= (String)it.next();
 String nuevasClaves= (String)it.next();
 XArray claveCliente=(XArray)it.next();
 // The fourth element names the model that edits the lines; it is instantiated below when the name
 // changes or the model was dropped.
 setSource(nuevaTabla,nuevasClaves,(String)it.next());
 // Any element after the model name selects the update path; with no more elements the totals are
 // loaded for nextRow instead.
 if (it.hasNext()) {
  Integer tarifa= (Integer)it.next();
  Integer descuento= (Integer)it.next();
  String tarifaCli= (String)it.next();
  // The line key is optional; when it is absent, null is passed to the model.
  Object claveLinea= it.hasNext() ? it.next() : null;
  assert !it.hasNext();
  applyLineRates(claveCliente,tarifa,descuento,tarifaCli,claveLinea);
 }
 else
  load(claveCliente);
}
/** Fija la tabla, las claves y el modelo. */
private void setSource(String nuevaTabla, String nuevasClaves,
 String nuevoModelo) throws SQLException {
 // The cached statements embed the table and key names in their SQL, so any change of table, keys
 // or model closes them all.
 if (!sameValue(table,nuevaTabla) || !sameValue(keys,nuevasClaves) ||
     !sameValue(modelKey,nuevoModelo)) {
  close();
  // close() releases the model, but the object is kept and reopened below unless the model name
  // changed.
  if (!sameValue(modelKey,nuevoModelo)) model= null;
  table= nuevaTabla;
  keys= nuevasClaves;
  modelKey= nuevoModelo;
 }
 if (model==null) {
  model= (AbstractLineEditor)lookup(modelKey);
  model.attach(this);
 }
 if (model instanceof LineEditor)
  ((LineEditor)model).open("VENPEDLIN");
 else
  model.defineTable();
}
/** Actualiza la tarifa y el descuento del pedido y recalcula los precios de
  * sus líneas. */
private void applyLineRates(XArray claveCliente, Integer tarifa,
 Integer descuento, String tarifaCli, Object claveLinea) throws SQLException {
 // A null rate also clears the discount and the client rate, so the three columns are written
 // together and sent together to CBARTICULO.
 if (tarifa==null) {
  descuento= null;
  tarifaCli= null;
 }
 // The order row is updated before its lines are repriced, and a missing order aborts before any
 // line changes.
 updateRates(claveCliente,tarifa,descuento,tarifaCli);
 model.setOptions(claveLinea);
 if (lineRateQuery==null) {
  StringBuilder sql= new StringBuilder();
  sql.append("SELECT LINEA,B.PRECIO,");
  sql.append("B.DESCUENTO,B.DTO1,B.DTO2,B.DTO3 ");
  sql.append("FROM "+model.getTableName()+","+table+" C,");
  sql.append("CBARTICULO (");
  sql.append("ARTICULO,'C',C.CLIENTE,C.CAMBIO,NULL,?,?,?) B ");
  sql.append("WHERE ");
  String nexo= " AND ";
  // Each key column of the line table is joined to the same column of C, and the trailing " AND "
  // is cut off afterwards.
  for (String nombre : splitList(keys))
   sql.append(nombre+"=C."+nombre+nexo);
  sql.setLength(sql.length()-nexo.length());
  sql.append(" ORDER BY "+keys+",ARTICULO");
  // Keys "ANYO,SERIE,NUMERO" become "ANYO=?,SERIE=?,NUMERO=?"; ARTICULO>'' leaves out lines with
  // an empty article.
  sql.append(" INDEX "+keys.replace(",","=?,")+"=?");
  sql.append(",ARTICULO>''");
  lineRateQuery= prepare(sql.toString());
 }
 int i= 1;
 // Bind order must follow the SQL text: the rate, discount and client rate inside CBARTICULO come
 // first, then the key values of the INDEX clause.
 lineRateQuery.setObject(i++,tarifa);
 lineRateQuery.setObject(i++,descuento);
 lineRateQuery.setObject(i++,tarifaCli);
 for (Object valor : claveCliente)
  lineRateQuery.setObject(i++,valor);
 ResultSet rset= lineRateQuery.executeQuery();
 while (rset.next()) {
  i= 0;
  // The line key is the order key followed by LINEA, e.g. (7,'A',15) and line 3 give (7,'A',15,3).
  Object[] claveLinea2= new Object[claveCliente.size()+1];
  for (Object valor : claveCliente)
   claveLinea2[i++]= valor;
  claveLinea2[i++]= rset.getObject("LINEA");
  model.find(claveLinea2);
  SQLRow lineaRow= model.getRow();
  lineaRow.set("PRECIO",rset,"B.PRECIO");
  lineaRow.set("DESCUENTO",rset,"B.DESCUENTO");
  // DTO1 to DTO3 are copied only when the line table has those columns.
  if (lineaRow.getType().contains("DTO1")) {
   lineaRow.set("DTO1",rset,"B.DTO1");
   lineaRow.set("DTO2",rset,"B.DTO2");
   lineaRow.set("DTO3",rset,"B.DTO3");
  }
  model.update();
 }
}
/** Actualiza la tarifa y el descuento del registro con la clave dada. */
private void updateRates(XArray claveCliente, Integer tarifa,
 Integer descuento, String tarifaCli) throws SQLException {
 if (rateUpdate==null) {
  StringBuilder sql= new StringBuilder();
  sql.append("UPDATE "+table+" SET ");
  sql.append("TARIFA=?,DESCUENTO=?,TARIFACLI=? WHERE ");
  sql.append(keys.replace(",","=? AND ")+"=?");
  rateUpdate= prepare(sql.toString());
 }
 int i= 1;
 rateUpdate.setObject(i++,tarifa);
 rateUpdate.setObject(i++,descuento);
 rateUpdate.setObject(i++,tarifaCli);
 for (Object valor : claveCliente)
  rateUpdate.setObject(i++,valor);
 // Zero updated rows means the order was not found, which is reported as an error.
 if (rateUpdate.executeUpdate()==0)
  throw new SQLException();
}
/** Carga las tarifas a devolver y calcula los totales. */
private void load(XArray claveCliente) throws SQLException {
 loadClientRates(claveCliente);
 computeTotals(claveCliente);
 // Only this path sets the flag, so nextRow returns a row after loading totals and never after
 // updating rates.
 pending= true;
}
/** Carga la tarifa y el descuento a devolver. */
private void loadClientRates(XArray claveCliente) throws SQLException {
 if (clientRateQuery==null) {
  StringBuilder sql= new StringBuilder();
  sql.append("SELECT TARIFA,DESCUENTO,TARIFACLI,");
  sql.append("C.TARIFA,C.DESCUENTO,C.TARIFACLI ");
  sql.append("FROM "+table+",CLIENTES C ");
  sql.append("WHERE ");
  for (String nombre : splitList(keys))
   sql.append(nombre+"=? AND ");
  // The last key condition ends in " AND ", which this client join completes.
  sql.append("CLIENTE=C.CODIGO");
  clientRateQuery= prepare(sql.toString());
 }
 for (int i=0; i<claveCliente.size(); i++)
  clientRateQuery.setObject(i+1,claveCliente.get(i));
 ResultSet rst= clientRateQuery.executeQuery();
 rst.next();
 Integer tarifa= (Integer)rst.getObject("TARIFA");
 Integer descuento= (Integer)rst.getObject("DESCUENTO");
 String tarifaCli= rst.getString("TARIFACLI");
 // When the order has no rate of its own, all three values come from the client, replacing the
 // order's discount and client rate as well.
 if (tarifa==null) {
  tarifa= (Integer)rst.getObject("C.TARIFA");
  descuento= (Integer)rst.getObject("C.DESCUENTO");
  tarifaCli= rst.getString("C.TARIFACLI");
 }
 rateRow.set("TARIFA",tarifa);
 rateRow.set("DESCUENTO",descuento);
 rateRow.set("TARIFACLI",tarifaCli);
}
/** Calcula los totales del pedido. */
private void computeTotals(XArray claveCliente) throws SQLException {
 String tabla= model.getTableName();
 // VENPEDLIN lines derive boxes from units per box; other line tables read their own CAJAS column.
 boolean linea= "VENPEDLIN".equals(tabla);
 if (totalsQuery==null) {
  StringBuilder sql= new StringBuilder();
  sql.append("SELECT UNIDADES,A.UNICAJA,A.PESO,A.VOLUMEN");
  if (!linea) sql.append(",CAJAS");
  sql.append(" FROM "+tabla+",ARTICULOS A ");
  sql.append("WHERE ARTICULO=A.CODIGO ");
  sql.append("ORDER BY "+keys+" INDEX ");
  sql.append(keys.replace(",","=?,")+"=?");
  totalsQuery= prepare(sql.toString());
 }
 for (int i=0; i<claveCliente.size(); i++)
  totalsQuery.setObject(i+1,claveCliente.get(i));
 ResultSet rset= totalsQuery.executeQuery();
 BigDecimal unidades= Amounts.ZERO;
 BigDecimal peso= Amounts.ZERO;
 BigDecimal volumen= Amounts.ZERO;
 int cajas= 0;
 while (rset.next()) {
  Integer cajas1= 0;
  BigDecimal unidades1= rset.getBigDecimal("UNIDADES");
  BigDecimal unicaja1= rset.getBigDecimal("A.UNICAJA");
  BigDecimal peso1= rset.getBigDecimal("A.PESO");
  BigDecimal volumen1= rset.getBigDecimal("A.VOLUMEN");
  unidades= unidades.add(unidades1);
  // Articles without weight or volume add units but no weight or volume.
  if (peso1!=null) peso= peso.add(unidades1.multiply(peso1));
  if (volumen1!=null) volumen= volumen.add(unidades1.multiply(volumen1));
  if (!linea)
   cajas1= (Integer)rset.getObject("CAJAS");
  else if (unicaja1!=null && unicaja1.signum()!=0) {
   // Boxes are units over the absolute units per box, rounded half up: 25 units at 12 per box give
   // 2, and 30 give 3.
   cajas1= unidades1.divide(unicaja1.abs(),0,RoundingMode.HALF_UP) .intValue();
  }
  if (cajas1!=null) cajas+= cajas1;
 }
 rateRow.set("UNIDADES",unidades);
 rateRow.set("CAJAS",cajas);
 // Weight keeps 3 decimals; volume is divided by Amounts.VOLUME_DIVISOR to 3 decimals.
 rateRow.set("PESO",peso.setScale(3,RoundingMode.HALF_UP));
 rateRow.set("VOLUMEN",volumen.divide(Amounts.VOLUME_DIVISOR,3,RoundingMode.HALF_UP));
}
/** Devuelve la tarifa y el descuento o null. */
@Override
public SQLRow nextRow() {
 // The row is returned once per load; later calls return null.
 boolean pending0= pending;
 pending= false;
 return pending0 ? rateRow : null;
}
/** Libera las sentencias preparadas y el modelo. */
@Override
public void close() {
 closeQuietly(clientRateQuery); clientRateQuery= null;
 closeQuietly(rateUpdate); rateUpdate= null;
 closeQuietly(totalsQuery); totalsQuery= null;
 closeQuietly(lineRateQuery); lineRateQuery= null;
 closeQuietly(model);
}
}
