/*
 * Imports a purchase order through repeated calls on one procedure object: a call of seven values
 * creates a COMPEDIDOS header, and every other call adds a COMPEDLIN line to the last header
 * created. The header, line and article helpers are created and attached on the first header call
 * and reused after it. A line call therefore needs a header call before it, since it reads the
 * header's row. After a header call, nextRow yields one row with the header's ANYO, SERIE and
 * NUMERO, then null; close closes the three helpers.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * IMPORTAR_COMPEDIDOS: imports a purchase order, as PurchaseOrderImportTask calls it. The first
 * call, (year, series, date, supplier, reference, family, warehouse), creates the header with the
 * supplier's terms and returns its NUMERO; each later call, (article, supplier reference, name,
 * serial, measure, units, price, discount, boxes), adds a line priced from the supplier's tariff
 * when it brings no price. The family only names the import; articles must exist.
 */
public class ImportPurchaseOrders extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
    }

    {
        setRowType(rowType);
    }

    private OrderLineManager header;
    private LineEditor lines;
    private ArticleLookup articles;
    private Integer warehouse;
    private boolean resultPending;

    @Override
    public void execute(XArray parameters) throws SQLException {
        XArray values = (XArray) parameters.get(0);
        // Cleared on each call, so a line call yields no result row.
        resultPending = false;
        // Seven values mean a header (year, series, date, supplier, reference, family, warehouse);
        // any other count is taken as a line.
        if (values.size() == 7) importHeader(values);
        else importLine(values);
    }

    private void importHeader(XArray values) throws SQLException {
        // Created only once; later headers reuse the helpers already attached.
        if (header == null) {
            header = new OrderLineManager();
            header.attach(this);
            lines = new LineEditor();
            lines.attach(this);
            articles = new ArticleLookup();
            articles.attach(this);
        }
        header.loadHeaders("COMPEDIDOS");
        header.clear();
        SQLRow row = header.getRow();
        row.set("ANYO", values.get(0));
        row.set("SERIE", values.get(1));
        row.set("FPEDIDO", XDate.get(values.get(2)));
        row.set("PROVEEDOR", values.get(3));
        row.set("REFERENCIA", values.get(4));
        // Kept for the ALMACEN of every line that follows this header.
        warehouse = (Integer) values.get(6);
        try (PreparedStatement ps = prepare("SELECT FORMAPAGO,TPORTES,DTOCOM,DTOESP,DTOPPAG FROM PROVEEDORES WHERE CODIGO=?")) {
            ps.setObject(1, values.get(3));
            ResultSet rs = ps.executeQuery();
            // An unknown supplier stops the call before anything is inserted.
            if (!rs.next()) throw new SQLException("No existe el proveedor " + values.get(3) + ".");
            for (String column : new String[] {"FORMAPAGO", "TPORTES", "DTOCOM", "DTOESP", "DTOPPAG"}) row.set(column, rs, column);
        }
        // The exchange rate is 1, and line calls pass it to the article lookup.
        row.set("CAMBIO", BigDecimal.ONE);
        header.insert();
        resultPending = true;
    }

    private void importLine(XArray values) throws SQLException {
        SQLRow order = header.getRow();
        String code = (String) values.get(0);
        // A null code makes a free-text line: its name comes from the values, it has no VAT type,
        // and NETO is true.
        SQLRow article = code == null ? null : articles.find(code, "P", order.getInteger("PROVEEDOR"), order.getBigDecimal("CAMBIO"));
        if (code != null && article == null) throw new SQLException("No se ha encontrado el artículo '" + code + "'.");
        lines.open("COMPEDLIN");
        lines.clear();
        SQLRow line = lines.getRow();
        line.set("ANYO", order, "ANYO");
        line.set("SERIE", order, "SERIE");
        line.set("NUMERO", order, "NUMERO");
        line.set("ARTICULO", code);
        line.set("SUREFERENCIA", values.get(1));
        line.set("NOMBRE", article == null ? values.get(2) : null);
        line.set("ARTSERIE", values.get(3));
        line.set("MEDIDA", values.get(4));
        line.set("UNIDADES", values.get(5));
        BigDecimal price = (BigDecimal) values.get(6);
        // A given price wins; otherwise a found article's PRECIO is used, e.g. price null and
        // article PRECIO 2.50 gives 2.50, while price 3 gives 3 whatever the article says.
        line.set("PRECIO", price != null || article == null ? price : article.getBigDecimal("PRECIO"));
        line.set("DESCUENTO", values.get(7) != null || article == null ? values.get(7) : article.get("DESCUENTO"));
        line.set("CAJAS", values.get(8));
        line.set("ALMACEN", warehouse);
        line.set("TIPOIVA", article == null ? null : article.get("TIPOIVA"));
        line.set("NETO", article == null ? Boolean.TRUE : article.get("NETO"));
        line.set("SERVIDO", Boolean.FALSE);
        line.set("UNISERVIDO", Amounts.ZERO);
        line.set("UNIANULADO", Amounts.ZERO);
        lines.insert();
        lines.updateTotals();
    }

    @Override
    public SQLRow nextRow() {
        // Returns a row once per header call, then null until the next header.
        if (!resultPending) return null;
        resultPending = false;
        SQLRow row = createRow(rowType);
        row.set(header.getRow());
        return row;
    }

    @Override
    public void close() {
        closeQuietly(header);
        closeQuietly(lines);
        closeQuietly(articles);
    }
}
