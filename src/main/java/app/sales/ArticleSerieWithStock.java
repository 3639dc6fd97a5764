package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.Errors;
import lib.util.XArray;

/**
 * Server procedure ARTSERIES_CON_STOCK(article, units per box): the serials of an article that
 * have stock, summed over every warehouse (ARTSERALM), one row each, in serial order: ARTSERIE,
 * STOCKUNI and STOCKCAJ, the boxes of those units as {@link BoxCalculator#computeBoxes} counts
 * them. Serials whose stock is zero or less are left out.
 */
public class ArticleSerieWithStock extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();

    static {
	ROW_TYPE.add("ARTSERIE", Types.CHAR);
	ROW_TYPE.add("STOCKUNI", Types.DECIMAL);
	ROW_TYPE.add("STOCKCAJ", Types.INTEGER);
    }

    private PreparedStatement serials;
    private Iterator<SQLRow> rows;

    public ArticleSerieWithStock() {
	setRowType(ROW_TYPE);
    }

    @Override
    public void execute(XArray parameters) {
	load(parameters.getString(0), parameters.size() > 1 ? parameters.getBigDecimal(1) : null);
    }

    /** Reads the serials of article with stock, which {@link #nextRow()} then returns. */
    public void load(String article, BigDecimal unitsPerBox) {
	try {
	    read(article, unitsPerBox);
	} catch (SQLException e) {
	    throw Errors.unchecked(e);
	}
    }

    private void read(String article, BigDecimal unitsPerBox) throws SQLException {
	if (serials == null)
	    serials = prepare("SELECT SERIE,STOCKUNI,STOCKCAJ FROM ARTSERALM ORDER BY ARTICULO,SERIE,ALMACEN INDEX ARTICULO=?");
	serials.setObject(1, article);
	List<SQLRow> found = new ArrayList<>();
	String serial = null;
	BigDecimal units = BigDecimal.ZERO;
	int boxes = 0;
	try (ResultSet rs = serials.executeQuery()) {
	    while (rs.next()) {
		String next = rs.getString(1);
		if (serial != null && !serial.equals(next)) {
		    addIfStock(found, serial, units, boxes, unitsPerBox);
		    units = BigDecimal.ZERO;
		    boxes = 0;
		}
		serial = next;
		if (rs.getBigDecimal(2) != null)
		    units = units.add(rs.getBigDecimal(2));
		boxes += rs.getInt(3);
	    }
	}
	if (serial != null)
	    addIfStock(found, serial, units, boxes, unitsPerBox);
	rows = found.iterator();
    }

    private void addIfStock(List<SQLRow> found, String serial, BigDecimal units, int boxes, BigDecimal unitsPerBox) {
	if (units.signum() <= 0)
	    return;
	SQLRow row = createRow(ROW_TYPE);
	row.set("ARTSERIE", serial);
	row.set("STOCKUNI", units);
	row.set("STOCKCAJ", BoxCalculator.computeBoxes(units, unitsPerBox, Integer.valueOf(boxes)));
	found.add(row);
    }

    /** The next serial with stock of the last load, or null after the last one. */
    @Override
    public SQLRow nextRow() {
	return rows != null && rows.hasNext() ? rows.next() : null;
    }

    @Override
    public void close() {
	closeQuietly(serials);
	serials = null;
	rows = null;
    }
}
