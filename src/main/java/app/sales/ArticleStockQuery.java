/*
 * Sums stock units and boxes over every ARTSERALM row for an article and series, and exposes the
 * totals with the latest entry date as one result row. execute unpacks two or three arguments and
 * calls queryStock, which fills the shared resultRow. nextRow then hands that row out once. The
 * query is prepared on first use and kept until close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

public class ArticleStockQuery extends Procedure {

	private PreparedStatement stockStatement;
	private boolean resultReady;
	private final SQLRow resultRow;

	public ArticleStockQuery() {
		super();
		// The row is created once and reused, so a row obtained earlier is overwritten by the next
		// query.
		resultRow = createRow(resultRowType);
	}

	@Override
	public void execute(XArray _data) throws SQLException {
		int i = 0;
		String articulo = (String) _data.get(i++);
		String serie = (String) _data.get(i++);
		BigDecimal capacidad = null;
		// Capacity is an optional third argument; without it, null is passed on to
		// BoxCalculator.computeBoxes.
		if (i < _data.size()) {
			capacidad = (BigDecimal) _data.get(i++);
		}
		assert i == _data.size();
		queryStock(articulo, serie, capacidad);
	}

	public void queryStock(String _articulo, String _serie, BigDecimal _capacidad) throws SQLException {
		if (stockStatement == null) {
			stockStatement = prepare("SELECT STOCKUNI,STOCKCAJ,FECHAENT FROM ARTSERALM ORDER BY ARTICULO,SERIE,ALMACEN INDEX ARTICULO=?,SERIE=?");
		}
		stockStatement.setObject(1, _articulo);
		stockStatement.setObject(2, _serie);
		ResultSet rs = stockStatement.executeQuery();
		BigDecimal stocKUnidades = Amounts.ZERO;
		int stockCajas = 0;
		XDate maxFechaent = null;
		// With no matching rows, the result is units Amounts.ZERO, boxes computed from 0, and a
		// null date.
		while (rs.next()) {
			stocKUnidades = stocKUnidades.add(rs.getBigDecimal(1));
			stockCajas += rs.getInt(2);
			XDate fechaEntrada = (XDate) rs.getObject(3);
			if (fechaEntrada != null) {
				// Null dates are skipped. Example: dates d1, null, d2 with d2 later than d1 yield
				// d2.
				if (maxFechaent == null || maxFechaent.compareTo(fechaEntrada) < 0) {
					maxFechaent = fechaEntrada;
				}
			}
		}
		resultRow.set("STOCKUNI", stocKUnidades);
		resultRow.set("STOCKCAJ", BoxCalculator.computeBoxes(stocKUnidades, _capacidad, Integer.valueOf(stockCajas)));
		resultRow.set("FECHAENT", maxFechaent);
		resultReady = true;
	}

	@Override
	public SQLRow nextRow() {
		// Each query yields its row once. A second nextRow call returns null until the next query.
		boolean rdy = resultReady;
		resultReady = false;
		return rdy ? resultRow : null;
	}

	@Override
	public void close() {
		closeQuietly(stockStatement);
		stockStatement = null;
	}

	/*
	 * Propiedades estáticas
	 */

	private static final SQLRowType resultRowType;

	static {
		// The codes follow java.sql.Types: 3 is DECIMAL, 4 is INTEGER and 91 is DATE.
		resultRowType = new SQLRowType();
		resultRowType.add("STOCKUNI", 3);
		resultRowType.add("STOCKCAJ", 4);
		resultRowType.add("FECHAENT", 91);
	}

}
