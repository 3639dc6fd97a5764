/*
 * Writes the order date-lag report as rows of cells. The constructor writes a header row of eleven
 * titles. Each nextRow call then emits the current query row in the same column order and advances
 * the cursor, returning false once the cursor is exhausted.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class OrderDateLagRows extends RowReader {

    private SQLQuery query;

    final OrderDateLagReport report;

    OrderDateLagRows(OrderDateLagReport pg,
                                   lib.io.OutputChannel outputStream,Connection connection)
                                       throws IOException {

        super(outputStream);
        this.report = pg;
        this.query = pg.runQuery(connection);

        // The first title is the report's party label, which matches the SUJETO code written first
        // in each data row.
        addCell(this.report.partyLabel);
        addCell("Nombre");
        addCell("Año");
        addCell("Serie");
        addCell("Pedido");
        addCell("Fecha pedido");
        addCell("Fecha servicio");
        addCell("Fecha albarán");
        addCell("Artículo");
        addCell("Descripción");
        addCell("Unidades");
        endRow();
    }


    @Override
    public boolean nextRow() throws IOException {

        if(!this.query.hasNext()) return false;
        addCell(this.query.get("SUJETO"));
        addCell(this.query.get("NOMBRE"));
        addCell(this.query.get("ANYO"));
        addCell(this.query.get("SERIE"));
        addCell(this.query.get("NUMERO"));
        addCell(this.query.get("FPEDIDO"));
        addCell(this.query.get("FSERVICIO"));
        addCell(this.query.get("ALBARAN"));
        addCell(this.query.get("ARTICULO"));
        addCell(this.query.get("DESCRIP"));
        addCell(this.query.get("UNIDADES"));
        this.query.next();
        endRow();
        return true;
    }

}
