package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Cierre de una o más órdenes de producción.
  * @see ManufactureForm */
public class ProductionOrderCloser extends Procedure {
private ManufactureForm fabricacion;

/** Cierra un conjunto de fabricaciones con la fecha de finalización dada. */
@Override
public void execute(XArray claves) throws SQLException {
 Iterator it= claves.iterator();
 // The first element is the end date; the second is a list of (year, series, number) keys.
 XDate fecha= XDate.get(it.next());
 XArray abiertas= (XArray)it.next();
 assert !it.hasNext();
 // createModel is called once, which lets a subclass supply another model.
 if (fabricacion==null)
  (fabricacion= createModel()).attach(this);
 fabricacion.open();
 for (XArray clave : (Iterable<XArray>)abiertas) {
  it= clave.iterator();
  Integer anyo= (Integer)it.next();
  String serie= (String)it.next();
  Integer numero= (Integer)it.next();
  assert !it.hasNext();
  fabricacion.find(anyo,serie,numero);
  SQLRow lineaRow= fabricacion.getRow();
  // Each order must still be in situation "1"; any other value fails the whole call, naming the
  // key as year.series.number.
  if (!lineaRow.getString("SITUACION").equals("1"))
   throw new SQLException("La fabricaci\u00f3n ha cambiado: "+
    anyo+"."+serie+"."+numero);
  lineaRow.set("SITUACION","2");
  lineaRow.set("FECHAFIN",fecha);
  fabricacion.update();
 }
}
/** Devuelve el modelo de datos de la fabricación.
  * @see app.sales.ManufactureForm */
protected ManufactureForm createModel()
 {return new ManufactureForm();}
/** Libera el modelo de datos de la fabricación. */
@Override
public void close()
 {closeQuietly(fabricacion);}
}
