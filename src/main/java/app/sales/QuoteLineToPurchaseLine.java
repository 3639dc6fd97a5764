package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * PRESUPLIN_COMPEDLIN (quote year, series, number, line, order year, series, number): orders from
 * the supplier what a quote line needs, adding its article (or its name) and units as a line of
 * the purchase order, priced from the supplier's tariff.
 */
public class QuoteLineToPurchaseLine extends PurchaseReviewOrderLine {
    @Override
    public void execute(XArray args) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT ARTICULO,NOMBRE,UNIDADES FROM PRESUPLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?")) {
            for (int i = 0; i < 4; i++) ps.setObject(i + 1, args.get(i));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) throw new SQLException("No existe la línea del presupuesto.");
            addOrderLine((Integer) args.get(4), (String) args.get(5), (Integer) args.get(6), rs.getString("ARTICULO"),
                    rs.getString("ARTICULO") == null ? rs.getString("NOMBRE") : null, rs.getBigDecimal("UNIDADES"));
        }
    }
}
