/*
 * Records the difference between a counted stock and the stock BoxCalculator reports for an
 * article, series, warehouse and date. The difference is stored as an adjustment line in AJUSLIN
 * under an AJUSTES header keyed by warehouse and date. execute unpacks the arguments, where the
 * series is optional, and calls adjust with movement type 1. adjust stores the key in fields that
 * every helper reads, loads the AccountingPoster header, computes the differences, and then
 * applies them. An existing line for the same key accumulates the difference and is deleted when
 * the total reaches zero; otherwise a new line is inserted. Statements and helper objects are
 * created on first use and released by close.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class StockAdjuster extends Procedure {

	private PreparedStatement insertStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement deleteStatement;
	private PreparedStatement selectStatement;
	private BoxCalculator stockRecord;
	private AccountingPoster headerRecord;
	private AdjustmentLines adjustmentLine;

	private String articleCode;
	private String articleSeries;
	private Integer warehouse;
	private Integer movementType;
	private XDate adjustmentDate;
	private BigDecimal unitDifference;
	private int boxDifference;

	@Override
	public void execute(XArray _data) throws SQLException {
		Iterator<Object> iter = _data.iterator();
		String articulo = (String) iter.next();
		Object series = iter.next();
		String serie;
		Integer almacen;
		// An Integer in second position means the series was omitted. Example: ("A1", 3, date, 10,
		// 2) gives serie null and almacen 3.
		if (series instanceof Integer) {
			serie = null;
			almacen = (Integer) series;
		} else {
			serie = (String) series;
			almacen = (Integer) iter.next();
		}
		XDate fecha = (XDate) iter.next();
		BigDecimal udsContadas = (BigDecimal) iter.next();
		int cajContadas = (Integer) iter.next();
		assert !iter.hasNext();
		adjust(articulo, serie, almacen, fecha, Integer.valueOf(1), udsContadas, cajContadas);
	}

	public void adjust(String _articulo, String _serie, Integer _almacen, XDate _fecha, Integer _tipo, BigDecimal _udsContadas, int _cajContadas) throws SQLException {
		articleCode = _articulo;
		articleSeries = _serie;
		warehouse = _almacen;
		adjustmentDate = _fecha;
		movementType = _tipo;
		// The key fields must be set before these calls, since the helpers and queries read them
		// instead of taking parameters.
		ensureHeaderLoaded();
		computeDifferences(_udsContadas, _cajContadas);
		applyDifferences();
	}

	private void computeDifferences(BigDecimal _udsContadas, int _cajContadas) throws SQLException {
		if (stockRecord == null) {
			stockRecord = new BoxCalculator();
			stockRecord.attach(this);
		}
		stockRecord.query(articleCode, articleSeries, warehouse, adjustmentDate);
		SQLRow row = stockRecord.nextRow();
		BigDecimal udsStock = row.getBigDecimal("STOCKUNI");
		int cajStock = row.getInt("STOCKCAJ");
		// Example: counting 12 units against 10 in stock gives +2; counting 1 box against 3 gives
		// -2.
		unitDifference = _udsContadas.subtract(udsStock);
		boxDifference = _cajContadas - cajStock;
	}

	private void applyDifferences() throws SQLException {
		// With no difference, nothing is written, not even a header.
		if (unitDifference.signum() == 0 && boxDifference == 0) {
			return;
		}
		/*
		 * Busca la línea de ajustes de este almacén, fecha, artículo, serie y
		 * tipo de movimiento. Si la encuentra, acumula las diferencias de
		 * stock: si las acumuladas son de cero unidades y cero cajas, elimina
		 * la línea de ajustes e intenta eliminar la cabecera; en caso
		 * contrario actualiza la línea con las acumuladas. Si no la encuentra,
		 * crea la línea (y antes la cabecera si no existe).
		 */
		if (updateHeaderRow()) {
			ResultSet rsLin = queryPendingLines();
			try {
				if (rsLin.next()) {
					accumulateLine(rsLin);
				} else {
					insertLine();
				}
			} finally {
				// The line cursor is closed even when accumulating or inserting throws.
				rsLin.close();
			}
		} else {

			// When no header matched, there can be no line under it, so the header is inserted
			// before the line.
			insertHeader();
			insertLine();
		}
	}

	private boolean updateHeaderRow() throws SQLException {
		if (updateStatement == null) {
			updateStatement = prepare("UPDATE AJUSTES WHERE ALMACEN=? AND FECHA=?");
		}
		updateStatement.setObject(1, warehouse);
		updateStatement.setObject(2, adjustmentDate);
		// A positive affected-row count is taken to mean the AJUSTES header for this warehouse and
		// date exists.
		return updateStatement.executeUpdate() > 0;
	}

	private ResultSet queryPendingLines() throws SQLException {
		if (selectStatement == null) {
			selectStatement = prepare("SELECT EXCLUSIVE * FROM AJUSLIN ORDER BY ALMACEN,FECHA,ARTICULO,ARTSERIE,TIPO,LINEA INDEX ALMACEN=?,FECHA=?,ARTICULO=?,ARTSERIE=?,TIPO=?");
			// Only the first matching line is read, so a fetch size of one is enough.
			selectStatement.setFetchSize(1);
		}
		int i = 1;
		selectStatement.setObject(i++, warehouse);
		selectStatement.setObject(i++, adjustmentDate);
		selectStatement.setObject(i++, articleCode);
		selectStatement.setObject(i++, articleSeries);
		selectStatement.setObject(i++, movementType);
		return selectStatement.executeQuery();
	}

	private void accumulateLine(ResultSet _line) throws SQLException {
		// The stored totals are added to the new difference. Example: a line holding -2 units
		// meeting a new +2 nets to 0 units, and if boxes also net to 0 the line is deleted.
		unitDifference = unitDifference.add(_line.getBigDecimal("UNIDADES"));
		boxDifference += _line.getInt("CAJAS");
		boolean eliminar = unitDifference.signum() == 0 && boxDifference == 0;
		if (adjustmentLine == null) {
			adjustmentLine = new AdjustmentLines();
			adjustmentLine.attach(this);
		}
		adjustmentLine.clear();
		SQLRow r = adjustmentLine.getBufferRow();
		r.set(_line);
		if (eliminar) {
			adjustmentLine.delete();
			if (deleteStatement == null) {
				deleteStatement = prepare("DELETE FROM AJUSTES WHERE ALMACEN=? AND FECHA=?");
			}
			deleteStatement.setObject(1, warehouse);
			deleteStatement.setObject(2, adjustmentDate);
			// Any SQLException from deleting the header is swallowed, so the line deletion stands
			// whether or not the header could be removed.
			try {
				deleteStatement.executeUpdate();
			} catch (SQLException e) {
			}
		} else {
			// The updated row starts as a copy of the loaded line. Only the key fields and the
			// accumulated totals are then overwritten.
			SQLRow updated = adjustmentLine.getRow();
			updated.set(r);
			updated.set("ARTICULO", articleCode);
			updated.set("ARTSERIE", articleSeries);
			updated.set("TIPO", movementType);
			updated.set("UNIDADES", unitDifference);
			updated.set("CAJAS", Integer.valueOf(boxDifference));
			adjustmentLine.update();
		}
	}

	private void insertHeader() throws SQLException {
		if (insertStatement == null) {
			insertStatement = prepare("INSERT INTO AJUSTES (ALMACEN,FECHA) VALUES (?,?)");
		}
		insertStatement.setObject(1, warehouse);
		insertStatement.setObject(2, adjustmentDate);
		insertStatement.executeUpdate();
	}

	private void insertLine() throws SQLException {
		if (adjustmentLine == null) {
			adjustmentLine = new AdjustmentLines();
			adjustmentLine.attach(this);
		}
		adjustmentLine.clear();
		// A new line carries only the key and the current differences; the other columns keep
		// whatever clear left in the row.
		SQLRow row = adjustmentLine.getRow();
		row.set("ALMACEN", warehouse);
		row.set("FECHA", adjustmentDate);
		row.set("ARTICULO", articleCode);
		row.set("ARTSERIE", articleSeries);
		row.set("TIPO", movementType);
		row.set("UNIDADES", unitDifference);
		row.set("CAJAS", Integer.valueOf(boxDifference));
		adjustmentLine.insert();
	}

	private void ensureHeaderLoaded() throws SQLException {
		if (headerRecord == null) {
			headerRecord = new AccountingPoster();
			headerRecord.attach(this);
		}
		headerRecord.loadHeader();
	}

	@Override
	public void close() {
		closeQuietly(insertStatement);
		insertStatement = null;
		closeQuietly(updateStatement);
		updateStatement = null;
		closeQuietly(deleteStatement);
		deleteStatement = null;
		closeQuietly(selectStatement);
		selectStatement = null;
		closeQuietly(stockRecord);
		closeQuietly(headerRecord);
		closeQuietly(adjustmentLine);
	}

}
