package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * IVA_DIFERIDO (DeferredVatDialog): finishes a record of a deferred series. Called with the book (IVAREP
 * or IVASOP), whether to register the entry, the record's year, series and number, and the year, series,
 * number (none: the next of the series), date and time it takes. The record moves to its new key, with
 * its lines, rectified invoices, documents and payment links, and is registered on the date (and, in
 * the issued book, the time); its entry stays with it. Gives one row: the NUMERO it took.
 */
public class DeferredVatCloser extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
	ROW_TYPE.add("NUMERO", Types.INTEGER);
    }

    private SQLRow result;

    public DeferredVatCloser() {
	setRowType(ROW_TYPE);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	String book = "IVASOP".equals(args.get(0)) ? "IVASOP" : "IVAREP";
	Object number = args.get(7);
	if (number == null)
	    try (PreparedStatement last = prepare("SELECT NUMERO FROM " + book + " WHERE ANYO=? AND SERIE=? ORDER BY NUMERO DESC")) {
		last.setObject(1, args.get(5));
		last.setObject(2, args.get(6));
		ResultSet rs = last.executeQuery();
		number = (rs.next() ? rs.getInt(1) : 0) + 1;
	    }
	List<String> columns = new ArrayList<>();
	List<Object> values = new ArrayList<>();
	try (PreparedStatement old = prepare("SELECT * FROM " + book + " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
	    for (int i = 0; i < 3; i++) old.setObject(i + 1, args.get(i + 2));
	    ResultSet rs = old.executeQuery();
	    if (!rs.next()) throw new SQLException("No existe el registro " + args.get(2) + "/" + args.get(3) + "/" + args.get(4) + ".");
	    ResultSetMetaData meta = rs.getMetaData();
	    for (int i = 1; i <= meta.getColumnCount(); i++) {
		String column = meta.getColumnName(i);
		columns.add(column);
		values.add(switch (column) {
		    case "ANYO" -> args.get(5);
		    case "SERIE" -> args.get(6);
		    case "NUMERO" -> number;
		    case "FECHAREG" -> args.get(8);
		    case "HORAREG" -> args.get(9);
		    default -> rs.getObject(i);
		});
	    }
	}
	update("INSERT INTO " + book + " (" + String.join(",", columns) + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)",
		values.toArray());
	String[] details = book.equals("IVAREP") ? new String[] { "IVAREPLIN", "IVAREPR", "DOCIVAREP", "COBROSIVA" }
		: new String[] { "DOCIVASOP", "PAGOSIVA" };
	for (String table : details)
	    update("UPDATE " + table + " SET ANYO=?,SERIE=?,NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?", args.get(5), args.get(6),
		    number, args.get(2), args.get(3), args.get(4));
	update("DELETE FROM " + book + " WHERE ANYO=? AND SERIE=? AND NUMERO=?", args.get(2), args.get(3), args.get(4));
	result = createRow(ROW_TYPE);
	result.set("NUMERO", number);
    }

    private void update(String sql, Object... values) throws SQLException {
	try (PreparedStatement statement = prepare(sql)) {
	    for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
	    statement.executeUpdate();
	}
    }

    @Override
    public SQLRow nextRow() {
	SQLRow row = result;
	result = null;
	return row;
    }
}
