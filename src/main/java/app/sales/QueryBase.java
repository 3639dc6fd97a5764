package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_COMVEN_ARTICULOS: the units, boxes and amount of each article moved by the document lines
 * of a period; one row per article with movement (ARTICULO, NOMBRE, UNIDADES, CAJAS, IMPORTE), in
 * code order. The arguments are the period (from, to, both excluded), the warehouse, the first
 * and last article, the family, the invoice filter ('P' pending, 'F' invoiced, or null) with the
 * invoice period, whether to include delivery notes, tickets and jobs, and then those that
 * {@link #readArguments} reads. Here the delivery notes are the purchase ones (COMALBLIN);
 * SalesDeliveryQuery (INF_VENTAS_ARTICULOS) gives the sales lines, tickets and job materials.
 * Each query returns the lines of one article, which {@link #setArticle} gives it.
 */
public class QueryBase extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("CAJAS", Types.INTEGER);
        rowType.add("IMPORTE", Types.DECIMAL);
    }

    {
        setRowType(rowType);
    }

    protected XDate dateFrom, dateTo, invoiceDateFrom, invoiceDateTo;
    protected Integer warehouse;
    protected String invoiceFilter;
    protected boolean includeDeliveries, includeTickets, includeJobs;
    private String articleFrom, articleTo, family;
    /** The position of the article among the delivery lines query's parameters. */
    private int articleIndex = 1;
    private SQLQuery[] queries;
    private SQLQuery current;
    private ResultSet articles;
    private PreparedStatement articleQuery;

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator it = args.iterator();
        dateFrom = XDate.get(it.next());
        dateTo = XDate.get(it.next());
        warehouse = (Integer) it.next();
        articleFrom = (String) it.next();
        articleTo = (String) it.next();
        family = (String) it.next();
        invoiceFilter = (String) it.next();
        invoiceDateFrom = XDate.get(it.next());
        invoiceDateTo = XDate.get(it.next());
        includeDeliveries = Boolean.TRUE.equals(it.next());
        includeTickets = Boolean.TRUE.equals(it.next());
        includeJobs = Boolean.TRUE.equals(it.next());
        readArguments(it);
        close();
        queries = new SQLQuery[] {deliveryLinesQuery(), ticketLinesQuery(), jobMaterialsQuery()};
        StringBuilder sql = new StringBuilder("SELECT CODIGO,NOMBRE FROM ARTICULOS WHERE CODIGO>=? AND CODIGO<=?");
        if (family != null) sql.append(" AND FAMILIA=?");
        articleQuery = prepare(sql.append(" ORDER BY CODIGO").toString());
        articleQuery.setObject(1, articleFrom == null ? "" : articleFrom);
        articleQuery.setObject(2, articleTo == null ? "\uffff" : articleTo);
        if (family != null) articleQuery.setObject(3, family);
        articles = articleQuery.executeQuery();
    }

    /** Reads the arguments that follow the common ones. */
    protected void readArguments(Iterator it) {
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        while (articles != null && articles.next()) {
            BigDecimal units = BigDecimal.ZERO, amount = BigDecimal.ZERO;
            int boxes = 0;
            for (SQLQuery query : queries) {
                if (query == null) continue;
                current = query;
                setArticle(query, articles.getString("CODIGO"));
                for (query.run(); query.hasNext(); query.next()) {
                    BigDecimal lineUnits = value("UNIDADES");
                    units = units.add(lineUnits);
                    Integer lineBoxes = (Integer) query.get("CAJAS");
                    if (lineBoxes != null) boxes += lineBoxes;
                    amount = amount.add(convertAmount(AmountMath.applyDiscount(lineUnits, value("PRECIO"), value("DESCUENTO"))));
                }
            }
            if (units.signum() == 0 && amount.signum() == 0) continue;
            SQLRow row = createRow(rowType);
            row.set("ARTICULO", articles.getString("CODIGO"));
            row.set("NOMBRE", articles.getString("NOMBRE"));
            row.set("UNIDADES", units);
            row.set("CAJAS", boxes);
            row.set("IMPORTE", amount);
            return row;
        }
        return null;
    }

    /** A decimal column of the current line, zero when the query has no such column or no value. */
    private BigDecimal value(String column) {
        for (int i = 1; i <= current.getColumnCount(); i++)
            if (column.equals(current.getColumnName(i))) {
                BigDecimal v = current.getBigDecimal(i);
                return v == null ? BigDecimal.ZERO : v;
            }
        return BigDecimal.ZERO;
    }

    /** The amount of a line as the report adds it: here, in the document's currency. */
    protected BigDecimal convertAmount(BigDecimal amount) {
        return amount;
    }

    /**
     * The current line's amount less its document's commercial, special and prompt payment
     * discounts (A.DTOCOM, A.DTOESP, A.DTOPPAG), in the accounting currency (A.CAMBIO).
     */
    protected BigDecimal convertedAmount() {
        BigDecimal amount = AmountMath.applyDiscount(value("UNIDADES"), value("PRECIO"), value("DESCUENTO"));
        amount = AmountMath.applyDiscounts(amount, 2, value("A.DTOCOM"), value("A.DTOESP"), value("A.DTOPPAG"));
        BigDecimal rate = value("A.CAMBIO");
        return rate.signum() == 0 ? amount : amount.divide(rate, 2, RoundingMode.HALF_UP);
    }

    /** Gives the query the article of the lines it returns. */
    protected void setArticle(SQLQuery query, String articleCode) {
        query.set(articleIndex, articleCode);
    }

    /** The purchase delivery note lines of an article in the period, or null when not included. */
    protected SQLQuery deliveryLinesQuery() throws SQLException {
        if (!includeDeliveries) return null;
        StringBuilder sql = new StringBuilder("SELECT ARTSERIE,UNIDADES,CAJAS,PRECIO,DESCUENTO,A.CAMBIO,A.DTOCOM,A.DTOESP,A.DTOPPAG"
                + " FROM COMALBLIN,COMALBARANES A WHERE PROVEEDOR=A.PROVEEDOR AND FECHA=A.FECHA AND NUMERO=A.NUMERO");
        if ("P".equals(invoiceFilter)) sql.append(" AND A.FACFECHA=NULL");
        if ("F".equals(invoiceFilter)) {
            sql.append(" AND A.FACFECHA<>NULL");
            if (invoiceDateFrom != null) sql.append(" AND A.FACFECHA>=?");
            if (invoiceDateTo != null) sql.append(" AND A.FACFECHA<=?");
        }
        if (warehouse != null) sql.append(" AND ALMACEN=").append(warehouse);
        sql.append(" ORDER BY ARTICULO,FECHA INDEX ARTICULO=?");
        if (dateFrom != null) sql.append(",FECHA>'").append(dateFrom).append("'");
        if (dateTo != null) sql.append(",FECHA<'").append(dateTo).append("'");
        SQLQuery query = createQuery(sql.toString());
        articleIndex = 1;
        if ("F".equals(invoiceFilter) && invoiceDateFrom != null) query.set(articleIndex++, invoiceDateFrom);
        if ("F".equals(invoiceFilter) && invoiceDateTo != null) query.set(articleIndex++, invoiceDateTo);
        return query;
    }

    /** The ticket lines of an article, or null: the purchases have none. */
    protected SQLQuery ticketLinesQuery() throws SQLException {
        return null;
    }

    /** The job materials of an article, or null: the purchases have none. */
    protected SQLQuery jobMaterialsQuery() throws SQLException {
        return null;
    }

    @Override
    public void close() {
        if (queries != null) for (SQLQuery query : queries) closeQuietly(query);
        queries = null;
        closeQuietly(articleQuery);
        articleQuery = null;
        articles = null;
    }
}
