/*
 * Computes each article's stock at a given date by starting from the current ARTICALM stock and
 * undoing every movement dated after it. It builds the whole result in execute as a list of rows,
 * which nextRow then hands out one by one. Stock is kept per article and warehouse, and series
 * stock is summed from the movements up to the date. Articles are looked up for name, family and
 * price, placed under family header rows, and followed by their series or warehouse rows. execute
 * must run before nextRow.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_ALM_INVENTARIO (ALMACEN, FAMILIA, FECHA, ARTSERIES, AGRUPAR, VALORAR), as
 * WarehouseInventoryReport calls it: the stock of the articles by family, at FECHA (the stock of
 * ARTICALM less the movements after it). Each family (FAMILIA, NOMBRE) comes before its articles
 * (ARTICULO, NOMBRE, CAJAS, UNIDADES and, valued at cost "C" or sale price "V", PRECIO and
 * IMPORTE); after each article come its series (ARTSERIES) or, not grouped, its warehouses
 * (ALMACEN, NOMBRE). Articles without stock are left out; null criteria are ignored.
 */
public class ReportWarehouseInventory extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        for (String column : new String[] { "FAMILIA", "ARTICULO", "ARTSERIE", "NOMBRE" })
            rowType.add(column, Types.CHAR);
        rowType.add("ALMACEN", Types.INTEGER);
        for (String column : new String[] { "CAJAS", "UNIDADES", "PRECIO", "IMPORTE" })
            rowType.add(column, Types.DECIMAL);
    }

    private Iterator<SQLRow> result;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // Parameters come by position. A flag counts as set only when it is Boolean.TRUE, so a
        // null flag means false.
        Object warehouse = parameters.get(0), family = parameters.get(1);
        XDate date = XDate.get(parameters.get(2));
        boolean series = Boolean.TRUE.equals(parameters.get(3)), grouped = Boolean.TRUE.equals(parameters.get(4));
        String valuation = (String) parameters.get(5);
        setRowType(rowType);
        // Stock by article and then by warehouse, and by article and series: { boxes, units }.
        Map<String, Map<Object, BigDecimal[]>> stock = new TreeMap<>(), bySerie = new TreeMap<>();
        String sql = "SELECT ARTICULO,ALMACEN,STOCKCAJ,STOCKUNI FROM ARTICALM" + (warehouse == null ? "" : " WHERE ALMACEN=?");
        try (PreparedStatement st = prepare(sql)) {
            if (warehouse != null)
                st.setObject(1, warehouse);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    add(stock, rs.getString(1), rs.getObject(2), rs.getBigDecimal(3), rs.getBigDecimal(4));
            }
        }
        // Movement units are signed, so negating a later movement undoes it: a sale of 3 units
        // after the date has units -3 and adds 3 back. With no date, nothing is undone and every
        // series movement goes to bySerie.
        for (ReportTraceability.Movement m : ReportTraceability.load(this, null, null, null, warehouse, null)) {
            boolean after = date != null && m.date() != null && m.date().compareTo(date) > 0;
            if (after)
                add(stock, m.article(), m.warehouse(), negate(m.boxes()), negate(m.units()));
            else if (series && m.serie() != null)
                add(bySerie, m.article(), m.serie(), m.boxes(), m.units());
        }
        // Articles by family, with their price.
        Map<String, List<SQLRow>> families = new TreeMap<>();
        try (PreparedStatement st = prepare("SELECT CODIGO,NOMBRE,FAMILIA,COSTEBRUTO,COSTEFIJO,PVENTA1 FROM ARTICULOS WHERE CODIGO=?")) {
            for (Map.Entry<String, Map<Object, BigDecimal[]>> e : stock.entrySet()) {
                st.setObject(1, e.getKey());
                try (ResultSet rs = st.executeQuery()) {
                    // An article missing from ARTICULOS is skipped. When a family is given, an
                    // article of another family, or with no family, is skipped too.
                    if (!rs.next() || family != null && !family.equals(rs.getString(3)))
                        continue;
                    // Sale valuation "V" uses PVENTA1. Any other code, null included, prices at
                    // COSTEBRUTO plus COSTEFIJO, with a null cost counted as zero.
                    BigDecimal price = "V".equals(valuation) ? rs.getBigDecimal(6)
                        : sum(rs.getBigDecimal(4), rs.getBigDecimal(5));
                    List<SQLRow> rows = new ArrayList<>();
                    SQLRow article = line(rows, e.getValue().values(), valuation, price);
                    // The article row sums all its warehouse parts. If the total units are zero,
                    // the article is dropped before any detail row is built, even when its boxes
                    // are not zero.
                    if (article.getBigDecimal("UNIDADES").signum() == 0)
                        continue;
                    article.set("ARTICULO", e.getKey());
                    article.set("NOMBRE", rs.getString(2));
                    // Detail rows follow the article row in the same list. They are series rows
                    // whenever series is set, whatever the grouping flag, and warehouse rows when
                    // series is not set and the report is not grouped.
                    if (series || !grouped)
                        for (Map.Entry<Object, BigDecimal[]> part : (series ? bySerie.getOrDefault(e.getKey(), Map.of()) : e.getValue()).entrySet()) {
                            if (part.getValue()[1].signum() == 0)
                                continue;
                            SQLRow row = line(rows, java.util.Collections.singletonList(part.getValue()), valuation, price);
                            if (series)
                                row.set("ARTSERIE", part.getKey());
                            else {
                                row.set("ALMACEN", part.getKey());
                                row.set("NOMBRE", name("ALMACENES", part.getKey()));
                            }
                        }
                    // Articles without a family are filed under "-". The TreeMap orders families
                    // by code, and the articles in each family keep the article-code order of
                    // stock.
                    families.computeIfAbsent(rs.getString(3) == null ? "-" : rs.getString(3), k -> new ArrayList<>()).addAll(rows);
                }
            }
        }
        List<SQLRow> rows = new ArrayList<>();
        for (Map.Entry<String, List<SQLRow>> e : families.entrySet()) {
            SQLRow row = newRow();
            row.set("FAMILIA", e.getKey());
            row.set("NOMBRE", name("FAMILIAS", e.getKey()));
            rows.add(row);
            rows.addAll(e.getValue());
        }
        result = rows.iterator();
    }

    private static void add(Map<String, Map<Object, BigDecimal[]>> stock, String article, Object part, BigDecimal boxes, BigDecimal units)
    {
        // A new part starts at zero boxes and units. The inner TreeMap orders parts by key, so the
        // keys must be mutually comparable.
        BigDecimal[] s = stock.computeIfAbsent(article, k -> new TreeMap<>()).computeIfAbsent(part, k -> new BigDecimal[] { Amounts.ZERO, Amounts.ZERO });
        s[0] = sum(s[0], boxes);
        s[1] = sum(s[1], units);
    }

    /** A row of the stock of the parts added up, valued at the price. */
    private SQLRow line(List<SQLRow> rows, Iterable<BigDecimal[]> parts, String valuation, BigDecimal price)
    {
        BigDecimal boxes = Amounts.ZERO, units = Amounts.ZERO;
        for (BigDecimal[] part : parts) {
            boxes = boxes.add(part[0]);
            units = units.add(part[1]);
        }
        SQLRow row = newRow();
        row.set("CAJAS", boxes);
        row.set("UNIDADES", units);
        if (valuation != null) {
            row.set("PRECIO", price == null ? Amounts.ZERO : price);
            // Price and amount are set only when a valuation is given, and a null price counts as
            // zero. For example, 12 units at 2.50 give an IMPORTE of 30, rounded by Amounts.round.
            row.set("IMPORTE", Amounts.round(units.multiply(price == null ? Amounts.ZERO : price)));
        }
        // The row is added to rows before it is returned, so the caller fills in its key fields
        // afterwards.
        rows.add(row);
        return row;
    }

    private Object name(String table, Object code) throws SQLException
    {
        // Each call runs its own query, with no caching. The table is one of the fixed names that
        // execute passes.
        try (PreparedStatement st = prepare("SELECT NOMBRE FROM " + table + " WHERE CODIGO=?")) {
            st.setObject(1, code);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static BigDecimal sum(BigDecimal a, BigDecimal b)
    {
        // Null counts as zero: sum(null, 3) is 3, and sum(null, null) is ZERO.
        return a == null ? b == null ? Amounts.ZERO : b : b == null ? a : a.add(b);
    }

    private static BigDecimal negate(BigDecimal value)
    {
        return value == null ? null : value.negate();
    }

    @Override
    public SQLRow nextRow()
    {
        // Hands out the rows that execute built, and returns null once they run out.
        return result.hasNext() ? result.next() : null;
    }
}
