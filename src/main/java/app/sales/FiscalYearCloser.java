package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * The closing of a company's year (PRO_CIERREEJERCICIO), as YearClosingTask calls it on the year's
 * database with the profit-and-loss account (null: 129 at the movement level), whether the next year
 * exists already (its entries are then made anew) and whether the year's old data is purged. The
 * purge takes what the purges of sales, purchases, warehouse, collections and time records delete
 * up to the end of the year nine years back; the company's years before the eighth one back go, so
 * that ten stay. On the year's last day (FECHA12) the regularisation entry (concept 2) takes the
 * balances of groups 6 and 7 into the profit-and-loss account and the closing entry (concept 3)
 * those of every account; the opening entry (concept 1) of the next year gives them back on its
 * first day. A next year that does not exist is made as IMPORTAR_CONT makes a year from another
 * database, from this one: it keeps the entries after this year's end, its periods move one year
 * on, and its accounts take this year's sums (before regularisation and closing) as the year
 * before's. Each row returned is a message of its progress (MENSAJE).
 */
public class FiscalYearCloser extends MessageRowsProcedure {

    @Override
    public void execute(XArray args) throws SQLException {
	String account = (String) args.get(0);
	boolean rebuild = Boolean.TRUE.equals(args.get(1));
	Integer movementLevel;
	XDate opening, end, last;
	try (PreparedStatement ps = prepare("SELECT NIVMOV,FECHA0,FECHA12,FECHA13 FROM PARCONT WHERE CODIGO=1");
		ResultSet rs = ps.executeQuery()) {
	    if (!rs.next()) throw new SQLException("No están definidos los parámetros contables.");
	    movementLevel = (Integer) rs.getObject(1);
	    opening = XDate.get(rs.getObject(2));
	    end = XDate.get(rs.getObject(3));
	    last = XDate.get(rs.getObject(4));
	}
	if (account == null) account = "129" + "0".repeat(Math.max(0, movementLevel - 3));
	int year = FiscalYearResolver.resolve(opening, opening);
	String name = getDatabaseName();
	int i = name.lastIndexOf('_');
	Integer company = Integer.valueOf(name.substring(i + 1));
	String mainName = name.substring(0, name.lastIndexOf('_', i - 1));
	if (Boolean.TRUE.equals(args.get(2))) purge(year - 9, DateUtils.computeDate(opening, end, year - 9));
	Map<String, BigDecimal[]> sums;
	XDate nextOpening = new XDate(dayAfter(end));
	try (Connection main = openConnection(mainName)) {
	    deleteOldYears(main, company, year - 8);
	    if (rebuild) deleteEntries(this, end, 2, 3);
	    sums = sums(end);
	    Map<String, BigDecimal> balances = new TreeMap<>();
	    sums.forEach((code, s) -> {
		if (s[0].compareTo(s[1]) != 0) balances.put(code, s[0].subtract(s[1]));
	    });
	    AccountingLedger ledger = new AccountingLedger();
	    ledger.attach(this);
	    regularise(ledger, end, account, balances);
	    post(ledger, end, 3, balances, true);
	    ledger.close();
	    commit();
	    report("Asientos de regularización y cierre del " + end.getDMY() + ".");
	    if (!rebuild) createNextYear(main, company, movementLevel, nextOpening, nextYear(last), name);
	    try (Connection nextYear = openConnection(mainName + '_' + (year + 1) + '_' + company)) {
		nextYear.setAutoCommit(false);
		ledger = new AccountingLedger();
		ledger.setConnection(nextYear);
		if (rebuild) deleteEntries(ledger, nextOpening, 1);
		else carryForward(ledger, end, nextOpening, sums);
		post(ledger, nextOpening, 1, balances, false);
		ledger.close();
		nextYear.commit();
		report("Asiento de apertura del " + nextOpening.getDMY() + " en el ejercicio " + (year + 1) + ".");
	    }
	}
    }

    @Override
    public void report(String message) {
	super.report(message);
	showProgress(message);
    }

    // ---------------------------------------------------------------- before the closing

    /** The purges of the data of the years up to year (dated up to top). */
    private void purge(int year, XDate top) throws SQLException {
	runPurge("DEPURAR_VENTAS", year, null, true, true, true, true, true, true, true, true, true);
	runPurge("DEPURAR_COMPRAS", year, null, true, true, true, true, true);
	runPurge("DEPURAR_ALMACEN", year, true, true, true, false, false);
	runPurge("DEPURAR_COBROS", year, true);
	runPurge("DEPURAR_OPERHORAS", null, new XDate(dayAfter(top)));
    }

    private void runPurge(String procedure, Object... values) throws SQLException {
	Procedure purge = lookup(procedure);
	try {
	    purge.execute(XArray.valueOf(values));
	    for (SQLRow row = purge.nextRow(); row != null; row = purge.nextRow()) report(row.getString("MENSAJE"));
	} finally {
	    purge.close();
	}
    }

