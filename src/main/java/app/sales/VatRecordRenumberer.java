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
 * IVASOP_RENUMERAR: numbers the received VAT records (IVASOP) of the given year from 1 in each
 * series, in registry date order, keeping the present order among records of the same date. It
 * gives one row (SERIE, FECHAREG) for every hundredth record renumbered and for the last one of each
 * series, which the VatRenumberTask shows as its progress.
 */
public class VatRecordRenumberer extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("SERIE", Types.CHAR);
	rowType.add("FECHAREG", Types.DATE);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public VatRecordRenumberer() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	Object year = args.get(0);
	List<Object[]> records = new ArrayList<>();
	try (PreparedStatement list = prepare("SELECT SERIE,NUMERO,FECHAREG FROM IVASOP WHERE ANYO=? ORDER BY SERIE,FECHAREG,NUMERO")) {
	    list.setObject(1, year);
	    ResultSet rs = list.executeQuery();
	    while (rs.next()) records.add(new Object[] { rs.getString(1), rs.getInt(2), rs.getObject(3) });
	}
	try (PreparedStatement update = prepare("UPDATE IVASOP SET NUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
	    // Every record that moves first takes its new number negated, so no two records of a series
	    // share a number on the way; the second pass turns the numbers positive.
	    for (int pass = 0; pass < 2; pass++) {
		int number = 0;
		for (int i = 0; i < records.size(); i++) {
		    Object[] r = records.get(i);
		    number = i > 0 && r[0].equals(records.get(i - 1)[0]) ? number + 1 : 1;
		    if ((Integer) r[1] != number) {
			update.setInt(1, pass == 0 ? -number : number);
			update.setObject(2, year);
			update.setString(3, (String) r[0]);
			update.setInt(4, pass == 0 ? (Integer) r[1] : -number);
			update.executeUpdate();
		    }
		    boolean last = i == records.size() - 1 || !r[0].equals(records.get(i + 1)[0]);
		    if (pass == 1 && (number % 100 == 0 || last)) {
			SQLRow row = createRow(rowType);
			row.set("SERIE", r[0]);
			row.set("FECHAREG", r[2]);
			rows.add(row);
		    }
		}
	    }
	}
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
