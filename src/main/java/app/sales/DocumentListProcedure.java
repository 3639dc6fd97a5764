package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * A procedure that lists the documents attached to the records of a table (kept in DOC plus the
 * table's name): one row for each document of the records chosen, by record, with the record's key
 * in the first columns of the row type, then FILE and NOMBRE.
 */
abstract class DocumentListProcedure extends Procedure {
    private final SQLRowType rowType;
    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    DocumentListProcedure(SQLRowType rowType) {
	this.rowType = rowType;
	setRowType(rowType);
    }

    /**
     * Lists the documents of the table's records, in key order, that pass each filter whose value
     * (from the first one given of the arguments on) is not null.
     */
    void listDocuments(String table, String keys, String[] filters, XArray args, int first) throws SQLException {
	rows.clear();
	String[] key = keys.split(",");
	StringBuilder sql = new StringBuilder("SELECT " + keys + " FROM " + table + " WHERE " + key[0] + ">0");
	List<Object> values = new ArrayList<>();
	for (int i = 0; i < filters.length; i++)
	    if (args.get(first + i) != null) {
		sql.append(" AND ").append(filters[i]);
		values.add(args.get(first + i));
	    }
	sql.append(" ORDER BY ").append(keys);
	try (PreparedStatement records = prepare(sql.toString());
		PreparedStatement documents = prepare("SELECT FILE,NOMBRE FROM DOC" + table + " WHERE " + String.join("=? AND ", key) + "=?")) {
	    for (int i = 0; i < values.size(); i++) records.setObject(i + 1, values.get(i));
	    ResultSet r = records.executeQuery();
	    while (r.next()) {
		for (int i = 1; i <= key.length; i++) documents.setObject(i, r.getObject(i));
		ResultSet d = documents.executeQuery();
		while (d.next()) {
		    SQLRow row = createRow(rowType);
		    for (int i = 1; i <= key.length; i++) row.set(rowType.getName(i), r.getObject(i));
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