    /** Deletes the company's years before first, as the years list deletes one. */
    private void deleteOldYears(Connection main, Integer company, int first) throws SQLException {
	List<Integer> years = new ArrayList<>();
	try (PreparedStatement ps = main.prepareStatement("SELECT ANYO FROM BDDATOS WHERE EMPRESA=? AND ANYO<?")) {
	    ps.setObject(1, company);
	    ps.setObject(2, first);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) years.add((Integer) rs.getObject(1));
	    }
	}
	for (Integer year : years) {
	    try (PreparedStatement drop = main.prepareStatement("CALL BORRAR_EJERCICIO (?,?)");
		    PreparedStatement delete = main.prepareStatement("DELETE FROM BDDATOS WHERE EMPRESA=? AND ANYO=?")) {
		drop.setObject(1, year);
		drop.setObject(2, company);
		drop.executeUpdate();
		delete.setObject(1, company);
		delete.setObject(2, year);
		delete.executeUpdate();
	    }
	    main.commit();
	    report("Ejercicio " + year + " borrado.");
	}
    }

    // ---------------------------------------------------------------- the entries

    /** Deletes, through the journal's procedure, the entries dated date that have lines of the concepts. */
    private static void deleteEntries(Procedure database, XDate date, Integer... concepts) throws SQLException {
	List<Integer> entries = new ArrayList<>();
	try (PreparedStatement ps = database.prepare("SELECT ASIENTO,CONCEP FROM APUNTES WHERE FECHA=?")) {
	    ps.setObject(1, date);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
		    Integer entry = (Integer) rs.getObject(1);
		    if (List.of(concepts).contains(rs.getObject(2)) && !entries.contains(entry)) entries.add(entry);
		}
	    }
	}
	deleteEntries(database, entries);
    }

    private static void deleteEntries(Procedure database, List<Integer> entries) throws SQLException {
	JournalEntry journal = new JournalEntry();
	journal.attach(database);
	journal.defineTable();
	for (Integer entry : entries) {
	    if (journal.find(entry)) journal.delete();
	}
	journal.close();
    }

    /** The debit and credit of each movement account up to date. */
    private Map<String, BigDecimal[]> sums(XDate date) throws SQLException {
	Map<String, BigDecimal[]> sums = new TreeMap<>();
	try (PreparedStatement ps = prepare("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES WHERE FECHA<=?")) {
	    ps.setObject(1, date);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) {
		    BigDecimal[] sum = sums.computeIfAbsent(rs.getString(1).trim(), c -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
		    int side = rs.getBoolean(2) ? 0 : 1;
		    sum[side] = sum[side].add(rs.getBigDecimal(3));
		}
	    }
	}
	return sums;
    }

    /** The regularisation entry: the balances of groups 6 and 7 go to account, whose balance takes them. */
    private void regularise(AccountingLedger ledger, XDate date, String account, Map<String, BigDecimal> balances)
	    throws SQLException {
	Map<String, BigDecimal> results = new TreeMap<>();
	BigDecimal result = BigDecimal.ZERO;
	for (Map.Entry<String, BigDecimal> balance : balances.entrySet()) {
	    if (balance.getKey().startsWith("6") || balance.getKey().startsWith("7")) {
		results.put(balance.getKey(), balance.getValue());
		result = result.add(balance.getValue());
	    }
	}
	if (results.isEmpty()) return;
	Integer entry = ledger.newEntry(date);
	int line = 1;
	for (Map.Entry<String, BigDecimal> balance : results.entrySet()) {
	    ledger.writeLine(entry, line++, date, balance.getKey(), 2, null, account, true, balance.getValue().negate(), null);
	    balances.remove(balance.getKey());
	}
	if (result.signum() != 0) {
	    ledger.writeLine(entry, line, date, account, 2, null, null, true, result, null);
	    balances.merge(account, result, BigDecimal::add);
	    if (balances.get(account).signum() == 0) balances.remove(account);
	}
    }

    /** An entry of concept dated date with a line for each balance: on its own side, or reversed to close it. */
    private static void post(AccountingLedger ledger, XDate date, int concept, Map<String, BigDecimal> balances, boolean reversed)
	    throws SQLException {
	if (balances.isEmpty()) return;
	Integer entry = ledger.newEntry(date);
	int line = 1;
	for (Map.Entry<String, BigDecimal> balance : balances.entrySet())
	    ledger.writeLine(entry, line++, date, balance.getKey(), concept, null, null, true,
		    reversed ? balance.getValue().negate() : balance.getValue(), null);
    }

    // ---------------------------------------------------------------- the next year

    /** The next year, made from this one by IMPORTAR_CONT on the main database. */
    private void createNextYear(Connection main, Integer company, Integer movementLevel, XDate opening, XDate last, String source)
	    throws SQLException {
	try (PreparedStatement ps = main.prepareStatement("CALL IMPORTAR_CONT (?,?,?,?,?)")) {
	    ps.setObject(1, company);
	    ps.setObject(2, movementLevel);
	    ps.setObject(3, opening);
	    ps.setObject(4, last);
	    ps.setObject(5, source);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) report(rs.getString(1));
	    }
	}
	main.commit();
    }

    /**
     * In the copy of this year: the entries up to its end go, the sums of those after it move to
     * the periods of the next year's dates, and the accounts' sums of the year before (sums, by the
     * movement accounts under each one) shift back.
     */
    private static void carryForward(Procedure year, XDate end, XDate opening, Map<String, BigDecimal[]> sums) throws SQLException {
	// The lock date of this year's entries does not hold in the next one.
	try (PreparedStatement ps = year.prepare("UPDATE PARCONT SET FECHABLOQ=? WHERE CODIGO=1")) {
	    ps.setNull(1, Types.DATE);
	    ps.executeUpdate();
	}
	List<Integer> entries = new ArrayList<>();
	try (PreparedStatement ps = year.prepare("SELECT CODIGO FROM ASIENTOS WHERE FECHA<=?")) {
	    ps.setObject(1, end);
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) entries.add((Integer) rs.getObject(1));
	    }
	}
	deleteEntries(year, entries);
	List<Object[]> lines = new ArrayList<>();
	try (PreparedStatement ps = year.prepare("SELECT ASIENTO,FECHA,CUENTA,CONCEP,ESDEBE,VALOR FROM APUNTES")) {
	    try (ResultSet rs = ps.executeQuery()) {
		while (rs.next()) lines.add(new Object[] { rs.getObject(1), XDate.get(rs.getObject(2)), rs.getString(3),
			rs.getObject(4), rs.getBoolean(5), rs.getBigDecimal(6) });
	    }
	}
	postLines(year, lines, true);
	StringBuilder sql = new StringBuilder("UPDATE PARCONT SET FECHA0=?");
	for (int i = 1; i < 14; i++) sql.append(",FECHA").append(i).append("=?");
	try (PreparedStatement ps = year.prepare(sql.append(" WHERE CODIGO=1").toString())) {
	    ps.setObject(1, opening);
	    GregorianCalendar month = new GregorianCalendar();
	    month.setTime(opening);
	    for (int i = 1; i <= 12; i++) {
		month.set(GregorianCalendar.DATE, 1);
		month.add(GregorianCalendar.MONTH, 1);
		month.add(GregorianCalendar.DATE, -1);
		ps.setObject(i + 1, new XDate(month));
		month.add(GregorianCalendar.DATE, 1);
	    }
	    try (PreparedStatement parameters = year.prepare("SELECT FECHA13 FROM PARCONT WHERE CODIGO=1");
		    ResultSet rs = parameters.executeQuery()) {
		rs.next();
		ps.setObject(14, nextYear(XDate.get(rs.getObject(1))));
	    }
	    ps.executeUpdate();
	}
	postLines(year, lines, false);
	List<String> accounts = new ArrayList<>();
	try (PreparedStatement ps = year.prepare("SELECT CODIGO FROM CUENTAS"); ResultSet rs = ps.executeQuery()) {
	    while (rs.next()) accounts.add(rs.getString(1).trim());
	}
	try (PreparedStatement ps = year.prepare("UPDATE CUENTAS SET DEBEANT2=DEBEANT,HABERANT2=HABERANT,DEBEANT=?,HABERANT=? WHERE CODIGO=?")) {
	    for (String account : accounts) {
		BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
		for (Map.Entry<String, BigDecimal[]> sum : sums.entrySet()) {
		    if (!sum.getKey().startsWith(account)) continue;
		    debit = debit.add(sum.getValue()[0]);
		    credit = credit.add(sum.getValue()[1]);
		}
		ps.setObject(1, debit);
		ps.setObject(2, credit);
		ps.setObject(3, account);
		ps.executeUpdate();
	    }
	}
    }

    /** Takes the lines out of the sums of their periods (undo) or adds them, by the year's dates as they stand. */
    private static void postLines(Procedure year, List<Object[]> lines, boolean undo) throws SQLException {
	LedgerWriter writer = new LedgerWriter();
	writer.attach(year);
	for (Object[] line : lines) {
	    BigDecimal amount = (BigDecimal) line[5];
	    writer.record((Integer) line[0], (XDate) line[1], (String) line[2], (Integer) line[3], (Boolean) line[4],
		    undo ? amount.negate() : amount, false, false);
	}
	writer.close();
    }

    /** The day after date, as yyyymmdd. */
    private static int dayAfter(XDate date) {
	GregorianCalendar day = new GregorianCalendar();
	day.setTime(date);
	day.add(GregorianCalendar.DATE, 1);
	return XDate.getInt(day);
    }

    /** The same day one year on. */
    private static XDate nextYear(XDate date) {
	GregorianCalendar day = new GregorianCalendar();
	day.setTime(date);
	day.add(GregorianCalendar.YEAR, 1);
	return new XDate(day);
    }
}
