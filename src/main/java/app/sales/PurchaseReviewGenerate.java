package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;

/**
 * COMPREVISION_GENERAR (warehouse): makes the purchase forecasts (COMPREVISION) of the articles
 * whose stock in the warehouse (all when null) is below their minimum (ARTICALM.STOCKMIN): the
 * units that bring it up to the maximum (STOCKMAX), or to the minimum when there is none, dated
 * today and by the user.
 */
public class PurchaseReviewGenerate extends Procedure {
    @Override
    public void execute(XArray args) throws SQLException {
        Object warehouse = args.isEmpty() ? null : args.get(0);
        List<Object[]> needs = new ArrayList<>();
        try (PreparedStatement ps = prepare("SELECT ARTICULO,STOCKUNI,STOCKMIN,STOCKMAX FROM ARTICALM WHERE STOCKMIN<>NULL AND STOCKUNI<STOCKMIN"
                + (warehouse == null ? "" : " AND ALMACEN=?"))) {
            if (warehouse != null) ps.setObject(1, warehouse);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                BigDecimal target = rs.getBigDecimal("STOCKMAX") == null ? rs.getBigDecimal("STOCKMIN") : rs.getBigDecimal("STOCKMAX");
                needs.add(new Object[] {rs.getString("ARTICULO"), target.subtract(rs.getBigDecimal("STOCKUNI"))});
            }
        }
        try (PreparedStatement insert = prepareInsert("COMPREVISION", "ARTICULO", "UNIDADES", "USUARIO", "FECHA", "INDEX", "CODIGO")) {
            for (Object[] need : needs) {
                insert.setObject(1, need[0]);
                insert.setObject(2, need[1]);
                insert.setObject(3, getUserName());
                insert.setObject(4, new XDate());
                insert.executeUpdate();
            }
        }
    }
}
