package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * XNEW_VENPEDIDO (header[, lines]): creates a sales order (VENPEDIDOS) from a map of its columns,
 * and its lines (VENPEDLIN) from a list of maps, as XDEL_VENPEDIDO (DeleteOrderProcedure) deletes
 * one. ANYO and NUMERO must be null: the year is the one of FPEDIDO (today when not given) and the
 * number the next of the year and series; lines are numbered in order. Returns ANYO, SERIE and
 * NUMERO.
 */
public class SalesOrderCreator extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
    }

    {
        setRowType(rowType);
    }

    private FiscalYearResolver years;
    private OrderLineManager orders;
    private LineEditor lines;
    private SQLRow result;

    @Override
    public void execute(XArray parameters) throws SQLException {
        if (parameters.isEmpty() || parameters.size() > 2 || !(parameters.get(0) instanceof XMap))
            throw new SQLException("XNEW_VENPEDIDO admite un parámetro de tipo 'Map' con los datos del pedido y otro opcional con sus líneas.");
        XMap values = (XMap) parameters.get(0);
        for (String key : new String[] {"ANYO", "NUMERO"})
            if (values.get(key) != null) throw new SQLException("La columna " + key + " debe ser NULL.");
        XDate date = values.getDate("FPEDIDO") == null ? new XDate() : values.getDate("FPEDIDO");
        if (years == null) {
            years = new FiscalYearResolver();
            years.attach(this);
            orders = new OrderLineManager();
            orders.attach(this);
            lines = new LineEditor();
            lines.attach(this);
        }
        orders.loadHeaders("VENPEDIDOS");
        orders.clear();
        SQLRow order = orders.getRow();
        order.set(values);
        order.set("ANYO", years.yearOf(date));
        order.set("FPEDIDO", date);
        orders.save();
        if (parameters.size() == 2 && parameters.get(1) != null) {
            lines.open("VENPEDLIN");
            for (Object item : (XArray) parameters.get(1)) {
                lines.clear();
                SQLRow line = lines.getRow();
                line.set((XMap) item);
                for (String key : new String[] {"ANYO", "SERIE", "NUMERO"}) line.set(key, order.get(key));
                line.setNull("LINEA");
                line.set("SERVIDO", Boolean.FALSE);
                lines.insert();
            }
        }
        result = createRow(rowType);
        for (String key : new String[] {"ANYO", "SERIE", "NUMERO"}) result.set(key, order.get(key));
    }

    @Override
    public SQLRow nextRow() {
        SQLRow row = result;
        result = null;
        return row;
    }

    @Override
    public void close() {
        closeQuietly(years);
        closeQuietly(orders);
        closeQuietly(lines);
    }
}
