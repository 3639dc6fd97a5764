package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * PCOSTE_ACTUALIZAR (table, date column, article, from, to, cost price), as CostPriceUpdateDialog
 * calls it: sets the cost price (PCOSTE) of every line of the table of the article dated within
 * the range, both ends included and either left open when null.
 */
public class CostPriceUpdate extends Procedure {
    @Override
    public void execute(XArray args) throws SQLException {
        String table = (String) args.get(0);
        String dateColumn = (String) args.get(1);
        XDate from = XDate.get(args.get(3));
        XDate to = XDate.get(args.get(4));
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET PCOSTE=? WHERE ARTICULO=?");
        if (from != null) sql.append(" AND ").append(dateColumn).append(">=?");
        if (to != null) sql.append(" AND ").append(dateColumn).append("<=?");
        try (PreparedStatement ps = prepare(sql.toString())) {
            int i = 1;
            ps.setObject(i++, args.get(5));
            ps.setObject(i++, args.get(2));
            if (from != null) ps.setObject(i++, from);
            if (to != null) ps.setObject(i++, to);
            ps.executeUpdate();
        }
    }
}
