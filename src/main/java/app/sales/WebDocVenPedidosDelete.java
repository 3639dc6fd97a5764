package app.sales;

import bd4.jdbc.Procedure;

import java.sql.SQLException;
import java.util.List;

import lib.util.XArray;

/**
 * WEB_DOCVENPEDIDOS_DELETE (año, serie, número, documento): borra el documento adjunto al pedido web, su
 * fila de DOCVENPEDIDOS, su entrada de FILES y su fichero. Un documento de otro pedido no se borra.
 */
public class WebDocVenPedidosDelete extends Procedure {

	private DocumentStore documentTable;

	@Override
	public void execute(XArray command) throws SQLException {
		Object file = command.get(3);
		enterUser("WEBUSER");
		try {
			if (documentTable == null)
				(documentTable = new DocumentStore()).attach(this);
			List codes = documentTable.find("VENPEDIDOS", "ANYO,SERIE,NUMERO", new Object[] { command.get(0), command.get(1), command.get(2) });
			if (!codes.contains(file))
				throw new SQLException("No se ha encontrado el documento.");
			documentTable.deleteAll(List.of(file));
		} finally {
			exitUser("WEBUSER");
		}
	}

	@Override
	public void close() {
		closeQuietly(documentTable);
	}
}
