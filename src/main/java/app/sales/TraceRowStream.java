/*
 * Streams traceability records to an output channel as rows of cells. The constructor runs the
 * owner's queryAll and writes a header row of eleven titles. Each nextRow call then writes the
 * current record's eleven values in the same order, with TIPO translated through the owner's
 * tipoName, and moves the cursor forward. It returns false once no record is left.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class TraceRowStream extends RowReader
  { private SQLQuery
      query;

    final TraceReport
      owner;

    TraceRowStream(TraceReport owner,OutputChannel output,Connection conn,DataRow param)
      throws IOException
      { super(output);
        this.owner=owner;

        // Uses queryAll(), whose empty call reuses the article and series of the report's last query.
        query=owner.queryAll(conn);

        addCell("Artículo");
        addCell("Descripción");
        addCell("Serie");
        addCell("Fecha");
        addCell("Almacén");
        addCell("Sujeto");
        addCell("Nombre sujeto");
        addCell("Documento");
        addCell("Tipo");
        addCell("Entradas");
        addCell("Salidas");

        endRow();
      }

    @Override
    public boolean nextRow()
      throws IOException
      { if (query.hasNext()==false) return false;

        addCell(query.get("ARTICULO"));
        addCell(query.get("DESCRIP"));
        addCell(query.get("ARTSERIE"));
        addCell(query.get("FECHA"));
        addCell(query.get("ALMACEN"));
        addCell(query.get("SUJETO"));
        addCell(query.get("NOMBRE"));
        addCell(query.get("DOCUMENTO"));
        addCell(owner.tipoName(query));
        addCell(query.get("ALMENT"));
        addCell(query.get("ALMSAL"));
        endRow();

        // The cursor advances only after the row is complete, so every cell above reads the same
        // record.
        query.next();

        return true;
      }
  }
