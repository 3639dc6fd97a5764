package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * WEB_PRECIO (artículo, cliente): el precio de venta del artículo en la tarifa del cliente (PVENTA1 a
 * PVENTA5 de ARTICULOS; la 1 sin cliente o sin tarifa), con su tipo de IVA.
 */
public class WebPrice extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("PRECIO", Types.DECIMAL);
		rowType.add("TIPOIVA", Types.INTEGER);
		rowType.add("REQUIV", Types.BIT);
	}
	private PreparedStatement tarifaStmt;
	private SQLRow row;

	public WebPrice() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		enterUser("WEBUSER");
		try {
			row = price((String) command.get(0), (Integer) command.get(1));
		} finally {
			exitUser("WEBUSER");
		}
	}

	/** El precio del artículo para el cliente, o null si no existe el artículo. */
	public SQLRow price(String articulo, Integer cliente) throws SQLException {
		int tarifa = 1;
		if (cliente != null) {
			if (tarifaStmt == null)
				tarifaStmt = prepare("SELECT TARIFA FROM CLIENTES WHERE CODIGO=?");
			tarifaStmt.setObject(1, cliente);
			ResultSet rs = tarifaStmt.executeQuery();
			if (rs.next() && rs.getInt(1) >= 1 && rs.getInt(1) <= 5)
				tarifa = rs.getInt(1);
		}
		try (PreparedStatement ps = prepare("SELECT PVENTA" + tarifa + ",TIPOIVA,REQUIV FROM ARTICULOS WHERE CODIGO=?")) {
			ps.setObject(1, articulo);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			SQLRow ret = newRow();
			BigDecimal precio = rs.getBigDecimal(1);
			ret.set("PRECIO", precio == null ? Amounts.ZERO : precio);
			ret.set("TIPOIVA", rs, "TIPOIVA");
			ret.set("REQUIV", rs, "REQUIV");
			return ret;
		}
	}

	@Override
	public SQLRow nextRow() {
		SQLRow ret = row;
		row = null;
		return ret;
	}

	@Override
	public void close() {
		closeQuietly(tarifaStmt);
		tarifaStmt = null;
	}
}
