package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * INF_BALANCE (balance, imputation, from, to, breakdown level, depreciation, consolidate, prior years): the
 * figures of a balance of the year's layouts (NIC_CREAR_BALANCES) between two dates, as the official
 * balances print them (BalanceReport); MonthlyBalanceReport selects them month by month for
 * INF_BALANCE_MENSUAL. Each of the balance's two groups gives a row of its name (TIPO 'G', no code), then
 * its epigraphs in order (TIPO 'E'); with a breakdown level, an epigraph is followed by the accounts of that
 * length under it (TIPO 'X'): those that moved, or all of the chart when asked, so that every month gives the
 * same rows. An account adds to the epigraph of the balance that names the longest start of its code
 * (BALEPICU); an epigraph adds the epigraphs under it (PADRE) and those that BALEPISUM names. Group 1 sums
 * debit less credit, group 2 credit less debit; with an imputation, only its journal lines count. The
 * year's own lines are summed: the prior years' columns (SALDO1, SALDO2) stay empty, their years being other
 * databases, and the depreciation and consolidation options change nothing.
 */
public class MonthlyBalanceQuery extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
	ROW_TYPE.add("TIPO", Types.CHAR);
	ROW_TYPE.add("CODIGO", Types.CHAR);
	ROW_TYPE.add("NOMBRE", Types.CHAR);
	ROW_TYPE.add("SALDO", Types.DECIMAL);
	ROW_TYPE.add("SALDO1", Types.DECIMAL);
	ROW_TYPE.add("SALDO2", Types.DECIMAL);
    }

    /** An epigraph: its group, code, name, parent and amount, and those of its own accounts. */
    private static final class Epigraph {
	String group, code, name, parent;
	BigDecimal amount = Amounts.ZERO;
	final Map<String, BigDecimal> accounts = new TreeMap<>();
    }

    private final List<SQLRow> rows = new ArrayList<>();
    private Iterator<SQLRow> next;

    public MonthlyBalanceQuery() {
	setRowType(ROW_TYPE);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	select((Integer) args.get(0), (String) args.get(1), XDate.get(args.get(2)), XDate.get(args.get(3)), (Integer) args.get(4),
		Boolean.TRUE.equals(args.get(5)), Boolean.TRUE.equals(args.get(6)), Boolean.TRUE.equals(args.get(7)), false);
    }

    /** Sums the balance's figures of the dates given; {@link #next()} gives its rows. */
    public void select(Integer balance, String imputation, XDate start, XDate end, Integer level, boolean depreciation,
	    boolean consolidate, boolean priorYears, boolean allAccounts) throws SQLException {
	rows.clear();
	Map<String, Epigraph> epigraphs = new TreeMap<>(MonthlyBalanceQuery::compareCodes);
	try (PreparedStatement st = prepare("SELECT GRUPO,EPIGRAFE,NOMBRE,PADRE FROM BALANEPI WHERE BALANCE=?")) {
	    st.setObject(1, balance);
	    ResultSet rs = st.executeQuery();
	    while (rs.next()) {
		Epigraph e = new Epigraph();
		e.group = rs.getString(1);
		e.code = rs.getString(2).trim();
		e.name = rs.getString(3);
		e.parent = rs.getString(4) == null ? null : rs.getString(4).trim();
		epigraphs.put(e.group + "|" + e.code, e);
	    }
	}
	Map<String, Epigraph> prefixes = new HashMap<>();
	try (PreparedStatement st = prepare("SELECT GRUPO,EPIGRAFE,CUENTA FROM BALEPICU WHERE BALANCE=?")) {
	    st.setObject(1, balance);
	    ResultSet rs = st.executeQuery();
	    while (rs.next()) prefixes.put(rs.getString(3).trim(), epigraphs.get(rs.getString(1) + "|" + rs.getString(2).trim()));
	}
	if (level != null && allAccounts) try (PreparedStatement st = prepare("SELECT CODIGO FROM CUENTAS")) {
	    ResultSet rs = st.executeQuery();
	    while (rs.next()) {
		String account = rs.getString(1).trim();
		Epigraph e = epigraph(prefixes, account);
		if (e != null && account.length() >= level) e.accounts.put(account.substring(0, level), Amounts.ZERO);
	    }
	}
	try (PreparedStatement st = prepare("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA>=? AND FECHA<=?"
		+ (imputation == null ? "" : " AND IMPUTACION=?"))) {
	    st.setObject(1, start);
	    st.setObject(2, end);
	    if (imputation != null) st.setObject(3, imputation);
	    ResultSet rs = st.executeQuery();
	    while (rs.next()) {
		String account = rs.getString(1).trim();
		Epigraph e = epigraph(prefixes, account);
		if (e == null) continue;
		BigDecimal value = rs.getBoolean(2) == "1".equals(e.group) ? rs.getBigDecimal(3) : rs.getBigDecimal(3).negate();
		e.amount = e.amount.add(value);
		if (level != null && account.length() >= level) e.accounts.merge(account.substring(0, level), value, BigDecimal::add);
	    }
	}
	// The sums: an epigraph's own figure goes up to its parents, then to the epigraphs that sum it.
	Map<Epigraph, BigDecimal> own = new HashMap<>();
	for (Epigraph e : epigraphs.values()) own.put(e, e.amount);
	for (Epigraph e : epigraphs.values())
	    for (Epigraph p = parent(epigraphs, e); p != null; p = parent(epigraphs, p)) p.amount = p.amount.add(own.get(e));
	try (PreparedStatement st = prepare("SELECT GRUPO,EPIGRAFE,SUMGRUPO,SUMEPIGRAFE FROM BALEPISUM WHERE BALANCE=?")) {
	    st.setObject(1, balance);
	    ResultSet rs = st.executeQuery();
	    Map<Epigraph, BigDecimal> totals = new HashMap<>();
	    for (Epigraph e : epigraphs.values()) totals.put(e, e.amount);
	    while (rs.next()) {
		Epigraph target = epigraphs.get(rs.getString(1) + "|" + rs.getString(2).trim());
		Epigraph summed = epigraphs.get(rs.getString(3) + "|" + rs.getString(4).trim());
		if (target != null && summed != null) target.amount = target.amount.add(totals.get(summed));
	    }
	}
	try (PreparedStatement groups = prepare("SELECT GRUPO1,GRUPO2 FROM BALANCES WHERE CODIGO=?");
	     PreparedStatement names = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?")) {
	    groups.setObject(1, balance);
	    ResultSet rs = groups.executeQuery();
	    if (!rs.next()) throw new SQLException("No existe el balance " + balance + ".");
	    for (String group : new String[] { "1", "2" }) {
		add("G", null, rs.getString(Integer.parseInt(group)), null);
		for (Epigraph e : epigraphs.values()) {
		    if (!e.group.equals(group)) continue;
		    add("E", e.code, e.name, e.amount);
		    for (Map.Entry<String, BigDecimal> account : e.accounts.entrySet()) {
			if (!allAccounts && account.getValue().signum() == 0) continue;
			names.setObject(1, account.getKey());
			ResultSet name = names.executeQuery();
			add("X", account.getKey(), name.next() ? name.getString(1) : "", account.getValue());
		    }
		}
	    }
	}
	next = rows.iterator();
    }

    /** The next row of the last select, or null. */
    public SQLRow next() {
	return next != null && next.hasNext() ? next.next() : null;
    }

    @Override
    public SQLRow nextRow() {
	return next();
    }

    private void add(String type, String code, String name, BigDecimal amount) {
	SQLRow row = createRow(ROW_TYPE);
	row.set("TIPO", type);
	row.set("CODIGO", code);
	row.set("NOMBRE", name);
	row.set("SALDO", amount);
	rows.add(row);
    }

    /** The epigraph that names the longest start of the account's code. */
    private static Epigraph epigraph(Map<String, Epigraph> prefixes, String account) {
	Epigraph e = null;
	for (int n = account.length(); n > 0 && e == null; n--) e = prefixes.get(account.substring(0, n));
	return e;
    }

    private static Epigraph parent(Map<String, Epigraph> epigraphs, Epigraph e) {
	return e.parent == null ? null : epigraphs.get(e.group + "|" + e.parent);
    }

    /** Group, then the parts of the epigraph's code: numbers by their value, the rest as text ("A.II" before "A.IV"). */
    private static int compareCodes(String a, String b) {
	String[] x = a.split("[|.]"), y = b.split("[|.]");
	for (int i = 0; i < Math.min(x.length, y.length); i++) {
	    int c = x[i].matches("\\d+") && y[i].matches("\\d+") ? Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]))
		    : x[i].compareTo(y[i]);
	    if (c != 0) return c;
	}
	return Integer.compare(x.length, y.length);
    }
}
