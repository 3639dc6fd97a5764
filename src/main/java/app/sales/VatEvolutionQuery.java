package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.GregorianCalendar;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_EVOLUCION_IVA, the month by month bases of a VAT book for the year chart, called with the
 * year, the book ("R" issued IVAREP, "S" received IVASOP), whether the VAT is added to the bases,
 * whether the previous year is given beside them, and the series filter (true includes the listed
 * series, false excludes them; a null list takes every series). Each month with records gives a
 * row: PERIODO (1 to 12, by registry date), SALDO and ANTERIOR (the same month of the year before).
 */
public class VatEvolutionQuery extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("PERIODO", Types.INTEGER);
	rowType.add("SALDO", Types.DECIMAL);
	rowType.add("ANTERIOR", Types.DECIMAL);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public VatEvolutionQuery() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	int year = Integer.parseInt(args.get(0).toString().trim());
	String book = "S".equals(args.get(1)) ? "IVASOP" : "IVAREP";
	boolean withVat = Boolean.TRUE.equals(args.get(2)), previous = Boolean.TRUE.equals(args.get(3));
	boolean include = !Boolean.FALSE.equals(args.get(4));
	XArray series = (XArray) args.get(5);
	BigDecimal[] current = months(book, year, withVat, include, series);
	BigDecimal[] before = previous ? months(book, year - 1, withVat, include, series) : new BigDecimal[13];
	for (int month = 1; month <= 12; month++) {
	    if (current[month] == null && before[month] == null) continue;
	    SQLRow row = createRow(rowType);
	    row.set("PERIODO", month);
	    row.set("SALDO", current[month] == null ? BigDecimal.ZERO : current[month]);
	    row.set("ANTERIOR", before[month]);
	    rows.add(row);
	}
    }

    /** The sums of the year's records by month of registry, null where a month has none. */
    private BigDecimal[] months(String book, int year, boolean withVat, boolean include, XArray series) throws SQLException {
	BigDecimal[] sums = new BigDecimal[13];
	GregorianCalendar calendar = new GregorianCalendar();
	try (PreparedStatement records = prepare("SELECT * FROM " + book + " WHERE ANYO=?")) {
	    records.setInt(1, year);
	    ResultSet rs = records.executeQuery();
	    while (rs.next()) {
		if (series != null && listed(series, rs.getString("SERIE")) != include) continue;
		if (rs.getDate("FECHAREG") == null) continue;
		calendar.setTime(rs.getDate("FECHAREG"));
		int month = calendar.get(Calendar.MONTH) + 1;
		BigDecimal sum = sums[month] == null ? BigDecimal.ZERO : sums[month];
		for (int i = 1; i <= 5; i++) {
		    if (rs.getBigDecimal("IVABIM" + i) != null) sum = sum.add(rs.getBigDecimal("IVABIM" + i));
		    if (withVat && rs.getBigDecimal("IVAIMP" + i) != null) sum = sum.add(rs.getBigDecimal("IVAIMP" + i));
		}
		sums[month] = sum;
	    }
	}
	return sums;
    }

    private static boolean listed(XArray series, String code) {
	for (int i = 0; i < series.size(); i++)
	    if (String.valueOf(series.get(i)).trim().equals(code.trim())) return true;
	return false;
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
