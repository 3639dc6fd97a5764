package app.sales;

import bd4.jdbc.Procedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * WEB_TARJETA_FIN (año, serie, número, pagado): el resultado del pago con tarjeta que empezó
 * WEB_TARJETA_INI. Un pedido pagado queda como está; uno sin pagar se anula (se borran sus líneas y su
 * cabecera), pues con cobro inmediato el pedido sólo vale pagado.
 */
public class WebCardEnd extends Procedure {

	@Override
	public void execute(XArray command) throws SQLException {
		if (Boolean.TRUE.equals(command.get(3)))
			return;
		enterUser("WEBUSER");
		try {
			for (String table : new String[] { "VENPEDLIN", "VENPEDIDOS" })
				try (PreparedStatement ps = prepare("DELETE FROM " + table + " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
					for (int i = 0; i < 3; i++)
						ps.setObject(i + 1, command.get(i));
					ps.executeUpdate();
				}
		} finally {
			exitUser("WEBUSER");
		}
	}
}
