/*
 * Saves category rows from an editing form. It checks the parent rules first and then runs the
 * inherited save. When the parent value differs between getRow() and getBufferRow(), it then does
 * a second direct update with a freshly allocated LINEA.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

public class CategoryUpdater extends AbstractLineEditor {

	private PreparedStatement updateStmt;
	private AutoNumberAllocator lineaHelper;

	@Override
	public void save() throws SQLException {
		String codigo = getRow().getString("CODIGO");
		String padre = getRow().getString("PADRE");
		String newPadre = getBufferRow().getString("PADRE");
		// Category "1" is rejected when either row holds a parent.
		if ("1".equals(codigo) && ((padre != null) || (newPadre != null)))
			throw new SQLException("La categor\u00eda 1 no puede tener padre.");
		// XOR rejects only when exactly one value is null, so a parent can be changed but not
		// added or removed; e.g. padre "5" with newPadre null fails.
		if (((padre == null) ^ (newPadre == null)))
			throw new SQLException("La categor\u00eda debe tener padre.");
		// True only when both values are non-null and differ; equal parents, or both null, skip
		// the second update.
		boolean updateParent = (padre != null) && !padre.equals(newPadre);
		if (updateParent) {
			// save under the stored parent first; the move to the new parent gets a fresh line afterwards
			getRow().set("PADRE", newPadre);
			getRow().setNull("LINEA");
		}
		super.save();
		if (updateParent)
			updateParent(codigo, padre);
	}

	/**
	 * Allocates the next LINEA among WCATEGORIAS rows whose PADRE equals padre. It writes padre
	 * and that LINEA for codigo, throwing when no row matched, then copies both values into
	 * getRow() and getBufferRow() so they agree with the table.
	 */
	private void updateParent(String codigo, String padre) throws SQLException {
		if (lineaHelper == null)
			(lineaHelper = new AutoNumberAllocator()).attach(this);
		XArray pat = new XArray();
		pat.add(padre);
		Integer linea = lineaHelper.nextValue(true, "WCATEGORIAS", "PADRE,LINEA", pat);
		if (updateStmt == null)
			updateStmt = prepare("UPDATE WCATEGORIAS SET PADRE=?,LINEA=? WHERE CODIGO=?");
		int ix = 1;
		updateStmt.setObject(ix++, padre);
		updateStmt.setObject(ix++, linea);
		updateStmt.setObject(ix++, codigo);
		if (updateStmt.executeUpdate() == 0)
			throw new SQLException();
		getRow().set("PADRE", padre);
		getRow().set("LINEA", linea);
		getBufferRow().set("PADRE", padre);
		getBufferRow().set("LINEA", linea);
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(updateStmt);
		updateStmt = null;
		closeQuietly(lineaHelper);
	}

}
