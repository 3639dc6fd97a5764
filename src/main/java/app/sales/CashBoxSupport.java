/*
 * Lists the jobs of TRABAJOS, optionally limited to a date range, and for each one sums its
 * TRABAMAT and TRABAMOB lines into a sale amount and a cost, returning one row with the profit.
 * execute opens the jobs cursor and prepares the two line queries, then each nextRow moves the
 * cursor one job and reuses those statements for that job. nextRow needs execute first, and close
 * drops every statement.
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

/**
 * INF_BENEFICIOS_TRABAJOS (criteria): as the other profit reports (INF_BENEFICIOS_ARTICULOS), for
 * each job (TRABAJOS) dated in a period, the amount of its materials (TRABAMAT) and labour
 * (TRABAMOB) at their sale price, their cost and the profit. The criteria are (FECHAINI,
 * FECHAFIN), each ignored when null.
 */
public class CashBoxSupport extends Procedure {
    /**
     * The first four columns are the ones the jobs query selects; the last three come from the
     * totals.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("DEPARTAMENTO", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("IMPORTE", Types.DECIMAL);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("BENEFICIO", Types.DECIMAL);
    }

    {
        setRowType(rowType);
    }

    /**
     * jobs stays open while rows is read, and materials and labour are bound again for each job.
     */
    private PreparedStatement jobs, materials, labour;
    private ResultSet rows;

    @Override
    public void execute(XArray parameters) throws SQLException {
        XArray criteria = (XArray) parameters.get(0);
        // A null or short criteria array leaves the missing bound null; for example, one element
        // sets only the start date.
        Object from = criteria == null || criteria.size() < 1 ? null : criteria.get(0);
        Object to = criteria == null || criteria.size() < 2 ? null : criteria.get(1);
        // Closes the statements of an earlier run before new ones are prepared.
        close();
        StringBuilder sql = new StringBuilder("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE FROM TRABAJOS");
        if (from != null) sql.append(" WHERE FECHA>=?");
        // With only an end date this gives " WHERE FECHA<=?"; with both dates it gives " WHERE
        // FECHA>=? AND FECHA<=?".
        if (to != null) sql.append(from == null ? " WHERE " : " AND ").append("FECHA<=?");
        jobs = prepare(sql.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO").toString());
        // i follows the placeholders: with both dates the start goes to 1 and the end to 2, and
        // with only an end date the end goes to 1.
        int i = 1;
        if (from != null) jobs.setObject(i++, from);
        if (to != null) jobs.setObject(i, to);
        rows = jobs.executeQuery();
        materials = prepare("SELECT UNIDADES,PRECIO,DESCUENTO,PCOSTE FROM TRABAMAT WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
        labour = prepare("SELECT HORAS,PRECIO,DESCUENTO,PCOSTE FROM TRABAMOB WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        // Also returns null when execute has not run or close has cleared rows.
        if (rows == null || !rows.next()) return null;
        // totals[0] is the sale amount and totals[1] the cost, both started again for each job.
        BigDecimal[] totals = {BigDecimal.ZERO, BigDecimal.ZERO};
        add(materials, totals);
        add(labour, totals);
        SQLRow row = createRow(rowType);
        row.set(rows);
        row.set("IMPORTE", totals[0]);
        row.set("COSTE", totals[1]);
        row.set("BENEFICIO", totals[0].subtract(totals[1]));
        return row;
    }

    /** Adds the amount and the cost of the current job's lines of the statement. */
    private void add(PreparedStatement lines, BigDecimal[] totals) throws SQLException {
        // Binds the job's first three columns (ANYO, DEPARTAMENTO, NUMERO) to the query's three
        // keys, so the jobs SELECT has to keep that column order.
        for (int i = 1; i <= 3; i++) lines.setObject(i, rows.getObject(i));
        try (ResultSet rs = lines.executeQuery()) {
            while (rs.next()) {
                BigDecimal quantity = rs.getBigDecimal(1);
                // A line with no quantity adds to neither total.
                if (quantity == null) continue;
                // A line with no price adds nothing to the amount, and a missing discount counts
                // as zero.
                if (rs.getBigDecimal(2) != null) totals[0] = totals[0].add(AmountMath.applyDiscount(quantity, rs.getBigDecimal(2), zero(rs.getBigDecimal(3))));
                // Each line's cost is rounded on its own, for example 3 × 2.50 = 7.50, and a line
                // with no PCOSTE adds no cost.
                if (rs.getBigDecimal(4) != null) totals[1] = totals[1].add(Amounts.round(quantity.multiply(rs.getBigDecimal(4))));
            }
        }
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public void close() {
        closeQuietly(jobs);
        closeQuietly(materials);
        closeQuietly(labour);
        // Because rows is null afterwards, nextRow returns null until execute runs again.
        jobs = materials = labour = null;
        rows = null;
    }
}
