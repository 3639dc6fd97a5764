package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Server procedure STOCK_CALCULAR(article, warehouse [, serial]): the stock of an article, in
 * units (STOCKUNI) and boxes (STOCKCAJ), in one warehouse or, with no warehouse, in all of them;
 * of one serial (ARTSERALM) when a serial is given, else of the article (ARTICALM). The stock
 * kept is the current one, so the date of a query does not change it.
 * Also the box count of a number of units, which every document and report shares.
 */
public class BoxCalculator extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();

    static {
	ROW_TYPE.add("STOCKUNI", Types.DECIMAL);
	ROW_TYPE.add("STOCKCAJ", Types.INTEGER);
    }

    private SQLRow row;
    private boolean ready;

    public BoxCalculator() {
	setRowType(ROW_TYPE);
    }

    @Override
    public void execute(XArray parameters) throws SQLException {
	query(parameters.getString(0), parameters.size() > 2 ? parameters.getString(2) : null,
	      parameters.getInteger(1), null);
    }

    /** Computes the stock that {@link #nextRow()} returns next; null serial or warehouse mean all. */
    public void query(String article, String serial, Integer warehouse, XDate date) throws SQLException {
	StringBuilder sql = new StringBuilder("SELECT STOCKUNI,STOCKCAJ FROM ");
	sql.append(serial == null ? "ARTICALM" : "ARTSERALM").append(" WHERE ARTICULO=?");
	if (serial != null)
	    sql.append(" AND SERIE=?");
	if (warehouse != null)
	    sql.append(" AND ALMACEN=?");
	BigDecimal units = BigDecimal.ZERO;
	int boxes = 0;
	try (PreparedStatement statement = prepare(sql.toString())) {
	    int index = 1;
	    statement.setObject(index++, article);
	    if (serial != null)
		statement.setObject(index++, serial);
	    if (warehouse != null)
		statement.setObject(index++, warehouse);
	    try (ResultSet rows = statement.executeQuery()) {
		while (rows.next()) {
		    if (rows.getBigDecimal(1) != null)
			units = units.add(rows.getBigDecimal(1));
		    boxes += rows.getInt(2);
		}
	    }
	}
	if (row == null)
	    row = createRow(ROW_TYPE);
	row.set("STOCKUNI", units);
	row.set("STOCKCAJ", Integer.valueOf(boxes));
	ready = true;
    }

    /** The row of the last query, once. */
    @Override
    public SQLRow nextRow() {
	boolean wasReady = ready;
	ready = false;
	return wasReady ? row : null;
    }

    /**
     * The boxes that units fill: units over the units per box (its absolute value), rounded half
     * up, so 25 units at 12 a box are 2 boxes and 30 are 3. Without units, or with no units per
     * box (null or zero), the boxes given are kept as they are, null included.
     */
    public static Integer computeBoxes(BigDecimal units, BigDecimal unitsPerBox, Integer boxes) {
	if (units == null || unitsPerBox == null || unitsPerBox.signum() == 0)
	    return boxes;
	return Integer.valueOf(units.divide(unitsPerBox.abs(), 0, RoundingMode.HALF_UP).intValue());
    }
}
