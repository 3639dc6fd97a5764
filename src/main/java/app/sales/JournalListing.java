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
 * The journal listings: INF_DIARIO (start date, end date, journal, notes, journal mark) in date
 * order and INF_ASIENTOS_POR_NUM (first entry, last entry, then the same five) in entry order.
 * Each entry (ASIENTOS) gives a header row with its number, date, journal, document number and
 * totals, then one row per line (APUNTES, with the account's name) whose ASIENTO is null, its
 * amount under DEBE or HABER. A null argument does not filter; OBSERV only sends the lines' notes.
 */
public class JournalListing extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ASIENTO", Types.INTEGER);
	rowType.add("FECHA", Types.DATE);
	rowType.add("DIARIO", Types.INTEGER);
	rowType.add("DOCNUMERO", Types.INTEGER);
	rowType.add("LINEA", Types.INTEGER);
	rowType.add("CUENTA", Types.CHAR);
	rowType.add("NOMBRE", Types.CHAR);
	rowType.add("CONCEP", Types.INTEGER);
	rowType.add("DOCUM", Types.CHAR);
	rowType.add("DEBE", Types.DECIMAL);
	rowType.add("HABER", Types.DECIMAL);
	rowType.add("OBSERV", Types.CHAR);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public JournalListing() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	boolean byNumber = args.size() == 7;
	int i = byNumber ? 2 : 0;
	StringBuilder sql = new StringBuilder("SELECT CODIGO,FECHA,DIARIO,DOCNUMERO,DEBE,HABER FROM ASIENTOS WHERE CODIGO<>NULL");
	List<Object> values = new ArrayList<>();
	String[] conditions = {"CODIGO>=?", "CODIGO<=?", "FECHA>=?", "FECHA<=?", "DIARIO=?"};
	for (int c = byNumber ? 0 : 2; c < conditions.length; c++) {
	    Object value = args.get(c - (byNumber ? 0 : 2));
	    if (value != null) {
		sql.append(" AND ").append(conditions[c]);
		values.add(value);
	    }
	}
	sql.append(byNumber ? " ORDER BY CODIGO" : " ORDER BY FECHA,CODIGO");
	boolean notes = Boolean.TRUE.equals(args.get(i + 3));
	try (PreparedStatement entries = prepare(sql.toString());
	     PreparedStatement lines = prepare("SELECT LINEA,CUENTA,C.NOMBRE,CONCEP,DOCUM,ESDEBE,VALOR,OBSERV FROM APUNTES,CUENTAS C"
		     + " WHERE ASIENTO=? AND CUENTA=C.CODIGO ORDER BY LINEA")) {
	    for (int v = 0; v < values.size(); v++) entries.setObject(v + 1, values.get(v));
	    ResultSet entry = entries.executeQuery();
	    while (entry.next()) {
		SQLRow header = createRow(rowType);
		header.set("ASIENTO", entry.getObject("CODIGO"));
		for (String column : new String[] {"FECHA", "DIARIO", "DOCNUMERO", "DEBE", "HABER"})
		    header.set(column, entry.getObject(column));
		rows.add(header);
		lines.setObject(1, entry.getObject("CODIGO"));
		ResultSet line = lines.executeQuery();
		while (line.next()) {
		    SQLRow row = createRow(rowType);
		    for (String column : new String[] {"LINEA", "CUENTA", "CONCEP", "DOCUM"})
			row.set(column, line.getObject(column));
		    row.set("NOMBRE", line.getObject("C.NOMBRE"));
		    row.set(line.getBoolean("ESDEBE") ? "DEBE" : "HABER", line.getBigDecimal("VALOR"));
		    if (notes) row.set("OBSERV", line.getObject("OBSERV"));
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
