package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Writes one row per query row, with no grouping by party.
 */
class OrderDateLagRows extends RowReader {

    private SQLQuery query;

    final OrderDateLagReport report;

    OrderDateLagRows(OrderDateLagReport pg,
                                   lib.io.Output outputStream,Connection connection)
                                       throws IOException {

        super(outputStream);
        this.report = pg;
        this.query = pg.runQuery(connection);

        // The first title is the party label for the report kind. Titles must keep the order of
        // the values in fetchRow.
        addValue(this.report.partyLabel);
        addValue("Nombre");
        addValue("Año");
        addValue("Serie");
        addValue("Pedido");
        addValue("Fecha pedido");
        addValue("Fecha servicio");
        addValue("Fecha albarán");
        addValue("Artículo");
        addValue("Descripción");
        addValue("Unidades");
        endRow();
    }


    @Override
    public boolean fetchRow() throws IOException {

        if(!this.query.hasNext()) return false;
        addValue(this.query.get("SUJETO"));
        addValue(this.query.get("NOMBRE"));
        addValue(this.query.get("ANYO"));
        addValue(this.query.get("SERIE"));
        addValue(this.query.get("NUMERO"));
        addValue(this.query.get("FPEDIDO"));
        addValue(this.query.get("FSERVICIO"));
        // ALBARAN is the column titled as the delivery-note date.
        addValue(this.query.get("ALBARAN"));
        addValue(this.query.get("ARTICULO"));
        addValue(this.query.get("DESCRIP"));
        addValue(this.query.get("UNIDADES"));
        this.query.next();
        endRow();
        return true;
    }

}
