package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * PRECIOS_CALCULAR (document, supplier, date, number, write, update sale prices, confirm,
 * financial expenses %, other expenses %): the cost prices that a purchase delivery note
 * (COMALBLIN of PROVEEDOR, FECHA, NUMERO) gives its articles: the line's net price in the note's
 * currency (CAMBIO), plus both expenses. Returns one row for each article whose cost changes
 * (ARTICULO, COSTE, NUEVOCOSTE); with write it stores the cost in COSTEBRUTO, except for
 * articles of manual cost, and with sale prices it also sets PVENTA1 to PVENTA5 from the
 * article's margins. Confirm only returns the changes. With no supplier, each article's last
 * delivery-note line gives its cost.
 */
public class PricesCalc extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("COSTE", Types.DECIMAL);
        rowType.add("NUEVOCOSTE", Types.DECIMAL);
    }

    {
        setRowType(rowType);
    }

    private final ArrayDeque<SQLRow> changes = new ArrayDeque<>();

    @Override
    public void execute(XArray args) throws SQLException {
        changes.clear();
        boolean write = Boolean.TRUE.equals(args.get(4)) && !Boolean.TRUE.equals(args.get(6));
        boolean sales = Boolean.TRUE.equals(args.get(5));
        BigDecimal expenses = percent(args.get(7)).add(percent(args.get(8)));
        // With no document (the menu's process) each article takes the cost of its last purchase line.
        boolean last = args.get(1) == null;
        try (PreparedStatement lines = prepare("SELECT ARTICULO,PRECIO,DESCUENTO,C.CAMBIO,A.COSTEBRUTO,A.COSTEMANUAL,"
                + "A.MARGEN1,A.MARGEN2,A.MARGEN3,A.MARGEN4,A.MARGEN5,A.PVENTA1,A.PVENTA2,A.PVENTA3,A.PVENTA4,A.PVENTA5 FROM COMALBLIN,COMALBARANES C,ARTICULOS A WHERE "
                + (last ? "" : "PROVEEDOR=? AND FECHA=? AND NUMERO=? AND ") + "C.PROVEEDOR=PROVEEDOR AND C.FECHA=FECHA"
                + " AND C.NUMERO=NUMERO AND ARTICULO=A.CODIGO" + (last ? " ORDER BY ARTICULO,FECHA DESC,LINEA DESC" : ""))) {
            if (!last) {
                lines.setObject(1, args.get(1));
                lines.setObject(2, XDate.get(args.get(2)));
                lines.setObject(3, args.get(3));
            }
            ResultSet rs = lines.executeQuery();
            String previous = null;
            while (rs.next()) {
                if (last && rs.getString("ARTICULO").equals(previous)) continue;
                previous = rs.getString("ARTICULO");
                BigDecimal rate = rs.getBigDecimal("C.CAMBIO");
                BigDecimal cost = AmountMath.applyDiscountRate(rs.getBigDecimal("PRECIO"), percent(rs.getBigDecimal("DESCUENTO")));
                if (rate != null && rate.signum() != 0) cost = cost.divide(rate, 6, RoundingMode.HALF_UP);
                cost = cost.add(cost.multiply(expenses).divide(Amounts.HUNDRED, 4, RoundingMode.HALF_UP)).setScale(4, RoundingMode.HALF_UP);
                BigDecimal old = rs.getBigDecimal("A.COSTEBRUTO");
                if (old != null && old.compareTo(cost) == 0) continue;
                SQLRow row = createRow(rowType);
                row.set("ARTICULO", rs, "ARTICULO");
                row.set("COSTE", old);
                row.set("NUEVOCOSTE", cost);
                changes.add(row);
                if (write && !rs.getBoolean("A.COSTEMANUAL")) store(rs, cost, sales);
            }
        }
    }

    private static BigDecimal percent(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private void store(ResultSet line, BigDecimal cost, boolean sales) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ARTICULOS SET COSTEBRUTO=?");
        if (sales) for (int i = 1; i <= 5; i++) sql.append(",PVENTA").append(i).append("=?");
        try (PreparedStatement update = prepare(sql.append(" WHERE CODIGO=?").toString())) {
            int p = 1;
            update.setObject(p++, cost);
            // A price without a margin keeps its value, as the family's margins leave it.
            if (sales)
                for (int i = 1; i <= 5; i++)
                    update.setObject(p++, AmountMath.computePriceWithMarginDefault(false, 2, cost, line.getBigDecimal("A.MARGEN" + i), line.getBigDecimal("A.PVENTA" + i)));
            update.setObject(p, line.getString("ARTICULO"));
            update.executeUpdate();
        }
    }

    @Override
    public SQLRow nextRow() {
        return changes.poll();
    }
}
