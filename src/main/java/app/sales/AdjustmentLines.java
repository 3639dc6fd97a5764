package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;

/** Líneas de ajuste de stock. */
public class AdjustmentLines extends AbstractLineEditor {
private AccountingPoster adjuster;

/** Da el ámbito a la tabla AJUSLIN. */
@Override
public void defineTable()
 {setTable("AJUSLIN","ALMACEN,FECHA,LINEA",true);}
/** Prepara el actualizador de stock y ejecuta la versión de la clase base.
  * @see #prepareAdjuster */
@Override
public void execute(XArray key) throws SQLException
 {prepareAdjuster(); super.execute(key);}
/** Da de alta una línea en AJUSLIN. */
@Override
public void insert() throws SQLException {
 // The stock change is applied only after the base insert has succeeded.
 super.insert();
 adjustStock(getRow(),true,true);
}
/** Modifica una línea: deshace el ajuste de stock de la línea original y hace
  * el de la nueva. */
@Override
public void update() throws SQLException {
 // An update first reverses the old line, then applies the new one, even if quantities did not
 // change.
 setDefault("CAJAS",0); // A cleared Cajas is stored as 0, as the table's default gives an insert.
 super.update();
 adjustStock(getBufferRow(),false,false);
 adjustStock(getRow(),true,true);
}
/** Da de baja una línea y deshace el ajuste de stock de la línea original. */
@Override
public void delete() throws SQLException {
 super.delete();
 adjustStock(getBufferRow(),false,false);
}
/** Crea, si hace falta, y prepara el actualizador de stock. */
public void prepareAdjuster() throws SQLException {
 if (adjuster==null) {
  adjuster= new AccountingPoster();
  adjuster.attach(this);
 }
 adjuster.loadHeader();
}
/** Genera o deshace el ajuste de stock de la línea. */
private void adjustStock(SQLRow lineaRow, boolean nuevaLinea,
 boolean positivo) throws SQLException {
 BigDecimal unidades= lineaRow.getBigDecimal("UNIDADES");
 Integer cajas= (Integer)lineaRow.get("CAJAS");
 // A reversal negates both quantities, e.g. 5 units and 1 box become -5 and -1.
 if (!positivo) {
  unidades= unidades.negate();
  cajas= -cajas;
 }
 // Creates the updater when prepareAdjuster was never called; in that case open() is not called on
 // it here.
 if (adjuster==null) {
  adjuster= new AccountingPoster();
  adjuster.attach(this);
 }
 adjuster.addMovement("AJUSTES",
  lineaRow.getString("ARTICULO"),lineaRow.getString("ARTSERIE"),
  nuevaLinea,(Integer)lineaRow.get("ALMACEN"),lineaRow.getDate("FECHA"),
  unidades,cajas,false);
}
/** Libera el AccountingPoster. */
@Override
public void close() {
 // The base class is closed before the stock updater is released.
 super.close();
 closeQuietly(adjuster);
}
}
