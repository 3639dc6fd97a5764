package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Base of the record reports (GEST_INF_FICHAS_...): one row per record of a contact table
 * (suppliers here; clients and representatives in the subclasses) with its CONTACTOS data and the
 * columns that the report adds, each followed by its detail rows, which carry only the detail
 * columns. Called with one XMap of filters: INICIO and FIN bound the codes.
 */
public class ReportConfigBase extends Procedure {

    private final String table;
    private final String contactType;
    private final List<String[]> columns = new ArrayList<>();
    private final SQLRowType recordColumns = new SQLRowType();
    /** The columns of the detail rows. */
    protected final SQLRowType detailColumns = new SQLRowType();
    private final Map<String, SQLQuery> details = new LinkedHashMap<>();
    private final LinkedList<SQLRow> pending = new LinkedList<>();
    private SQLQuery query;

    public ReportConfigBase() {
        this("PROVEEDORES", "P");
    }

    protected ReportConfigBase(String table, String contactType) {
        this.table = table;
        this.contactType = contactType;
        addColumn("CODIGO", Types.INTEGER);
        for (String name : new String[] {"NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
                "PROVINCIA", "PAIS", "CODPAIS", "DNICIF", "TELEFONO1", "TELEFONO2", "FAX", "EMAIL", "WEB", "CONTACTO"})
            addColumnAs("X." + name, name, Types.CHAR);
    }

    /** A column of the record read from the record's table under its own name. */
    protected void addColumn(String name, int type) {
        addColumnAs(name, name, type);
    }

    /** A column of the record read from expression (a joined table's column) under name. */
    protected void addColumnAs(String expression, String name, int type) {
        columns.add(new String[] {expression, name});
        recordColumns.add(name, type);
    }

    @Override
    public void execute(XArray params) {
        close();
        SQLRowType type = new SQLRowType();
        for (SQLRowType part : new SQLRowType[] {recordColumns, detailColumns})
            for (int i = 1; i <= part.getColumnCount(); i++)
                type.add(part.getName(i), part.getType(i));
        setRowType(type);
        applyMap((XMap) params.get(0));
    }

    /** Builds and runs the query of the records with the filters of map. */
    protected void applyMap(XMap map) {
        StringBuilder fields = new StringBuilder(), from = new StringBuilder(), where = new StringBuilder();
        appendSql(map, fields, from, where);
        query = prepareQuery("SELECT " + fields + " FROM " + from + " WHERE " + where + " ORDER BY CODIGO");
        query.set(1, contactType);
        int i = 2;
        if (map.get("INICIO") != null)
            query.set(i++, map.get("INICIO"));
        if (map.get("FIN") != null)
            query.set(i++, map.get("FIN"));
        query.run();
    }

    /** Adds the columns, tables and conditions of the records' query; a subclass adds its own after these. */
    protected void appendSql(XMap map, StringBuilder fields, StringBuilder from, StringBuilder where) {
        for (String[] column : columns)
            fields.append(fields.length() == 0 ? "" : ",").append(column[0]);
        from.append(table).append(",CONTACTOS X");
        where.append("?=X.TIPO AND CODIGO=X.CODIGO");
        if (map.get("INICIO") != null)
            where.append(" AND CODIGO>=?");
        if (map.get("FIN") != null)
            where.append(" AND CODIGO<=?");
    }

    /** Hook run on each record before its detail rows are read: a subclass adds them. */
    protected void applyQuery(SQLQuery q) {
    }

    protected SQLQuery prepareQuery(String sql) {
        return createQuery(sql);
    }

    /** Adds a row after the current record. */
    protected void addRow(SQLRow row) {
        pending.add(row);
    }

    /** Adds after the current record a detail row for each row of q, read by {@link #nextRow(String)}. */
    protected void addDetail(String name, SQLQuery q) {
        details.put(name, q);
    }

    /** The detail row of the current row of the named detail; past its end, its closing row or null. */
    protected SQLRow nextRow(String name) throws SQLException {
        return null;
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        while (pending.isEmpty() && query != null && query.hasNext()) {
            SQLRow record = newRow();
            for (String[] column : columns)
                record.set(column[1], query, column[0]);
            pending.add(record);
            details.clear();
            applyQuery(query);
            for (Map.Entry<String, SQLQuery> detail : details.entrySet()) {
                for (; detail.getValue().hasNext(); detail.getValue().next())
                    pending.add(nextRow(detail.getKey()));
                SQLRow last = nextRow(detail.getKey());
                if (last != null && last.toArray().length > 0 && !isEmpty(last))
                    pending.add(last);
            }
            query.next();
        }
        return pending.poll();
    }

    private static boolean isEmpty(SQLRow row) {
        for (Object value : row.toArray())
            if (value != null)
                return false;
        return true;
    }

    @Override
    public void close() {
        closeQuietly(query);
        query = null;
        pending.clear();
        details.clear();
    }
}
