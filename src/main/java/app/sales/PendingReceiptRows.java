package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.TableWriter;

/**
 * Streams the pending-receipt query as table rows. The header is written in the constructor, and
 * its optional columns must keep the same conditions and order as writeRow.
 */
class PendingReceiptRows extends RowReader {

  private boolean withPendingReceipt; // pendiente de recibir
  private boolean withSeries; // con numero de serie
  private boolean withValuation; // valorar recepción pedido
  private SQLQuery query;
  
  PendingReceiptRows
    ( PendingReceiptReport o
    , TableWriter out
    , Connection cnx
    , DataRow params
    ) throws IOException
  {
    super(out);
    withPendingReceipt = params.getBoolean("PDTRECUNI");
    withSeries = params.getBoolean("ARTSERIES");
    withValuation = params.getBoolean("VALORAR");
    query = o.queryPendingReceipt(cnx,params);
    writeCell("Proveedor");
    writeCell("Nombre proveedor");
    writeCell("Artículo");
    writeCell("Nombre artículo");
    if ( withSeries ) 
    {
      // The pending-receipt column excludes the series and valuation columns. The asserts only run
      // when assertions are enabled.
      assert !withPendingReceipt;
      writeCell("Serie");
    }
    writeCell("Cajas");
    writeCell("Unidades");
    if ( withValuation ) 
    {
      assert !withPendingReceipt;
      writeCell("Precio coste");
      writeCell("Importe");
    }
    if ( withPendingReceipt ) 
    {
      assert !( withSeries || withValuation );
      writeCell("Pdte. recibir");
    }
    endRow();
  }

  @Override
  public boolean writeRow() throws IOException
  {
    // Returning false ends the stream. Each row is written before next() moves on.
    if ( !query.hasNext() ) return false;
    writeCell( query.get("PROVEEDOR"));
    writeCell( query.get("PRO_NOM"));
    writeCell( query.get("ARTICULO"));
    writeCell( query.get("ART_NOM"));
    if ( withSeries ) writeCell( query.get("SERIE"));
    writeCell( query.get("CAJAS"));
    writeCell( query.get("UNIDADES"));
    if ( withValuation ) 
    {
      writeCell( query.get("PRECIO"));
      writeCell( query.get("IMPORTE"));
    }
    if ( withPendingReceipt ) 
    {
      writeCell( query.get("PDTRECUNI"));
    }
    endRow();
    query.next();
    return true;    
  }

}
