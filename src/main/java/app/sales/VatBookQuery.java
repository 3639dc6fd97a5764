package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_IVA, the rows of the VAT books, called with the book (IVAREP issued, IVASOP received), the
 * first and last date, the date that orders it (FECHAREG or FECHAOPE), the series, the subject's
 * type and code (a null value does not filter) and the type filter of the report. Each record gives
 * a row per rate with a base: the first one holds the record (number, dates, subject, CODIGO
 * "series.number", total), the next ones only the rate. Then one summary row per VAT and surcharge
 * rate, with its name and no number. RESTO, on every row, is the number of summary rows.
 */
public class VatBookQuery extends Procedure {
    private static final SQLRowType rowType = new SQLRowType();
    static {
	rowType.add("NUMERO", Types.INTEGER);
	rowType.add("SERIE", Types.CHAR);
	rowType.add("CODIGO", Types.CHAR);
	rowType.add("IDFACTURA", Types.CHAR);
	rowType.add("DOCUMENTO", Types.CHAR);
	rowType.add("FECHA", Types.DATE);
	rowType.add("FECHAOPE", Types.DATE);
	rowType.add("FECHADOC", Types.DATE);
	rowType.add("CONTIP", Types.CHAR);
	rowType.add("CONCOD", Types.INTEGER);
	rowType.add("NOMBRE", Types.CHAR);
	rowType.add("DNICIF", Types.CHAR);
	rowType.add("IVABIM", Types.DECIMAL);
	rowType.add("IVAPOR", Types.DECIMAL);
	rowType.add("IVAIMP", Types.DECIMAL);
	rowType.add("RECBIM", Types.DECIMAL);
	rowType.add("RECPOR", Types.DECIMAL);
	rowType.add("RECIMP", Types.DECIMAL);
	rowType.add("TOTAL", Types.DECIMAL);
	rowType.add("RECC", Types.CHAR);
	rowType.add("IVANUL", Types.BIT);
	rowType.add("RESTO", Types.INTEGER);
	rowType.add("FORMAPAGO", Types.INTEGER);
    }

    private final ArrayDeque<SQLRow> rows = new ArrayDeque<>();

