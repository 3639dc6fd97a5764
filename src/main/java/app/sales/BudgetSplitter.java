/*
 * Moves part of the units and boxes of selected budget lines (PRESUPLIN) from one budget into
 * another, optionally creating the destination budget header first. execute unpacks ten arguments
 * and checks that the source header's client still matches the caller's. It then clears the header
 * and line helpers and processes each line. For each line, the source line is reduced or deleted,
 * and a copy carrying the split quantities is inserted under the destination. Any mismatch with
 * the caller's values throws "El presupuesto ha sido modificado.". close runs before and after the
 * work, so the line query is prepared afresh for each call.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class BudgetSplitter extends Procedure {

	private PreparedStatement lineQuery;
	private BudgetHeader budgetHeader;
	private BudgetLine budgetLine;

	@Override
	public void execute(XArray _data) throws SQLException {
		Iterator<Object> it = _data.iterator();
		Integer anyo = (Integer) it.next();
		String serie = (String) it.next();
		Integer numero = (Integer) it.next();
		Integer cliente = (Integer) it.next();
		boolean nuevo = (Boolean) it.next();
		Integer anyo2 = (Integer) it.next();
		String serie2 = (String) it.next();
		Integer numero2 = (Integer) it.next();
		XDate fecha24 = (XDate) it.next();
		XArray lineas = (XArray) it.next();
		assert !it.hasNext();
		assert !lineas.isEmpty();
		// Closing first releases the line query left over from a previous call. The helpers are
		// cleared again before use in the steps below.
		close();
		checkBudgetUnchanged(anyo, serie, numero, cliente);
		initBudgetLine();
		if (nuevo) {
			assert numero2 == null;
			// For a new destination, the caller must pass a null number. The header is copied from
			// the source, inserted, and its assigned number is used for all copied lines.
			numero2 = createBudgetHeader(anyo2, serie2, fecha24);
		} else if (sameValue(anyo, anyo2) && sameValue(serie, serie2) && numero.equals(numero2)) {
			throw new SQLException("El número del prespuesto a fraccionar coincide con el del presupuesto destino de la fracción.");
		}
		sortLines(lineas);
		// After the ascending sort, walking the list from the end processes the lines in
		// descending line-number order.
		for (int i = lineas.size() - 1; i >= 0; --i) {
			splitLine(anyo, serie, numero, anyo2, serie2, numero2, fecha24, (XArray) lineas.get(i));
		}
		close();
	}

	private void checkBudgetUnchanged(Integer _anyo, String _serie, Integer _numero, Integer _cliente) throws SQLException {
		if (budgetHeader == null) {
			budgetHeader = new BudgetHeader();
			budgetHeader.attach(this);
		}
		budgetHeader.clear();
		budgetHeader.find(_anyo, _serie, _numero);
		// Only CLIENTE is compared; a different client means the source header changed since the
		// caller read it.
		if (!sameValue(budgetHeader.getRow().get("CLIENTE"), _cliente)) {
			throw new SQLException("El presupuesto ha sido modificado.");
		}
	}

	private void initBudgetLine() throws SQLException {
		if (budgetLine == null) {
			budgetLine = new BudgetLine();
			budgetLine.attach(this);
		}
		budgetLine.clear();
	}

	private Integer createBudgetHeader(Integer _anyo, String _serie, XDate _fecha) throws SQLException {
		// row is a snapshot of the loaded source header. Its values are written back into the
		// helper's row, and then the key, dates, status and totals are reset for the new budget.
		SQLRow row = new SQLRow(budgetHeader.getRow());
		SQLRow r = budgetHeader.getRow();
		r.set(row);
		r.setNull("NUMERO");
		r.set("ANYO", _anyo);
		r.set("SERIE", _serie);
		r.set("FECHA", _fecha);
		r.set("SITUACION", "0");
		r.setNull("FECHAPRES");
		r.setNull("FECHAFIN");
		r.set("TOTALMOB", Amounts.ZERO);
		r.set("TOTAL", Amounts.ZERO);
		budgetHeader.insert();
		// NUMERO is cleared before the insert and read back afterwards, so the method returns
		// whatever number the insert stored in the row.
		return (Integer) r.get("NUMERO");
	}

	private void splitLine(Integer _anyo, String _serie, Integer _numero, Integer _anyo2, String _serie2, Integer _numero2, XDate _fecha2, XArray _order) throws SQLException {
		Iterator<Object> it = _order.iterator();
		Integer linea = (Integer) it.next();
		String articulo = (String) it.next();
		BigDecimal unidades = (BigDecimal) it.next();
		Integer cajas = (Integer) it.next();
		BigDecimal unidades2 = (BigDecimal) it.next();
		Integer cajas2 = (Integer) it.next();
		assert !it.hasNext();
		ResultSet rs = queryLine(_anyo, _serie, _numero, linea, articulo, unidades, cajas);
		// Example: units 10 with a split of 4 leaves 6; boxes 3 with a split of 3 leaves 0, so the
		// source line is kept with 6 units and 0 boxes.
		BigDecimal unidadesAlb = unidades.subtract(unidades2);
		Integer cajasAlb = cajas.intValue() - cajas2.intValue();
		if (unidadesAlb.signum() < 0) {
			throw new SQLException("La fracción no puede superar a las unidades.");
		}
		if (cajasAlb.intValue() < 0) {
			throw new SQLException("La fracción no puede superar a las cajas.");
		}
				/*
				 * Línea del presupuesto original. Si no quedan unidades ni
				 * cajas se elimina la línea; de lo contrario se actualiza con
				 * las unidades y cajas no fraccionadas.
				 */
		budgetLine.getBufferRow().set(rs);
		// The line is deleted only when both units and boxes reach zero.
		if (unidadesAlb.signum() == 0 && cajasAlb.intValue() == 0) {
			budgetLine.delete();
		} else {
			SQLRow row = budgetLine.getRow();
			row.set(rs);
			row.set("UNIDADES", unidadesAlb);
			row.set("CAJAS", cajasAlb);
			budgetLine.update();
		}
				/*
				 * Línea nueva en el presupuesto destino como copia de la
				 * línea existente pero con unidades y cajas de la fracción.
				 */
		SQLRow row = budgetLine.getRow();
		// The copy starts from the locked source line and changes only the key and quantities.
		// Every copied line is given LINEA 1.
		row.set(rs);
		row.set("ANYO", _anyo2);
		row.set("SERIE", _serie2);
		row.set("NUMERO", _numero2);
		row.set("LINEA", Integer.valueOf(1));
		row.set("UNIDADES", unidades2);
		row.set("CAJAS", cajas2);
		budgetLine.insert();
	}

	private ResultSet queryLine(Integer _anyo, String _serie, Integer _numero, Integer _linea, String _articulo, BigDecimal _unidades, Integer _cajas) throws SQLException {
		if (lineQuery == null) {
			lineQuery = prepare("SELECT EXCLUSIVE * FROM PRESUPLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
		}
		int i = 1;
		lineQuery.setObject(i++, _anyo);
		lineQuery.setObject(i++, _serie);
		lineQuery.setObject(i++, _numero);
		lineQuery.setObject(i++, _linea);
		ResultSet rs = lineQuery.executeQuery();
		// The result set is returned still positioned on the line, so splitLine can copy its
		// columns.
		if (!rs.next()) {
			throw new SQLException("El presupuesto ha sido modificado."); // línea no encontrada
		}
		// Article, units and boxes must all equal the caller's values, otherwise the line is
		// treated as modified by someone else.
		if (!sameValue((Object) _articulo, rs.getObject("ARTICULO")) || !sameValue(_unidades, rs.getObject("UNIDADES")) || !sameValue(_cajas, rs.getObject("CAJAS"))) {
			throw new SQLException("El presupuesto ha sido modificado."); // artículo o cantidades distintas
		}
		return rs;
	}

	private void sortLines(XArray _lineas) {
		/*
		 * Ordena las líneas a fraccionar por número de línea ascendente.
		 */
		Collections.sort(_lineas, (a1, a2) -> {
			XArray ord1 = (XArray) a1;
			XArray ord2 = (XArray) a2;
			// The first element of each order is its line number; the comparator subtracts them to
			// sort ascending.
			return ((Integer) ord1.get(0)).intValue() - ((Integer) ord2.get(0)).intValue();
		});
	}

	@Override
	public void close() {
		closeQuietly(lineQuery);
		lineQuery = null;
		closeQuietly(budgetHeader);
		closeQuietly(budgetLine);
	}

}
