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
 * With a type filter's mode (the VAT book of VatReport2) the rows go by series instead: a header
 * row with the series and its kinds (TIPOFAC, TIPOREG...), the records without SERIE, each row's
 * RESTO the rows left of its record, then the series' summary rows (BIM, POR, IMP, NOMBRE).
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
	rowType.add("FECHAREG", Types.DATE);
	rowType.add("REFERENCIA", Types.CHAR);
	for (String c : new String[] { "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "TIPOFAC",
		"TIPOREG", "TIPOPER", "INMUEBLE" })
	    rowType.add(c, Types.CHAR);
	for (String c : new String[] { "REBU", "ISP", "DUA" })
	    rowType.add(c, Types.BIT);
	for (String c : new String[] { "BIM", "POR", "IMP" })
	    rowType.add(c, Types.DECIMAL);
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
	boolean bySeries = args.size() > 8 && args.get(8) != null;
	String current = null;
	StringBuilder sql = new StringBuilder("SELECT * FROM " + book + " WHERE ANYO>0");
	if (from != null) sql.append(" AND " + order + ">=?");
	if (till != null) sql.append(" AND " + order + "<=?");
	if (series != null) sql.append(" AND SERIE=?");
	if (type != null) sql.append(" AND CONTIP=?");
	if (code != null) sql.append(" AND CONCOD=?");
	sql.append(" ORDER BY " + (bySeries ? "SERIE," : "") + order + ",SERIE,NUMERO");
	Map<BigDecimal, BigDecimal[]> vat = new TreeMap<>(), surcharge = new TreeMap<>();
	try (PreparedStatement records = prepare(sql.toString());
		PreparedStatement contact = prepare("SELECT NOMBREF,DNICIF,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS"
			+ " FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
		PreparedStatement kinds = prepare("SELECT * FROM " + book.substring(0, 3) + "S" + book.substring(3) + " WHERE CODIGO=?");
		PreparedStatement cancelled = prepare("SELECT NUMERO FROM IVANUL WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
	    int p = 1;
	    for (Object value : new Object[] { from, till, series, type, code })
		if (value != null) records.setObject(p++, value);
	    ResultSet rs = records.executeQuery();
	    while (rs.next()) {
		if (bySeries && !rs.getString("SERIE").equals(current)) {
		    summaries(vat, surcharge, true);
		    kinds.setObject(1, current = rs.getString("SERIE"));
		    rows.add(header(book, current, kinds.executeQuery()));
		}
		SQLRow first = createRow(rowType);
		first.set("NUMERO", rs.getObject("NUMERO"));
		if (!bySeries) first.set("SERIE", rs.getObject("SERIE"));
		String id = rs.getString("SERIE").trim() + "." + rs.getInt("NUMERO");
		first.set("CODIGO", id);
		first.set("IDFACTURA", id);
		first.set("DOCUMENTO", rs.getObject("DOCUMENTO"));
		first.set("FECHA", rs.getObject("FECHAREG"));
		first.set("FECHAREG", rs.getObject("FECHAREG"));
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
		    for (int i = 3; i <= 8; i++) first.set(c.getMetaData().getColumnName(i), c.getObject(i));
		}
		cancelled.setObject(1, rs.getObject("ANYO"));
		cancelled.setObject(2, rs.getObject("SERIE"));
		cancelled.setObject(3, rs.getObject("NUMERO"));
		boolean isCancelled = cancelled.executeQuery().next();
		first.set("IVANUL", isCancelled);
		BigDecimal total = sum(BigDecimal.ZERO, rs.getBigDecimal("BASEEX"));
		total = sum(total, rs.getBigDecimal("SUPLIDOS")).subtract(zero(rs.getBigDecimal("IMPRET")));
		SQLRow row = first;
		int start = rows.size();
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
		if (bySeries) {
		    java.util.Iterator<SQLRow> last = rows.descendingIterator();
		    for (int left = 1; left <= rows.size() - start; left++) last.next().set("RESTO", left);
		}
	    }
	}
	summaries(vat, surcharge, bySeries);
    }

    /** The summary rows of the rates summed since the last ones, each with the count of those left. */
    private void summaries(Map<BigDecimal, BigDecimal[]> vat, Map<BigDecimal, BigDecimal[]> surcharge, boolean bySeries) {
	int rest = vat.size() + surcharge.size();
	if (!bySeries) for (SQLRow row : rows) row.set("RESTO", rest);
	summary(vat, "% de IVA", rest);
	summary(surcharge, "% de recargo de equivalencia", rest - vat.size());
	vat.clear();
	surcharge.clear();
    }

    private void summary(Map<BigDecimal, BigDecimal[]> rates, String name, int rest) {
	for (Map.Entry<BigDecimal, BigDecimal[]> rate : rates.entrySet()) {
	    SQLRow row = createRow(rowType);
	    row.set("IVAPOR", rate.getKey());
	    row.set("IVABIM", rate.getValue()[0]);
	    row.set("IVAIMP", rate.getValue()[1]);
	    row.set("NOMBRE", name);
	    row.set("POR", rate.getKey());
	    row.set("BIM", rate.getValue()[0]);
	    row.set("IMP", rate.getValue()[1]);
	    row.set("RESTO", rest--);
	    rows.add(row);
	}
    }

    /** The header row of a series of the book: its kinds of invoice, register and operation. */
    private SQLRow header(String book, String series, ResultSet kinds) throws SQLException {
	SQLRow row = createRow(rowType);
	boolean found = kinds.next();
	row.set("SERIE", series);
	row.set("TIPOFAC", found && kinds.getString("TIPOFAC") != null ? kinds.getString("TIPOFAC").trim() : "N");
	row.set("TIPOREG", found && kinds.getString("TIPOREG") != null ? kinds.getString("TIPOREG").trim()
		: book.equals("IVASOP") ? "C" : "V");
	row.set("TIPOPER", found && kinds.getString("TIPOPER") != null ? kinds.getString("TIPOPER").trim() : "N");
	row.set("ISP", found && kinds.getBoolean("ISP"));
	row.set("REBU", found && book.equals("IVAREP") && kinds.getBoolean("REBU"));
	row.set("DUA", found && book.equals("IVASOP") && kinds.getBoolean("DUA"));
	if (found && book.equals("IVASOP")) row.set("INMUEBLE", kinds.getString("INMUEBLE"));
	return row;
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
