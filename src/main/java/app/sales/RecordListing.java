package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_COMVEN_PERSONAL: what each record of a table (here the sales agents, REPRESENTANTES, through
 * the REPRESENTANTE of the delivery notes) sold of each article in a period: one row per record
 * and article (CODIGO, NOMBRE, ARTICULO, UNIDADES, CAJAS, IMPORTE), in code order. The arguments
 * are the period (from, to, both excluded), the warehouse, the article (null for all) and whether
 * lines without article count, the family, the project, the invoice filter ('P' pending, 'F'
 * invoiced, or null) with the invoice period, the type filter (included or not, and the types),
 * whether to include delivery notes, tickets and jobs, and the record (null for all); then the
 * options that {@link #loadOptions} reads. ClientSalesLines (INF_VENTAS_CLIENTES) lists the
 * customers. Each query returns the lines of one record, whose code goes at its ParamCount index
 * and the article after it.
 */
public class RecordListing extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("CAJAS", Types.INTEGER);
        rowType.add("IMPORTE", Types.DECIMAL);
    }

    {
        setRowType(rowType);
    }

    private final String table;
    private final String column;
    protected XDate dateFrom, dateTo, invoiceFrom, invoiceTo;
    protected Integer warehouse, project;
    protected String article, family, invoiceType;
    protected boolean articleOptional, salesEnabled, ticketsEnabled, workEnabled;
    protected Boolean typeValue;
    protected XArray typeCheck;
    protected SQLQuery salesQuery, ticketsQuery, workQuery;
    protected int salesParamCount, ticketsParamCount, workParamCount;
    private ResultSet records;
    private PreparedStatement recordQuery;
    private final ArrayDeque<SQLRow> pending = new ArrayDeque<>();

    public RecordListing() {
        this("REPRESENTANTES", "REPRESENTANTE", "Representante");
    }

    /** Lists the records of table, which the lines name in column; label names them to the user. */
    protected RecordListing(String table, String column, String label) {
        this.table = table;
        this.column = column;
    }

    @Override
    public void execute(XArray args) throws SQLException {
        Iterator it = args.iterator();
        dateFrom = XDate.get(it.next());
        dateTo = XDate.get(it.next());
        warehouse = (Integer) it.next();
        article = (String) it.next();
        articleOptional = Boolean.TRUE.equals(it.next());
        family = (String) it.next();
        project = (Integer) it.next();
        invoiceType = (String) it.next();
        invoiceFrom = XDate.get(it.next());
        invoiceTo = XDate.get(it.next());
        typeValue = (Boolean) it.next();
        typeCheck = (XArray) it.next();
        salesEnabled = Boolean.TRUE.equals(it.next());
        ticketsEnabled = Boolean.TRUE.equals(it.next());
        workEnabled = Boolean.TRUE.equals(it.next());
        Object record = it.next();
        loadOptions(it);
        close();
        buildSalesQuery();
        buildTicketsQuery();
        buildWorkQuery();
        recordQuery = prepare("SELECT T.CODIGO,C.NOMBREF FROM " + table + " T,CONTACTOS C WHERE C.TIPO=T.TIPO AND C.CODIGO=T.CODIGO"
                + (record == null ? "" : " AND T.CODIGO=?") + " ORDER BY T.CODIGO");
        if (record != null) recordQuery.setObject(1, record);
        records = recordQuery.executeQuery();
    }

    /** Reads the options that follow the common arguments. */
    protected void loadOptions(Iterator i) {
    }

    /** The price a line is valued at: its own. */
    protected BigDecimal effectivePrice(SQLQuery query, BigDecimal basePrice) {
        return basePrice;
    }

    /** The delivery note lines of a record (salesQuery), unless left out. */
    protected void buildSalesQuery() throws SQLException {
        if (!salesEnabled) return;
        boolean invoicePeriod = "F".equals(invoiceType) && (invoiceFrom != null || invoiceTo != null);
        StringBuilder sb = new StringBuilder("SELECT ARTICULO,ARTSERIE,A.FAMILIA,A.UNICAJA,A.PVENTA1,B.CAMBIO,B.DTOCOM,B.DTOESP,B.DTOPPAG,"
                + "UNIDADES,CAJAS,PRECIO,DESCUENTO FROM VENALBLIN,VENALBARANES B,ARTICULOS A");
        if (invoicePeriod) sb.append(",VENFACTURAS F");
        if (typeCheck != null) sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
        sb.append(" WHERE ANYO=B.ANYO AND SERIE=B.SERIE AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO AND TIPOLIN<>'V'");
        if (invoicePeriod) sb.append(" AND B.FACANYO=F.ANYO AND B.FACSERIE=F.SERIE AND B.FACNUMERO=F.NUMERO");
        if (typeCheck != null) sb.append(" AND TIPOS_COMPROBAR");
        if (article == null && !articleOptional) sb.append(" AND ARTICULO<>NULL");
        if ("P".equals(invoiceType)) sb.append(" AND B.FACANYO=NULL");
        if ("F".equals(invoiceType)) sb.append(" AND B.FACANYO<>NULL");
        if ("F".equals(invoiceType) && invoiceFrom != null) sb.append(" AND F.FECHA>=?");
        if ("F".equals(invoiceType) && invoiceTo != null) sb.append(" AND F.FECHA<=?");
        if (project != null) sb.append(" AND B.PROYECTO=").append(project);
        if (warehouse != null) sb.append(" AND ALMACEN=").append(warehouse);
        if (family != null) sb.append(" AND A.FAMILIA=?");
        if (article != null) sb.append(" AND ARTICULO=?");
        sb.append(" AND B.").append(column).append("=?");
        if (dateFrom != null) sb.append(" AND FECHA>'").append(dateFrom).append("'");
        if (dateTo != null) sb.append(" AND FECHA<'").append(dateTo).append("'");
        salesQuery = createQuery(sb.toString());
        int index = 1;
        if (typeCheck != null) salesQuery.set(index++, typeValue);
        if (typeCheck != null) salesQuery.set(index++, typeCheck);
        if ("F".equals(invoiceType) && invoiceFrom != null) salesQuery.set(index++, invoiceFrom);
        if ("F".equals(invoiceType) && invoiceTo != null) salesQuery.set(index++, invoiceTo);
        if (family != null) salesQuery.set(index++, family);
        if (article != null) salesQuery.set(index++, article);
        salesParamCount = index;
    }

    /** The ticket lines of a record (ticketsQuery): the sales agents have none. */
    protected void buildTicketsQuery() throws SQLException {
    }

    /** The job materials of a record (workQuery): the sales agents have none. */
    protected void buildWorkQuery() throws SQLException {
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        while (pending.isEmpty() && records != null && records.next()) {
            Map<String, BigDecimal[]> totals = new TreeMap<>();
            Object code = records.getObject(1);
            add(salesQuery, salesParamCount, code, totals);
            add(ticketsQuery, ticketsParamCount, code, totals);
            add(workQuery, workParamCount, code, totals);
            for (Map.Entry<String, BigDecimal[]> e : totals.entrySet()) {
                SQLRow row = createRow(rowType);
                row.set("CODIGO", code);
                row.set("NOMBRE", records.getString(2));
                row.set("ARTICULO", e.getKey());
                row.set("UNIDADES", e.getValue()[0]);
                row.set("CAJAS", e.getValue()[1].intValue());
                row.set("IMPORTE", e.getValue()[2]);
                pending.add(row);
            }
        }
        return pending.poll();
    }

    /** Adds the lines of the record to the totals of their articles. */
    private void add(SQLQuery query, int paramCount, Object code, Map<String, BigDecimal[]> totals) {
        if (query == null) return;
        query.set(paramCount, code);
        for (query.run(); query.hasNext(); query.next()) {
            String key = query.getString("ARTICULO") == null ? "" : query.getString("ARTICULO");
            BigDecimal[] t = totals.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal units = value(query, "UNIDADES");
            BigDecimal amount = AmountMath.applyDiscount(units, effectivePrice(query, value(query, "PRECIO")), value(query, "DESCUENTO"));
            amount = AmountMath.applyDiscounts(amount, 2, value(query, "B.DTOCOM"), value(query, "B.DTOESP"), value(query, "B.DTOPPAG"));
            BigDecimal rate = value(query, "B.CAMBIO");
            if (rate.signum() != 0) amount = amount.divide(rate, 2, RoundingMode.HALF_UP);
            t[0] = t[0].add(units);
            t[1] = t[1].add(value(query, "CAJAS"));
            t[2] = t[2].add(amount);
        }
    }

    /** A number column of the current line, zero when the query has no such column or no value. */
    private static BigDecimal value(SQLQuery query, String column) {
        for (int i = 1; i <= query.getColumnCount(); i++)
            if (column.equals(query.getColumnName(i))) {
                Object v = query.get(i);
                return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            }
        return BigDecimal.ZERO;
    }

    @Override
    public void close() {
        closeQuietly(salesQuery);
        closeQuietly(ticketsQuery);
        closeQuietly(workQuery);
        salesQuery = ticketsQuery = workQuery = null;
        closeQuietly(recordQuery);
        recordQuery = null;
        records = null;
        pending.clear();
    }
}
