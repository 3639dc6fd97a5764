/*
 * Produces one profit row per project that is not marked OCULTO and whose CLIENTE is a contact of
 * type C. It can be limited to one client and to a project date range. execute reads five
 * parameters, closes any earlier state, opens the project cursor, and prepares the delivery note
 * and work order queries, all filtered by the expense date range. Each nextRow call resets the
 * shared result row and adds project expenses. It then adds material, labor and expense figures
 * from that project's delivery notes and work orders through ProjectSummary, computes margins, and
 * advances the cursor.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

public class ProjectProfitQuery extends Procedure
{
    /**
     * Project cursor; its current row is the one the next nextRow call reads.
     */
    private SQLQuery rows;
    private PreparedStatement deliveryNotesQuery;
    private PreparedStatement deliveryLinesQuery;
    private PreparedStatement workOrdersQuery;
    private PreparedStatement materialLinesQuery;
    private PreparedStatement laborLinesQuery;
    /**
     * A single row is reused by every nextRow call, so a caller must use it before asking for the
     * next. rowType is static, so class initialization fills it before this initializer runs.
     */
    private final SQLRow resultRow = createRow(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static
    {
        rowType.add("PROYECTO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("NOMBREF", Types.CHAR);
        // The six breakdown columns default to zero, so setDefaults leaves them ready to be added
        // to; the four totals have no default.
        rowType.add("VENTAS_MAT", Types.DECIMAL, Amounts.ZERO);
        rowType.add("VENTAS_MOB", Types.DECIMAL, Amounts.ZERO);
        rowType.add("VENTAS_OTR", Types.DECIMAL, Amounts.ZERO);
        rowType.add("COSTES_MAT", Types.DECIMAL, Amounts.ZERO);
        rowType.add("COSTES_MOB", Types.DECIMAL, Amounts.ZERO);
        rowType.add("COSTES_GAS", Types.DECIMAL, Amounts.ZERO);
        rowType.add("VENTAS", Types.DECIMAL);
        rowType.add("COSTES", Types.DECIMAL);
        rowType.add("BENEFICIO", Types.DECIMAL);
        rowType.add("PORCENT", Types.DECIMAL);
    }

    @Override
    public void execute(XArray params)
    {
        int pi = 0;
        // Parameters in order are client, project date from and to, and expense date from and to;
        // each is treated as no filter when null.
        Integer client = params.getInteger(pi++);
        XDate df = params.getDate(pi++);
        XDate dt = params.getDate(pi++);
        XDate dfg = params.getDate(pi++);
        XDate dtg = params.getDate(pi++);
        assert pi == params.size();

        // Closing first nulls every cursor and statement, which the asserts in the open methods
        // rely on when execute runs again.
        close();
        openProjectCursor(client, df, dt, dfg, dtg);
        // Delivery notes and work orders are filtered by the expense date range, not by the
        // project date range.
        openDeliveryNoteQueries(dfg, dtg);
        openWorkOrderQueries(dfg, dtg);
    }

    private void openProjectCursor(Integer client, XDate df, XDate dt, XDate dfg, XDate dtg)
    {
        assert rows == null;

        // subquery summing each project's expenses within the expense date range
        String gasq = "GASTOS DECIMAL";
        // Lists the arguments for the subquery's placeholders: the outer CODIGO, then one ? per
        // date bound given.
        String parms = "CODIGO";
        StringBuilder b = new StringBuilder();
        b.append("SELECT SUM(IMPORTE) FROM PROYECGAS ");
        b.append("ORDER BY PROYECTO,FECHA,LINEA INDEX PROYECTO=?");
        if (dfg != null)
        {
            parms += ",?";
            b.append(",FECHA>?");
        }
        if (dtg != null)
        {
            parms += ",?";
            b.append(",FECHA<?");
        }
        // With both bounds this builds 'GASTOS DECIMAL','SELECT SUM(IMPORTE) ... INDEX
        // PROYECTO=?,FECHA>?,FECHA<?',CODIGO,?,?, and the two ? are bound on the outer query
        // below. These expense bounds are exclusive.
        gasq = "'" + gasq + "','" + b + "'," + parms;

        b = new StringBuilder();
        b.append("SELECT CODIGO,NOMBRE,FECHA,CLIENTE,C.NOMBREF,Q.GASTOS ");
        b.append("FROM PROYECTOS,CONTACTOS C,QUERY(" + gasq + ") Q ");
        b.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO AND NOT OCULTO ");
        // Project dates are inclusive and are inlined as text rather than bound.
        if (df != null)
            b.append("AND FECHA>='" + df + "' ");
        if (dt != null)
            b.append("AND FECHA<='" + dt + "' ");
        // Without a client, all projects are read in CODIGO order; with one, the CLIENTE index
        // limits the cursor to that client.
        if (client == null)
            b.append("ORDER BY CODIGO");
        else
            b.append("ORDER BY CLIENTE,CODIGO INDEX CLIENTE=" + client);
        rows = createQuery(b.toString());

        // Binds in the same order the ? marks were appended to parms, so the two must stay in
        // step.
        int pindex = 1;
        if (dfg != null)
            rows.set(pindex++, dfg);
        if (dtg != null)
            rows.set(pindex++, dtg);
        rows.run();
    }

    private void openDeliveryNoteQueries(XDate df, XDate dt)
    {
        assert deliveryNotesQuery == null;
        StringBuilder b = new StringBuilder();
        b.append("SELECT ANYO,SERIE,NUMERO,TOTALBARAN,");
        b.append("CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
        b.append("FROM VENALBARANES ");
        if (df != null)
            b.append("WHERE FECHA>='" + df + "' ");
        if (dt != null)
        {
            // The keyword depends on whether the from-date already opened the WHERE clause.
            b.append(df == null ? "WHERE" : "AND");
            b.append(" FECHA<='" + dt + "' ");
        }
        // The index parameter is bound per project in addDeliveryNoteCosts.
        b.append("ORDER BY PROYECTO,ANYO,SERIE,NUMERO ");
        b.append("INDEX PROYECTO=?");
        deliveryNotesQuery = prepare(b.toString());

        String q = "SELECT UNIDADES,PCOSTE FROM VENALBLIN ";
        // Lines of type V and lines without a cost price are left out.
        q += "WHERE TIPOLIN<>'V' AND PCOSTE<>NULL ";
        q += "ORDER BY ANYO,SERIE,NUMERO,LINEA ";
        q += "INDEX ANYO=?,SERIE=?,NUMERO=?";
        deliveryLinesQuery = prepare(q);
    }

    private void addDeliveryNoteCosts(Integer client) throws SQLException
    {
        // Binds the project code that nextRow passes in.
        deliveryNotesQuery.setObject(1, client);
        ResultSet hrs = deliveryNotesQuery.executeQuery();
        while (hrs.next())
        {
            // Each note's TOTALBARAN is the sales amount, and no separate document total is
            // passed, unlike for work orders.
            ProjectSummary.addMaterialMargin(resultRow, deliveryLinesQuery, hrs,
                 hrs.getBigDecimal("TOTALBARAN"), null);
        }
    }

    private void openWorkOrderQueries(XDate df, XDate dt)
    {
        assert workOrdersQuery == null;
        String gasq = "GASTOS DECIMAL";

        // subquery summing each work order's expenses
        String q = "'" + gasq + "','";
        q += "SELECT SUM(IMPORTE) FROM TRABAGAS ";
        q += "ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA ";
        q += "INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?";
        q += "',";
        // The outer work order's three key columns fill the subquery's three placeholders in
        // order.
        q += "ANYO,DEPARTAMENTO,NUMERO";

        StringBuilder b = new StringBuilder();
        b.append("SELECT ANYO,DEPARTAMENTO,NUMERO,IMPORTEFAC,");
        b.append("TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,Q.GASTOS,");
        b.append("CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
        b.append("FROM TRABAJOS,QUERY(" + q + ") Q ");
        if (df != null)
            b.append("WHERE FECHA>='" + df + "' ");
        if (dt != null)
        {
            b.append(df == null ? "WHERE" : "AND");
            b.append(" FECHA<='" + dt + "' ");
        }
        b.append("ORDER BY PROYECTO,ANYO,DEPARTAMENTO,NUMERO ");
        b.append("INDEX PROYECTO=?");
        workOrdersQuery = prepare(b.toString());

        q = "SELECT UNIDADES,PCOSTE FROM TRABAMAT ";
        q += "WHERE PCOSTE<>NULL ";
        q += "ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA ";
        q += "INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?";
        materialLinesQuery = prepare(q);
        
        q = "SELECT HORAS,PCOSTE FROM TRABAMOB ";
        q += "WHERE PCOSTE<>NULL ";
        q += "ORDER BY ANYO,DEPARTAMENTO,NUMERO ";
        q += "INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?";
        laborLinesQuery = prepare(q);
    }

    private void addWorkOrderCosts(Integer client) throws SQLException
    {
        workOrdersQuery.setObject(1, client);
        ResultSet wrs = workOrdersQuery.executeQuery();
        while (wrs.next())
        {
            // PREFACMAT and PREFACMOB take precedence, and a null one falls back to TOTALMAT or
            // TOTALMOB. For example, PREFACMAT null and TOTALMAT 500 gives material 500.
            BigDecimal total = wrs.getBigDecimal("IMPORTEFAC");
            BigDecimal material = wrs.getBigDecimal("PREFACMAT");
            BigDecimal labor = wrs.getBigDecimal("PREFACMOB");
            if (material == null)
                material = wrs.getBigDecimal("TOTALMAT");
            if (labor == null)
                labor = wrs.getBigDecimal("TOTALMOB");

            ProjectSummary.addMaterialMargin(resultRow, materialLinesQuery, wrs, material, total);
            ProjectSummary.addLaborMargin(resultRow, laborLinesQuery, wrs, labor, total);     
            // Work order expenses add to the project expenses already placed in COSTES_GAS by
            // nextRow.
            resultRow.add("COSTES_GAS", wrs.getBigDecimal("Q.GASTOS"));
        }
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        // Null signals that no projects remain.
        if (!rows.hasNext())
            return null;

        Integer client = rows.getInteger("CODIGO");

        // Runs before any add, so the sums start from the zero defaults instead of the previous
        // project's figures.
        resultRow.setDefaults();
        resultRow.set("PROYECTO", client);
        resultRow.set("NOMBRE", rows);
        resultRow.set("FECHA", rows);
        resultRow.set("CLIENTE", rows);
        resultRow.set("NOMBREF", rows, "C.NOMBREF");
        resultRow.add("COSTES_GAS", rows.getBigDecimal("Q.GASTOS"));

        // Both cost passes run before computeMargins, so it sees every addition made for this
        // project.
        addDeliveryNoteCosts(client);
        addWorkOrderCosts(client);
        
        ProjectSummary.computeMargins(resultRow);
        // The cursor advances only after the row is built, since every read above comes from its
        // current row.
        rows.next();
        return resultRow;
    }

    @Override
    public void close()
    {
        // Each member is nulled after closing, so a later execute can reopen everything and its
        // asserts hold.
        closeQuietly(rows);
        rows = null;
        closeQuietly(deliveryNotesQuery);
        deliveryNotesQuery = null;
        closeQuietly(deliveryLinesQuery);
        deliveryLinesQuery = null;
        closeQuietly(workOrdersQuery);
        workOrdersQuery = null;
        closeQuietly(materialLinesQuery);
        materialLinesQuery = null;
        closeQuietly(laborLinesQuery);
        laborLinesQuery = null;
    }
}
