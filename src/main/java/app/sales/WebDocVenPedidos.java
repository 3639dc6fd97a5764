/*
 * Lists the documents attached to one order: execute queries DOCVENPEDIDOS by year, series and
 * number as WEBUSER and buffers every row, ordered by FILE; nextRow then hands them out one by
 * one.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;

import lib.util.XArray;

/**
 * WEB_DOCVENPEDIDOS (año, serie, número): los documentos adjuntos al pedido web (los que guarda
 * WEB_DOCVENPEDIDOS_INSERT en DOCVENPEDIDOS).
 */
public class WebDocVenPedidos extends Procedure {

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("FILE", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
	}
	private PreparedStatement documentsStmt;
	private final LinkedList<SQLRow> rows = new LinkedList<>();

	public WebDocVenPedidos() {
		setRowType(rowType);
	}

	@Override
	public void execute(XArray command) throws SQLException {
		// Drops rows left unread by an earlier call.
		rows.clear();
		enterUser("WEBUSER");
		try {
			if (documentsStmt == null)
				documentsStmt = prepare("SELECT FILE,NOMBRE,FECHA FROM DOCVENPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=? ORDER BY FILE");
			// Command values 0 to 2 fill the three placeholders in order.
			for (int i = 0; i < 3; i++)
				documentsStmt.setObject(i + 1, command.get(i));
			ResultSet rs = documentsStmt.executeQuery();
			while (rs.next()) {
				SQLRow row = newRow();
				row.set(rs);
				rows.add(row);
			}
		} finally {
			exitUser("WEBUSER");
		}
	}

	@Override
	public SQLRow nextRow() {
		// Gives null once the buffer is empty, which ends the results.
		return rows.poll();
	}

	@Override
	public void close() {
		closeQuietly(documentsStmt);
		// Cleared so a later execute prepares the statement again.
		documentsStmt = null;
	}
}