    public VatBookQuery() {
	setRowType(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	rows.clear();
	String book = "IVASOP".equals(args.get(0)) ? "IVASOP" : "IVAREP";
	String order = "FECHAOPE".equals(args.get(3)) ? "FECHAOPE" : "FECHAREG";
	Object from = args.get(1), till = args.get(2), series = args.get(4), type = args.get(5), code = args.get(6);
	StringBuilder sql = new StringBuilder("SELECT * FROM " + book + " WHERE ANYO>0");
	if (from != null) sql.append(" AND " + order + ">=?");
	if (till != null) sql.append(" AND " + order + "<=?");
	if (series != null) sql.append(" AND SERIE=?");
	if (type != null) sql.append(" AND CONTIP=?");
	if (code != null) sql.append(" AND CONCOD=?");
	sql.append(" ORDER BY " + order + ",SERIE,NUMERO");
	Map<BigDecimal, BigDecimal[]> vat = new TreeMap<>(), surcharge = new TreeMap<>();
	try (PreparedStatement records = prepare(sql.toString());
		PreparedStatement contact = prepare("SELECT NOMBREF,DNICIF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
		PreparedStatement cancelled = prepare("SELECT NUMERO FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
	    int p = 1;
	    for (Object value : new Object[] { from, till, series, type, code })
		if (value != null) records.setObject(p++, value);
	    ResultSet rs = records.executeQuery();
	    while (rs.next()) {
		SQLRow first = createRow(rowType);
		first.set("NUMERO", rs.getObject("NUMERO"));
		first.set("SERIE", rs.getObject("SERIE"));
		String id = rs.getString("SERIE").trim() + "." + rs.getInt("NUMERO");
		first.set("CODIGO", id);
		first.set("IDFACTURA", id);
		first.set("DOCUMENTO", rs.getObject("DOCUMENTO"));
		first.set("FECHA", rs.getObject("FECHAREG"));
		first.set("FECHAOPE", rs.getObject("FECHAOPE"));
		first.set("FECHADOC", rs.getObject("FECHADOC"));
		first.set("CONTIP", rs.getObject("CONTIP"));
		first.set("CONCOD", rs.getObject("CONCOD"));
		first.set("FORMAPAGO", rs.getObject("FORMAPAGO"));
		if (book.equals("IVASOP")) first.set("RECC", rs.getObject("RECC"));
		contact.setObject(1, rs.getObject("CONTIP"));
		contact.setObject(2, rs.getObject("CONCOD"));
		ResultSet c = contact.executeQuery();
		if (c.next()) {
		    first.set("NOMBRE", c.getObject(1));
		    first.set("DNICIF", c.getObject(2));
		}
		cancelled.setObject(1, rs.getObject("ANYO"));
		cancelled.setObject(2, rs.getObject("SERIE"));
		cancelled.setObject(3, rs.getObject("NUMERO"));
		boolean isCancelled = cancelled.executeQuery().next();
		first.set("IVANUL", isCancelled);
		BigDecimal total = sum(BigDecimal.ZERO, rs.getBigDecimal("BASEEX"));
		total = sum(total, rs.getBigDecimal("SUPLIDOS")).subtract(zero(rs.getBigDecimal("IMPRET")));
		SQLRow row = first;
		for (int i = 1; i <= 5; i++) {
		    BigDecimal base = rs.getBigDecimal("IVABIM" + i);
		    if (base == null || base.signum() == 0) continue;
		    if (row == null) row = createRow(rowType);
		    row.set("IVABIM", base);
		    row.set("IVAPOR", rs.getObject("IVAPOR" + i));
		    row.set("IVAIMP", rs.getObject("IVAIMP" + i));
		    row.set("RECBIM", rs.getObject("RECBIM" + i));
		    row.set("RECPOR", rs.getObject("RECPOR" + i));
		    row.set("RECIMP", rs.getObject("RECIMP" + i));
		    total = sum(sum(sum(total, base), rs.getBigDecimal("IVAIMP" + i)), rs.getBigDecimal("RECIMP" + i));
		    if (!isCancelled && !"P".equals(first.getString("RECC"))) {
			add(vat, rs.getBigDecimal("IVAPOR" + i), base, rs.getBigDecimal("IVAIMP" + i));
			if (zero(rs.getBigDecimal("RECIMP" + i)).signum() != 0)
			    add(surcharge, rs.getBigDecimal("RECPOR" + i), rs.getBigDecimal("RECBIM" + i), rs.getBigDecimal("RECIMP" + i));
		    }
		    rows.add(row);
		    row = null;
		}
		if (row != null) rows.add(row);
		first.set("TOTAL", total);
	    }
	}
	summary(vat, "% de IVA");
	summary(surcharge, "% de recargo de equivalencia");
	Integer rest = vat.size() + surcharge.size();
	for (SQLRow row : rows) row.set("RESTO", rest);
    }

    private void summary(Map<BigDecimal, BigDecimal[]> rates, String name) {
	for (Map.Entry<BigDecimal, BigDecimal[]> rate : rates.entrySet()) {
	    SQLRow row = createRow(rowType);
	    row.set("IVAPOR", rate.getKey());
	    row.set("IVABIM", rate.getValue()[0]);
	    row.set("IVAIMP", rate.getValue()[1]);
	    row.set("NOMBRE", name);
	    rows.add(row);
	}
    }

    private static void add(Map<BigDecimal, BigDecimal[]> rates, BigDecimal rate, BigDecimal base, BigDecimal amount) {
	BigDecimal[] sum = rates.computeIfAbsent(zero(rate), r -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
	sum[0] = sum(sum[0], base);
	sum[1] = sum(sum[1], amount);
    }

    private static BigDecimal sum(BigDecimal a, BigDecimal b) {
	return b == null ? a : a.add(b);
    }

    private static BigDecimal zero(BigDecimal d) {
	return d == null ? BigDecimal.ZERO : d;
    }

    @Override
    public SQLRow nextRow() {
	return rows.poll();
    }
}
