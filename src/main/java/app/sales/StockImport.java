package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * STOCK_IMPORTAR (warehouse, date, article, serial, units): takes the units counted of an article
 * (or of one of its serials) in the warehouse as its stock, adding the difference to the stock
 * adjustment of that date as STOCK_CERO does.
 */
public class StockImport extends StockZero {
    @Override
    public void execute(XArray args) throws SQLException {
        Integer warehouse = (Integer) args.get(0);
        String article = (String) args.get(2);
        String serial = (String) args.get(3);
        BigDecimal counted = (BigDecimal) args.get(4);
        BigDecimal stock = BigDecimal.ZERO;
        try (PreparedStatement ps = prepare(serial == null ? "SELECT STOCKUNI FROM ARTICALM WHERE ALMACEN=? AND ARTICULO=?"
                : "SELECT STOCKUNI FROM ARTSERALM WHERE ALMACEN=? AND ARTICULO=? AND SERIE=?")) {
            ps.setObject(1, warehouse);
            ps.setObject(2, article);
            if (serial != null) ps.setObject(3, serial);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getBigDecimal(1) != null) stock = rs.getBigDecimal(1);
        }
        if (counted.compareTo(stock) != 0) adjust(warehouse, XDate.get(args.get(1)), article, serial, counted.subtract(stock), 0);
    }
}
