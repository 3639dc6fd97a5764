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
 * ASIENTOS_RENUMERAR: numbers the year's journal entries (ASIENTOS) from 1 in date order, keeping
 * the present order among entries of the same date; their lines (APUNTES) and the records that name
 * them in an ASIENTO column follow. It gives one row (ASIENTO, FECHA) for every hundredth entry
 * renumbered and for the last one, which the SeatRenumberTask shows as its progress.
 */
public class EntryRenumberer extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("ASIENTO", Types.INTEGER);
	rowType.add("FECHA", Types.DATE);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public EntryRenumberer() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	List<Integer> codes = new ArrayList<>();
	List<Object> dates = new ArrayList<>();
	try (PreparedStatement entries = prepare("SELECT CODIGO,FECHA FROM ASIENTOS WHERE CODIGO<>NULL ORDER BY FECHA,CODIGO")) {
	    ResultSet rs = entries.executeQuery();
	    while (rs.next()) {
		codes.add(rs.getInt(1));
		dates.add(rs.getObject(2));
	    }
	}
	// The entry's number moves in every table that refers to it by an ASIENTO column of the type of
	// the lines' one: the lines (APUNTES) and the records posted to it.
	List<PreparedStatement> updates = new ArrayList<>();
	try (PreparedStatement type = prepare("SELECT COLTYPE FROM SYS.COLUMNS WHERE TBNAME=? AND NAME=?");
	     PreparedStatement linked = prepare("SELECT TBNAME FROM SYS.COLUMNS WHERE NAME=? AND COLTYPE=?")) {
	    type.setString(1, "APUNTES");
	    type.setString(2, "ASIENTO");
	    ResultSet rs = type.executeQuery();
	    rs.next();
	    linked.setString(1, "ASIENTO");
	    linked.setObject(2, rs.getObject(1));
	    rs = linked.executeQuery();
	    updates.add(prepare("UPDATE ASIENTOS SET CODIGO=? WHERE CODIGO=?"));
	    while (rs.next()) updates.add(prepare("UPDATE " + rs.getString(1) + " SET ASIENTO=? WHERE ASIENTO=?"));
	}
	try {
	    // Every entry that moves first takes its new number negated, so no two entries share a
	    // number on the way; the second pass turns the numbers positive.
	    for (int i = 0; i < codes.size(); i++)
		if (codes.get(i) != i + 1) move(updates, codes.get(i), -(i + 1));
	    for (int i = 0; i < codes.size(); i++) {
		if (codes.get(i) != i + 1) move(updates, -(i + 1), i + 1);
		if ((i + 1) % 100 == 0 || i == codes.size() - 1) {
		    SQLRow row = createRow(rowType);
		    row.set("ASIENTO", i + 1);
		    row.set("FECHA", dates.get(i));
		    rows.add(row);
		}
	    }
	} finally {
	    for (PreparedStatement update : updates) update.close();
	}
    }

    private static void move(List<PreparedStatement> updates, int from, int to) throws SQLException {
	for (PreparedStatement update : updates) {
	    update.setInt(1, to);
	    update.setInt(2, from);
	    update.executeUpdate();
	}
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
