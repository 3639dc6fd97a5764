/*
 * Writes the pending-receipt query as flat rows: first a header row, then one row per query row,
 * with supplier and article codes and names on every row. The series, valuation and pending
 * columns depend on the same flags as the printed page, and nextRow must add cells in the same
 * order as the header row.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class PendingReceiptRows extends RowReader {

  private boolean withPendingReceipt; // pendiente de recibir
  private boolean withSeries; // con numero de serie
  private boolean withValuation; // valorar recepción pedido
  private SQLQuery query;
  
  PendingReceiptRows
    ( PendingReceiptReport o
    , OutputChannel out
    , Connection cnx
    , DataRow params
    ) throws IOException
  {
    super(out);
    // Read once, so the header row and every data row choose the same columns.
    withPendingReceipt = params.getBoolean("PDTRECUNI");
    withSeries = params.getBoolean("ARTSERIES");
    withValuation = params.getBoolean("VALORAR");
    query = o.queryPendingReceipt(cnx,params);
    addCell("Proveedor");
    addCell("Nombre proveedor");
    addCell("Artículo");
    addCell("Nombre artículo");
    if ( withSeries ) 
    {
      // The assert allows at most one of series and pending, and it is checked only when
      // assertions are enabled.
      assert !withPendingReceipt;
      addCell("Serie");
    }
    addCell("Cajas");
    addCell("Unidades");
    if ( withValuation ) 
    {
      assert !withPendingReceipt;
      addCell("Precio coste");
      addCell("Importe");
    }
    if ( withPendingReceipt ) 
    {
      assert !( withSeries || withValuation );
      addCell("Pdte. recibir");
    }
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    // Returning false tells the caller that the stream is finished.
    if ( !query.hasNext() ) return false;
    addCell( query.get("PROVEEDOR"));
    addCell( query.get("PRO_NOM"));
    addCell( query.get("ARTICULO"));
    addCell( query.get("ART_NOM"));
    if ( withSeries ) addCell( query.get("SERIE"));
    addCell( query.get("CAJAS"));
    addCell( query.get("UNIDADES"));
    if ( withValuation ) 
    {
      addCell( query.get("PRECIO"));
      addCell( query.get("IMPORTE"));
    }
    if ( withPendingReceipt ) 
    {
      addCell( query.get("PDTRECUNI"));
    }
    endRow();
    // The cursor moves only after the row is ended, so each call writes the current row exactly
    // once.
    query.next();
    return true;    
  }

}
