package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.PasswordHash;
import lib.util.XArray;

/**
 * WEB_USER (cliente, contraseña): entrada de un cliente en la tienda web. Comprueba la contraseña con la
 * guardada en CLIENTES.WEBPASS y devuelve los datos del cliente que usa la tienda; si no coincide, falla.
 */
public class WebUser extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("TARIFA", Types.INTEGER);
		rowType.add("WEBIVAINCL", Types.BIT);
		rowType.add("WEBCOMPRA", Types.CHAR);
	}
	private PreparedStatement userStmt;
	private SQLRow row;

	public WebUser() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		Integer cliente = (Integer) command.get(0);
		String password = (String) command.get(1);
		enterUser("WEBUSER");
		try {
			if (userStmt == null)
				userStmt = prepare("SELECT CODIGO,TARIFA,WEBIVAINCL,WEBCOMPRA,WEBPASS FROM CLIENTES WHERE CODIGO=?");
			userStmt.setObject(1, cliente);
			ResultSet rs = userStmt.executeQuery();
			if (!rs.next() || !PasswordHash.matches((byte[]) rs.getObject("WEBPASS"), password))
				throw new SQLException("Usuario o contrase\u00f1a incorrectos.");
			row = newRow();
			row.set("CLIENTE", rs, "CODIGO");
			row.set("TARIFA", rs);
			row.set("WEBIVAINCL", rs);
			row.set("WEBCOMPRA", rs);
		} finally {
			exitUser("WEBUSER");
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
		closeQuietly(userStmt);
		userStmt = null;
	}
}
