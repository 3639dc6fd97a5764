package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * GET_DOCASIENTOS, the documents attached to the journal entries (DOCASIENTOS): called with the
 * first and last date and the journal (a null value does not filter), it gives one row for each
 * document of the entries chosen, by entry: ASIENTO, FILE and NOMBRE.
 */
public class EntryDocumentList extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ASIENTO", Types.INTEGER);
	rowType.add("FILE", Types.INTEGER);
	rowType.add("NOMBRE", Types.CHAR);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public EntryDocumentList() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray call) throws SQLException {
	rows.clear();
	// The client passes its filter as one array.
	XArray args = call.getArray(0);
	String[] columns = { "FECHA>=?", "FECHA<=?", "DIARIO=?" };
	StringBuilder sql = new StringBuilder("SELECT CODIGO FROM ASIENTOS WHERE CODIGO>0");
	List<Object> values = new ArrayList<>();
	for (int i = 0; i < columns.length; i++)
	    if (args.get(i) != null) {
		sql.append(" AND ").append(columns[i]);
		values.add(args.get(i));
	    }
	sql.append(" ORDER BY CODIGO");
	try (PreparedStatement entries = prepare(sql.toString());
		PreparedStatement documents = prepare("SELECT FILE,NOMBRE FROM DOCASIENTOS WHERE CODIGO=?")) {
	    for (int i = 0; i < values.size(); i++) entries.setObject(i + 1, values.get(i));
	    ResultSet e = entries.executeQuery();
	    while (e.next()) {
		documents.setObject(1, e.getObject(1));
		ResultSet d = documents.executeQuery();
		while (d.next()) {
		    SQLRow row = createRow(rowType);
		    row.set("ASIENTO", e.getObject(1));
		    row.set("FILE", d.getObject(1));
		    row.set("NOMBRE", d.getObject(2));
		    rows.add(row);
		}
	    }
	}
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
