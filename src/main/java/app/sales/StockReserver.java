package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;

/**
 * WEB_CARRITO (artículo, unidades): pone las unidades del artículo en el carrito de la sesión, la tabla
 * <i>#CARRITO</i>, y devuelve el total de unidades del carrito. Unas unidades negativas las quitan; la línea
 * que se queda sin unidades sale del carrito. El carrito se crea en la sesión la primera vez que se usa.
 */
public class StockReserver extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("UNIDADES", Types.INTEGER);
	}
	private SQLRow row;

	public StockReserver() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		enterUser("WEBUSER");
		try {
			reserve((String) command.get(0), ((Integer) command.get(1)).intValue());
			row = newRow();
			try (Statement st = createStatement(); ResultSet rs = st.executeQuery("SELECT SUM(UNIDADES) FROM #CARRITO")) {
				rs.next();
				row.set("UNIDADES", Integer.valueOf(rs.getInt(1)));
			}
		} finally {
			exitUser("WEBUSER");
		}
	}

	/** Suma las unidades del artículo al carrito. */
	public void reserve(String articulo, int unidades) throws SQLException {
		openCart();
		int total = unidades;
		boolean found;
		try (PreparedStatement ps = prepare("SELECT UNIDADES FROM #CARRITO WHERE ARTICULO=?")) {
			ps.setObject(1, articulo);
			ResultSet rs = ps.executeQuery();
			found = rs.next();
			if (found)
				total += rs.getInt(1);
		}
		String sql = total <= 0 ? "DELETE FROM #CARRITO WHERE ARTICULO=?"
				: found ? "UPDATE #CARRITO SET UNIDADES=? WHERE ARTICULO=?" : "INSERT INTO #CARRITO (UNIDADES,ARTICULO) VALUES (?,?)";
		if (total <= 0 && !found)
			return;
		try (PreparedStatement ps = prepare(sql)) {
			int ix = 1;
			if (total > 0)
				ps.setObject(ix++, Integer.valueOf(total));
			ps.setObject(ix, articulo);
			ps.executeUpdate();
		}
	}

	/** Crea el carrito de la sesión si aún no lo tiene. */
	public void openCart() throws SQLException {
		if (getAttribute("#CARRITO") != null)
			return;
		try (Statement st = createStatement()) {
			st.executeUpdate("CREATE TABLE #CARRITO (ARTICULO CHAR(20) NOT NULL, UNIDADES INTEGER NOT NULL, PRIMARY KEY (ARTICULO))");
		}
		setAttribute("#CARRITO", Boolean.TRUE);
	}

	@Override
	public SQLRow nextRow() {
		SQLRow ret = row;
		row = null;
		return ret;
	}
}
