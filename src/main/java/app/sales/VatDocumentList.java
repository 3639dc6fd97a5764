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
 * GET_DOCIVA, the documents attached to the VAT records (DOCIVASOP or DOCIVAREP): called with the
 * book ("SOP" received, "REP" issued), the first and last registration date, the series and the
 * contact's type and code (a null value does not filter), it gives one row for each document of
 * the records chosen, by record: ANYO, SERIE, NUMERO, FILE and NOMBRE.
 */
public class VatDocumentList extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ANYO", Types.INTEGER);
	rowType.add("SERIE", Types.CHAR);
	rowType.add("NUMERO", Types.INTEGER);
	rowType.add("FILE", Types.INTEGER);
	rowType.add("NOMBRE", Types.CHAR);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public VatDocumentList() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray call) throws SQLException {
	rows.clear();
	// The client passes its filter as one array.
	XArray args = call.getArray(0);
	String book = "SOP".equals(args.get(0)) ? "IVASOP" : "IVAREP";
	String[] columns = { "FECHAREG>=?", "FECHAREG<=?", "SERIE=?", "CONTIP=?", "CONCOD=?" };
	StringBuilder sql = new StringBuilder("SELECT ANYO,SERIE,NUMERO FROM " + book + " WHERE ANYO>0");
	List<Object> values = new ArrayList<>();
	for (int i = 0; i < columns.length; i++)
	    if (args.get(i + 1) != null) {
		sql.append(" AND ").append(columns[i]);
		values.add(args.get(i + 1));
	    }
	sql.append(" ORDER BY ANYO,SERIE,NUMERO");
	try (PreparedStatement records = prepare(sql.toString());
		PreparedStatement documents = prepare("SELECT FILE,NOMBRE FROM DOC" + book + " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
	    for (int i = 0; i < values.size(); i++) records.setObject(i + 1, values.get(i));
	    ResultSet r = records.executeQuery();
	    while (r.next()) {
		for (int i = 1; i <= 3; i++) documents.setObject(i, r.getObject(i));
		ResultSet d = documents.executeQuery();
		while (d.next()) {
		    SQLRow row = createRow(rowType);
		    row.set("ANYO", r.getObject(1));
		    row.set("SERIE", r.getObject(2));
		    row.set("NUMERO", r.getObject(3));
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
