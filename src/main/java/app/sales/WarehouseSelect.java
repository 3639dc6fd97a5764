/*
 * Lists warehouses as rows of CODIGO and NOMBRE. execute runs the query, narrowed to one code when
 * one is given, and nextRow turns each result row into an SQLRow until the results run out.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * ALMACEN_SELECT ([warehouse]): the warehouses (ALMACENES) to choose from, CODIGO and NOMBRE in
 * code order; with a code, only that one.
 */
public class WarehouseSelect extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
    }

    {
        setRowType(rowType);
    }

    private PreparedStatement select;
    private ResultSet rows;

    @Override
    public void execute(XArray args) throws SQLException {
        Object code = args.isEmpty() ? null : args.get(0);
        // The SQL text changes with the code, so the statement of an earlier call is closed and a
        // new one is prepared each time.
        closeQuietly(select);
        select = prepare("SELECT CODIGO,NOMBRE FROM ALMACENES" + (code == null ? "" : " WHERE CODIGO=?") + " ORDER BY CODIGO");
        if (code != null) select.setObject(1, code);
        rows = select.executeQuery();
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        // Null before any execute, after close, or once the results are exhausted.
        if (rows == null || !rows.next()) return null;
        SQLRow row = createRow(rowType);
        row.set(rows);
        return row;
    }

    @Override
    public void close() {
        closeQuietly(select);
        select = null;
        rows = null;
    }
}
