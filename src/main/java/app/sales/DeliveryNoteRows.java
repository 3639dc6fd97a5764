/*
 * Streams the delivery note listing as rows. The query yields note records with a non-null
 * PROVEEDOR, and when lines are broken down, line records with a null PROVEEDOR follow each note.
 * The chosen note columns are copied into a buffer row and repeated at the start of every output
 * row, so each line row also carries its note's data. DETALLAR, DESGLOSAR, ARTSERIE and CADUCIDAD
 * choose the columns, and the header row follows the same flags.
 */
package app.sales;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class DeliveryNoteRows
  extends RowReader
{
  private SQLQuery query;
  private boolean breakDown;
  private boolean includeSeries;
  private boolean includeExpiry;

  /**
   * Names of the note columns to buffer; its column count also drives the cell loop in nextRow.
   */
  private SQLRowType rowType = new SQLRowType();
  private SQLRow row;



  DeliveryNoteRows (DeliveryNoteListReport owner,
                    OutputChannel out, Connection con, DataRow data)
    throws IOException
  {
    super (out);

    breakDown = data.getBoolean ("DESGLOSAR");
    includeSeries = data.getBoolean ("ARTSERIE");
    includeExpiry = data.getBoolean ("CADUCIDAD");

    query = owner.runQuery (con, data);

    rowType.add ("PROVEEDOR");
    rowType.add ("P.NOMBRE");
    rowType.add ("FECHA");
    rowType.add ("NUMERO");
    rowType.add ("SITUACION");
    rowType.add ("TOTALBARAN");

    addCell("Proveedor");
    addCell("Nombre proveedor");
    addCell("Fecha");
    addCell("Número");
    addCell("Situación");
    addCell("Total bruto");

    // The detail columns go into the buffer type as well as the header, so they repeat on each
    // row.
    if (data.getBoolean ("DETALLAR"))
    {
      rowType.add ("FORMAPAGO");
      rowType.add ("DTOCOM");
      rowType.add ("DTOESP");
      rowType.add ("DTOPPAG");
      rowType.add ("TPORTES");
      rowType.add ("PORTES");
      rowType.add ("EMBALAJES");

      addCell("Forma de pago:");
      addCell("Dto. comercial");
      addCell("Dto. especial");
      addCell("Dto. pronto pago");
      addCell("Tipo de portes:");
      addCell("Portes:");
      addCell("Embalajes:");
    }

    if (breakDown)
    {
      addCell("Artículo");
      addCell("Descripción");
      if (includeSeries)
      { addCell("Serie artículo");
        if (includeExpiry)
        { addCell("Caducidad");
        }
      }
      addCell("Cajas");
      addCell("Unidades");
      addCell("Precio");
      addCell("Descuento");
      addCell("Importe");
    }
    endRow();

    // Built only after every column has been added to its type.
    row = new SQLRow (rowType);
  }



  @Override
  public boolean nextRow()
    throws IOException
  {
    if (!query.hasNext()) return false;

    // A note record replaces the buffer and is skipped; a line record leaves the previous note's
    // values in place.
    if (query.get ("PROVEEDOR") != null) // - Cuando cambia el albarán...
    { row.set (query);                  // - Vuelca el buffer
      query.next();
    }

    // Buffer columns are numbered from 1.
    for (int i = 1; i <= rowType.getColumnCount(); i++)
    { addCell(row.get (i));
    }

    // Only line records are consumed here. Example with records H1, L1, L2, H2: the first call
    // buffers H1 and writes H1+L1, the second writes H1+L2 from the kept buffer, and the third
    // buffers H2 and, with no records left, writes only its note cells.
    if (breakDown && query.hasNext() && query.get ("PROVEEDOR") == null)
    {
      addCell(query.get ("ARTICULO"));
      addCell(query.get ("A.NOMBRE"));
      if (includeSeries)
      {
        addCell(query.get ("ARTSERIE"));
        if (includeExpiry)
        { addCell(query.get ("CADUCIDAD"));
        }
      }
      addCell(query.get ("CAJAS"));
      addCell(query.get ("UNIDADES"));
      addCell(query.get ("PRECIO"));
      addCell(query.get ("DESCUENTO"));
      addCell(query.get ("IMPORTE"));
      query.next();
    }
    endRow();

    return true;
  }
}
