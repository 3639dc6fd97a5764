/*
 * Edits the lines of table COMANLIN, keyed by ALMACEN, ZONA, MESA and LINEA, and keeps the TOTAL
 * of the matching COMANDAS row in step with every change. The high-level insert, update and delete
 * first load the stored COMANDAS total into the parent row and then hand the editor to a
 * LineEventListener. The row-level insertRow, updateRow and deleteRow work out the line amount as
 * UNIDADES times the discounted PRECIO, add the signed difference to the parent TOTAL and write
 * that value back. A CANONES command takes its own path: it loads the total and calls
 * rebuildCanons on the listener. Three statements are prepared on first use and closed in close.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class ComandaLine extends AbstractLineEditor implements DocumentLine {
	/**
	 * Each statement is prepared on first use and then reused. close closes it and sets the field
	 * to null, so the next use prepares it again.
	 */
	private PreparedStatement totalQuery, totalUpdate, nameQuery;
	private LineEventListener lineHelper;

	@Override
	public void execute(XArray params) throws SQLException {
		// params.get(0) selects the command. Any other value goes to the inherited handling, after
		// the listener has been created, because insert, update and delete dereference lineHelper.
		if ("CANONES".equals(params.get(0))) {
			importCanones(params);
		} else {
			initLineHelper();
			super.execute(params);
		}
	}

	@Override
	protected void defineRowType(SQLRowType rowType) {
		super.defineRowType(rowType);
		// TOTAL holds the running COMANDAS total in the parent row; loadTotal fills it and
		// saveTotal adjusts it.
		rowType.add("TOTAL", Types.DECIMAL);
		rowType.add("CANONES", Types.BIT);
	}

	@Override
	public void defineTable() throws SQLException {
		String a_str = "ALMACEN,ZONA,MESA,LINEA";
		setTable("COMANLIN", a_str, a_str);
		initLineHelper();
	}

	private void initLineHelper() {
		// The null check keeps one listener per editor, even though both execute and defineTable
		// call this method.
		if (lineHelper == null) {
			lineHelper = new LineEventListener();
			lineHelper.attach(this);
		}
	}

	@Override
	public void insert() throws SQLException {
		SQLRow r = getRow();
		// The parent TOTAL is refreshed from the database before the listener runs, so any diff
		// that saveTotal adds later starts from the stored value.
		loadTotal(r);
		lineHelper.addLine(this);
	}

	@Override
	public void insertRow() throws SQLException {
		SQLRow r = getRow();
		// On insert the whole line amount is the diff. For example, 3 units at a net price of 2.50
		// add 7.50 to the total.
		BigDecimal line_total = lineAmount(r);
		saveTotal(r, line_total);
		fillArticleName(r);
		super.insertRow();
	}

	@Override
	public void update() throws SQLException {
		SQLRow r = getRow();
		loadTotal(r);
		lineHelper.updateLine(this);
	}

	@Override
	public void updateRow() throws SQLException {
		// old/new line amount
		SQLRow r = getRow();
		BigDecimal line_total = lineAmount(r);
		// The buffer row holds the line as it was before the edit, and only the change is applied.
		// Going from 2 to 5 units at a net price of 1.20 gives 6.00 − 2.40 = 3.60 added.
		BigDecimal old_line_total = lineAmount(getBufferRow());
		// update
		BigDecimal diff = line_total.subtract(old_line_total);
		saveTotal(r, diff);
		// The article name is filled in after the total is saved and before super.updateRow, so
		// the row passed on already carries NOMBRE.
		fillArticleName(r);
		super.updateRow();
	}

	@Override
	public void delete() throws SQLException {
		// On delete the values come from the buffer row, which holds the line as stored.
		SQLRow r = getBufferRow();
		loadTotal(r);
		lineHelper.deleteLine(this);
	}

	@Override
	public void deleteRow() throws SQLException {
		// get amount
		SQLRow r = getBufferRow();
		BigDecimal line_total = lineAmount(r);
		// Negating the amount takes the whole line off the total.
		BigDecimal diff = line_total.negate();
		// update
		saveTotal(r, diff);
		super.deleteRow();
	}

	private void loadTotal(SQLRow r) throws SQLException {
		if (totalQuery == null) {
			String str = "SELECT EXCLUSIVE TOTAL FROM COMANDAS WHERE ALMACEN=? AND ZONA=? AND MESA=?";
			totalQuery = prepare(str);
		}
		int param = 1;
		totalQuery.setObject(param++, r.get("ALMACEN"));
		totalQuery.setObject(param++, r.get("ZONA"));
		totalQuery.setObject(param++, r.get("MESA"));
		ResultSet rst = totalQuery.executeQuery();
		rst.next();
		SQLRow i = getParentRow();
		// Copies the TOTAL column of the current result row into the parent row, where saveTotal
		// later adds to it.
		i.set("TOTAL", rst);
	}

	private void saveTotal(SQLRow r, BigDecimal diff) throws SQLException {
		// calculate total
		SQLRow i = getParentRow();
		// The in-memory TOTAL is adjusted first, and that absolute value is written rather than an
		// SQL increment. The parent row must therefore already hold the current total, which
		// loadTotal provides.
		i.add("TOTAL", diff);
		// save
		if (totalUpdate == null) {
			String str = "UPDATE COMANDAS SET TOTAL=? WHERE ALMACEN=? AND ZONA=? AND MESA=?";
			totalUpdate = prepare(str);
		}
		int param = 1;
		totalUpdate.setObject(param++, i.get("TOTAL"));
		totalUpdate.setObject(param++, r.get("ALMACEN"));
		totalUpdate.setObject(param++, r.get("ZONA"));
		totalUpdate.setObject(param++, r.get("MESA"));
		int i1 = totalUpdate.executeUpdate();
		// Zero updated rows means no COMANDAS row matched the line's key, and the change is
		// refused with an SQLException.
		if (i1 == 0) {
			throw new SQLException();
		}
	}

	private BigDecimal lineAmount(SQLRow r) {
		BigDecimal unidades = r.getBigDecimal("UNIDADES");
		BigDecimal net_price = netPrice(r);
		// The product is rounded to two decimals, half up. For example, 3 × 1.235 = 3.705 becomes
		// 3.71.
		return unidades.multiply(net_price).setScale(2,
				RoundingMode.HALF_UP);
	}

	private BigDecimal netPrice(SQLRow r) {
		BigDecimal precio = r.getBigDecimal("PRECIO");
		BigDecimal descuento = r.getBigDecimal("DESCUENTO");
		return AmountMath.applyDiscountRate(precio, descuento);
	}

	@Override
	public String getContactType() {
		return "C";
	}

	@Override
	public Integer getContactCode() {
		// The option value is cast, so it must be an Integer or null, or a ClassCastException is
		// thrown.
		return (Integer) getOption();
	}

	@Override
	public String getCountry() {
		return "ES";
	}

	/**
	 * Comando CANONES con los parametros ALMACEN, ZONA y MESA.
	 */
	private void importCanones(XArray params) throws SQLException {
		// The parameters are positional: the command name, then ALMACEN, ZONA and MESA as
		// integers. When assertions are enabled, the asserts check the name and that nothing is
		// left over.
		int i = 0;
		String str = params.getString(i++);
		assert str.equals("CANONES");
		// defineTable also creates the listener, which this path needs because execute skips
		// initLineHelper for CANONES.
		defineTable();
		SQLRow r = getRow();
		r.set("ALMACEN", params.getInteger(i++));
		r.set("ZONA", params.getInteger(i++));
		r.set("MESA", params.getInteger(i++));
		assert i == params.size();
		// The total is loaded into the parent row before rebuildCanons, in the same way as in
		// insert, update and delete.
		loadTotal(r);
		lineHelper.rebuildCanons(this);
	}

	/**
	 * Rellena el nombre del articulo si la linea no lo tiene.
	 */
	private void fillArticleName(SQLRow r) throws SQLException {
		Object key = r.getString("ARTICULO");
		// The lookup runs only when an article code is present and NOMBRE is null, so a name
		// already on the line is kept.
		if (key != null) {
			if (r.isNull("NOMBRE")) {
				String str = lookupArticleName((String) key);
				r.set("NOMBRE", str);
			}
		}
	}

	private String lookupArticleName(String key) throws SQLException {
		if (nameQuery == null) {
			String str = "SELECT NOMBRE FROM ARTICULOS WHERE CODIGO=?";
			nameQuery = prepare(str);
		}
		nameQuery.setObject(1, key);
		ResultSet rst = nameQuery.executeQuery();
		// An unknown article code aborts the write with an SQLException that names the code.
		if (rst.next() == false)
			throw new SQLException("No existe el art\u00edculo: " + key);
		return rst.getString(1);
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(totalQuery);
		totalQuery = null;
		closeQuietly(totalUpdate);
		totalUpdate = null;
		closeQuietly(nameQuery);
		nameQuery = null;
		closeQuietly(lineHelper);
	}
}
