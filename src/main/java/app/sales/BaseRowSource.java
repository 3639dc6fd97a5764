package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_AVISOSPRN (year, number, format): the data to print a notice (AVISOS), its columns and the
 * print FORMATO. {@link #open} reads the call's arguments and {@link #loadPart} queues the rows of
 * a part, which {@link #nextRow} hands out; a null format keeps the one of the previous part.
 * PartPrintRows (INF_CONTRATOS_AVISOS) prints the notices of the contracts through it.
 */
public class BaseRowSource extends Procedure {
    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();
    private Integer format;

    @Override
    public void execute(XArray params) throws SQLException {
        open(params);
    }

    /** Reads the call's arguments and loads the part they name. */
    public void open(XArray params) throws SQLException {
        Iterator<Object> it = params.iterator();
        loadPart((Integer) it.next(), (Integer) it.next(), (Integer) it.next());
    }

    /** Queues the notice of the year and number for printing in the format. */
    protected void loadPart(Integer year, Integer number, Integer format) throws SQLException {
        load("SELECT * FROM AVISOS WHERE ANYO=? AND NUMERO=?", format, year, number);
    }

    /** Queues the rows of the select, each with the format. */
    protected void load(String select, Integer format, Object... key) throws SQLException {
        if (format != null) this.format = format;
        try (PreparedStatement ps = prepare(select)) {
            for (int i = 0; i < key.length; i++) ps.setObject(i + 1, key[i]);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            SQLRowType type = new SQLRowType();
            for (int i = 1; i <= md.getColumnCount(); i++) type.add(md.getColumnLabel(i), md.getColumnType(i));
            type.add("FORMATO", Types.INTEGER);
            while (rs.next()) {
                SQLRow row = createRow(type);
                row.set(rs);
                row.set("FORMATO", this.format);
                rows.add(row);
            }
        }
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        return rows.poll();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
