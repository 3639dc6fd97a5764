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
 * the present order among entries of the same date, and moves their lines (APUNTES) with them. It
 * gives one row (ASIENTO, FECHA) for every hundredth entry renumbered and for the last one, which
 * the SeatRenumberTask shows as its progress.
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
	try (PreparedStatement entry = prepare("UPDATE ASIENTOS SET CODIGO=? WHERE CODIGO=?");
	     PreparedStatement lines = prepare("UPDATE APUNTES SET ASIENTO=? WHERE ASIENTO=?")) {
	    // Every entry that moves first takes its new number negated, so no two entries share a
	    // number on the way; the second pass turns the numbers positive.
	    for (int i = 0; i < codes.size(); i++)
		if (codes.get(i) != i + 1) move(entry, lines, codes.get(i), -(i + 1));
	    for (int i = 0; i < codes.size(); i++) {
		if (codes.get(i) != i + 1) move(entry, lines, -(i + 1), i + 1);
		if ((i + 1) % 100 == 0 || i == codes.size() - 1) {
		    SQLRow row = createRow(rowType);
		    row.set("ASIENTO", i + 1);
		    row.set("FECHA", dates.get(i));
		    rows.add(row);
		}
	    }
	}
    }

    private static void move(PreparedStatement entry, PreparedStatement lines, int from, int to) throws SQLException {
	for (PreparedStatement update : new PreparedStatement[] { entry, lines }) {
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
