/*
 * Exports sales commissions row by row through RowReader. The constructor writes an eleven-cell
 * header row and runs INF_COMISIONES_VENTAS without parameters. Each nextRow call writes one
 * result row in the same cell order and advances the query, returning false once the rows run out.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class SalesCommissionReport extends RowReader {

 private SQLQuery t;
 final SalesCommissionExport owner;

 SalesCommissionReport(SalesCommissionExport owner, OutputChannel i, Connection conn,
  DataRow w) throws IOException {
  super(i);
  this.owner = owner;
  t = new SQLQuery( conn, "CALL INF_COMISIONES_VENTAS" );
  addCell( "Representante" );
  addCell( "Nombre representante" );
  addCell( "Año factura" );
  addCell( "Serie factura" );
  addCell( "Número factura" );
  addCell( "Fecha factura" );
  addCell( "Cliente" );
  addCell( "Nombre cliente" );
  addCell( "Base comisión" );
  addCell( "% comisión" );
  addCell( "Importe comisión" );
  endRow();
  t.run();
 }

 @Override
 public boolean nextRow() throws IOException {
  String s;
  if ( !t.hasNext() ) return false;
  Integer representativo = null;
  s = t.getString( "REPRESENTANTE" );
  // The value comes as "<code> : <name>"
  int i = s.indexOf( " : " );
  // For "12 : North" the code cell gets 12 and the name cell gets "North". With no separator, or
  // one at the very start, the code stays null and the whole text becomes the name.
  if ( i > 0 ) {
   representativo = Integer.valueOf( s.substring( 0, i ) );
   s = s.substring( i + 3 );
  }
  addCell( representativo );
  addCell( s );
  addCell( t.getInteger( "ANYO" ) );
  addCell( t.getString( "SERIE" ) );
  addCell( t.getInteger( "NUMERO" ) );
  addCell( t.getDate( "FECHA" ) );
  addCell( t.getInteger( "CLIENTE" ) );
  addCell( t.getString( "NOMBRE" ) );
  addCell( t.getBigDecimal( "BASE" ) );
  addCell( t.getBigDecimal( "PORCENT" ) );
  addCell( t.getBigDecimal( "COMISION" ) );
  endRow();
  t.next();
  return true;
 }
};
