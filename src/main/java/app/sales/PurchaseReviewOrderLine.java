package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import lib.util.XArray;

/**
 * COMPREVISION_PEDLIN (forecast, year, series, number): turns a purchase forecast (COMPREVISION)
 * into a line of the purchase order, its article and units priced from the order supplier's
 * tariff ({@link #addOrderLine}), and deletes the forecast. The line enters the purchases'
 * warehouse with nothing served, and the order's totals follow its lines.
 */
public class PurchaseReviewOrderLine extends Procedure {
    private ArticleLookup articles;
    private LineEditor lines;

    @Override
    public void execute(XArray args) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT ARTICULO,UNIDADES FROM COMPREVISION WHERE CODIGO=?")) {
            ps.setObject(1, args.get(0));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("No existe la previsión de compra " + args.get(0) + ".");
            addOrderLine((Integer) args.get(1), (String) args.get(2), (Integer) args.get(3), rs.getString("ARTICULO"), null, rs.getBigDecimal("UNIDADES"));
        }
        try (PreparedStatement ps = prepare("DELETE FROM COMPREVISION WHERE CODIGO=?")) {
            ps.setObject(1, args.get(0));
            ps.executeUpdate();
        }
    }

    /** Adds a pending line of the article (or, without one, of the name) to the purchase order. */
    protected void addOrderLine(Integer year, String series, Integer number, String article, String name, BigDecimal units) throws SQLException {
        Object supplier, exchange;
        try (PreparedStatement ps = prepare("SELECT PROVEEDOR,CAMBIO FROM COMPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            ps.setObject(1, year);
            ps.setObject(2, series);
            ps.setObject(3, number);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("No existe el pedido " + year + "." + series + "." + number + ".");
            supplier = rs.getObject("PROVEEDOR");
            exchange = rs.getObject("CAMBIO");
        }
        if (lines == null) {
            articles = new ArticleLookup();
            articles.attach(this);
            lines = new LineEditor();
            lines.attach(this);
        }
        SQLRow price = article == null ? null : articles.find(article, "P", (Integer) supplier, (BigDecimal) exchange);
        if (article != null && price == null) throw new SQLException("No se ha encontrado el artículo '" + article + "'.");
        lines.open("COMPEDLIN");
        lines.clear();
        SQLRow line = lines.getRow();
        line.set("ANYO", year);
        line.set("SERIE", series);
        line.set("NUMERO", number);
        line.set("ARTICULO", article);
        line.set("NOMBRE", name);
        line.set("UNIDADES", units);
        line.set("SERVIDO", Boolean.FALSE);
        line.set("UNISERVIDO", Amounts.ZERO);
        line.set("UNIANULADO", Amounts.ZERO);
        // The units enter the warehouse of the purchases; the order adds up its lines.
        line.set("ALMACEN", lines.purchaseWarehouse());
        if (price != null)
            for (String column : new String[] {"PRECIO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "TIPOIVA", "NETO"}) line.set(column, price.get(column));
        lines.insert();
        lines.updateTotals();
    }

    @Override
    public void close() {
        closeQuietly(articles);
        closeQuietly(lines);
    }
}
