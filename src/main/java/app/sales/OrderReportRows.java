/*
 * Writes the order report as plain rows, either by client or by article, depending on TIPO.
 * Articles get unit-quantity columns next to each amount, and an optional series column when
 * ARTSERIES is set. The constructor writes the headings and nextRow writes one result row per
 * call. Both use the same conditions, so the columns line up.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

@SuppressWarnings("CanBeFinal")
class OrderReportRows extends RowReader {

    private SQLQuery query;
    private boolean isArticle;
    private String type;
    private boolean hasSeries;
    final ReportModule owner;

    OrderReportRows(final ReportModule owner, OutputChannel writer,
      Connection connection, DataRow row) throws IOException {
        super(writer);
        this.owner = owner;
        query = owner.buildQuery(connection, row);
        this.type = row.getString("TIPO");
        // Any TIPO other than "ARTICULO" is treated as the client layout, without unit or series
        // columns.
        isArticle = "ARTICULO".equals(type);
        hasSeries = isArticle && row.getBoolean("ARTSERIES");
        addCell(isArticle ? "Artículo" : "Cliente");
        addCell("Nombre");
        if (hasSeries)
            addCell("Serie");
        if (isArticle)
            addCell("Unidades pedidas");
        addCell("Importe pedido");
        if (isArticle)
            addCell("Unidades servidas");
        addCell("Importe Servido");
        if (isArticle)
            addCell("Unidades anuladas");
        addCell("Importe anulado");
        if (isArticle)
            addCell("Unidades pendientes");
        addCell("Importe pendiente");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (! query.hasNext())
            return false;
        // The TIPO value is also the result column name, so this reads ARTICULO or CLIENTE.
        addCell(query.get(type));
        addCell(query.get("NOMBRE"));
        if (hasSeries)
            addCell(query.get("ARTSERIE"));
        if (isArticle)
            addCell(query.get("PEDIDO"));
        addCell(query.get("PEDIDOI"));
        if (isArticle)
            addCell(query.get("SERVIDO"));
        addCell(query.get("SERVIDOI"));
        if (isArticle)
            addCell(query.get("ANULADO"));
        addCell(query.get("ANULADOI"));
        if (isArticle)
            addCell(query.get("PENDIENTE"));
        addCell(query.get("PENDIENTEI"));
        endRow();
        query.next();
        return true;
    }
}
