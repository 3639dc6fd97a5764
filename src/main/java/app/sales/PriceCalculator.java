package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_ARTICETIQ (warehouse, label format): the labels pending to print in the warehouse
 * (ARTICETIQ), in code order, with the article's name, measure and notes, the serial's expiry
 * date, the number of copies (NUMERO) and the price shown on the label. LabelPriceRefresher asks
 * it for that price too: the VAT-included sale price, of the serial when it has its own, rounded
 * to cents.
 */
public class PriceCalculator extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("PRECIO", Types.DECIMAL);
        rowType.add("MEDIDA", Types.CHAR);
        rowType.add("CADUCIDAD", Types.DATE);
        rowType.add("OBSERV", Types.CHAR);
    }

    {
        setRowType(rowType);
    }

    private PreparedStatement labels;
    private PreparedStatement serial;
    private ResultSet rows;

    @Override
    public void execute(XArray args) throws SQLException {
        if (labels == null) {
            labels = prepare("SELECT CODIGO,ARTICULO,A.NOMBRE,SERIE,NUMERO,A.PVENTAIVA,A.MEDIDA,A.OBSERV FROM ARTICETIQ,ARTICULOS A"
                    + " WHERE ALMACEN=? AND ARTICULO=A.CODIGO ORDER BY CODIGO");
            serial = prepare("SELECT PVENTAIVA,CADUCIDAD FROM ARTSERIES WHERE ARTICULO=? AND SERIE=?");
        }
        labels.setObject(1, args.get(0));
        rows = labels.executeQuery();
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        if (rows == null || !rows.next()) return null;
        SQLRow row = createRow(rowType);
        for (String column : new String[] {"CODIGO", "ARTICULO", "SERIE", "NUMERO"}) row.set(column, rows, column);
        row.set("NOMBRE", rows, "A.NOMBRE");
        row.set("MEDIDA", rows, "A.MEDIDA");
        row.set("OBSERV", rows, "A.OBSERV");
        BigDecimal price = rows.getBigDecimal("A.PVENTAIVA");
        if (rows.getString("SERIE") != null) {
            serial.setObject(1, rows.getString("ARTICULO"));
            serial.setObject(2, rows.getString("SERIE"));
            try (ResultSet s = serial.executeQuery()) {
                if (s.next()) {
                    row.set("CADUCIDAD", s, "CADUCIDAD");
                    BigDecimal own = s.getBigDecimal("PVENTAIVA");
                    if (own != null && own.signum() != 0) price = own;
                }
            }
        }
        row.set("PRECIO", calculate(rows.getString("ARTICULO"), price));
        return row;
    }

    /** The price shown on the article's label for its VAT-included sale price. */
    public BigDecimal calculate(String article, BigDecimal salePrice) {
        return salePrice == null ? null : salePrice.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public void close() {
        closeQuietly(labels);
        closeQuietly(serial);
        labels = serial = null;
        rows = null;
    }
}
