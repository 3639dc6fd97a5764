/*
 * Turns bank statements into a reconciliation, matches its lines to journal lines and posts
 * entries for the pending ones. execute picks the action from its first argument and leaves at
 * most one row in result, which nextRow hands out once. The two imports share the fields bank,
 * start and lineNumber: open inserts the header with placeholder balances and resets the counter,
 * addLine numbers each movement from 1, and close writes the real end date and balances and builds
 * the HEADER row. So open must run before addLine and close. insertLine is prepared on first use
 * and released by close().
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * BANCO_CONCILIAR, the bank reconciliations (BankReconciliationPage, BankEntriesPage):
 * <ul>
 * <li>('INSERT', lines): a Norma 43 statement (records 11, 22, 23 and 33) of a bank whose entity, office
 * and account number it names: the reconciliation (BANCONCIL) with its period and balances, and one line
 * (BANCONCILIN) for each movement, on the side the bank charged (a charge, debit) or paid; gives the
 * reconciliation;</li>
 * <li>('INSERT', bank, start, end, balance, rows): the same from the rows of a CSV statement (date,
 * concept, signed amount, and optionally account, concept code and document);</li>
 * <li>('FINALIZ', bank, start): each line still without entry that has its account gets its entry, the line's
 * account against the bank's;</li>
 * <li>(bank, start, line), the table function of the lines: a line without entry takes the journal line of the
 * bank's account of its date and amount that no other line of the bank took; ASIENTO tells whether it did.</li>
 * </ul>
 */
public class BankReconciler extends Procedure {

    /**
     * HEADER is the row an import returns and MATCH the one-column row of a match; both are filled
     * once in the static block.
     */
    private static final SQLRowType HEADER = new SQLRowType(), MATCH = new SQLRowType();
    static {
	HEADER.add("BANCO", Types.INTEGER);
	HEADER.add("FECHAINI", Types.DATE);
	HEADER.add("FECHAFIN", Types.DATE);
	HEADER.add("SALDOINI", Types.DECIMAL);
	HEADER.add("SALDOFIN", Types.DECIMAL);
	MATCH.add("ASIENTO", Types.BIT);
    }
    /**
     * The row waiting for nextRow; FINALIZ builds none, so it leaves this null.
     */
    private SQLRow result;
    /**
     * bank and start key the reconciliation being imported; lineNumber is the number of its last
     * line written.
     */
    private Integer bank, lineNumber;
    private XDate start;
    /**
     * Prepared on the first line and reused for every line of every import on this instance.
     */
    private PreparedStatement insertLine;

    public BankReconciler() {
	// MATCH is the default type; getRowType picks the type for each call.
	setRowType(MATCH);
    }

    @Override
    public SQLRowType getRowType(XArray args) {
	// Only the import calls return the header row; FINALIZ and matches use MATCH.
	return "INSERT".equals(args.get(0)) ? HEADER : MATCH;
    }

    @Override
    public void execute(XArray args) throws SQLException {
	// Cleared first so a FINALIZ call, or one that throws, never hands out the row of an earlier
	// call.
	result = null;
	// FINALIZ is checked first, and any other word but INSERT is taken as a match whose first
	// argument is the bank. INSERT with exactly one more argument is a Norma 43 import; any other
	// INSERT is a CSV import.
	if ("FINALIZ".equals(args.get(0))) finish((Integer) args.get(1), XDate.get(args.get(2)));
	else if (!"INSERT".equals(args.get(0))) match((Integer) args.get(0), XDate.get(args.get(1)), (Integer) args.get(2));
	else if (args.size() == 2) importNorma43((XArray) args.get(1));
	else importCsv(args);
    }

    @Override
    public SQLRow nextRow() {
	// Each row is handed out once; the next call gives null.
	SQLRow row = result;
	result = null;
	return row;
    }

    // ------------------------------------------------------------------ import

    private void importNorma43(XArray lines) throws SQLException {
	// balance comes from record 11 and end from record 33. last is the end date of record 11.
	// movement buffers the current record 22 so that its following 23 records can add concepts
	// before it is written.
	BigDecimal balance = null, end = null;
	XDate last = null;
	Object[] movement = null;
	for (Object item : lines) {
	    String line = (String) item;
	    // The first two characters give the record type; any other type is skipped.
	    switch (line.substring(0, 2)) {
	    case "11" -> {
		// Record 11 holds the entity in characters 2–6, the office in 6–10 and the account number
		// in 10–20; an account no bank has aborts the import.
		try (PreparedStatement st = prepare("SELECT CODIGO FROM BANCOS WHERE ENTIDAD=? AND SUCURSAL=? AND NCUENTA=?")) {
		    st.setObject(1, line.substring(2, 6));
		    st.setObject(2, line.substring(6, 10));
		    st.setObject(3, line.substring(10, 20));
		    ResultSet rs = st.executeQuery();
		    if (!rs.next()) throw new SQLException("No hay ningún banco con la cuenta " + line.substring(2, 20) + ".");
		    bank = rs.getInt(1);
		}
		// Characters 20–26 and 26–32 are the period's dates as YYMMDD. A '1' at 32 makes the
		// 14-digit balance that follows negative.
		start = date(line.substring(20, 26));
		last = date(line.substring(26, 32));
		balance = amount(line.charAt(32) == '1', line.substring(33, 47));
		// The header must exist before its lines are inserted.
		open(bank, start);
	    }
	    case "22" -> {
		// A new record 22 closes the one before, whose 23 concepts are now all read.
		flush(movement);
		// Slots: 0 date (10–16), 1 account and 2 concept code (null in Norma 43), 3 document
		// (42–52, null when blank), 4 debit when character 27 is '1', 5 amount (28–42, never
		// signed), 6 text from 52 on.
		String document = line.substring(42, 52).trim();
		movement = new Object[] { date(line.substring(10, 16)), null, null, document.isEmpty() ? null : document,
			line.charAt(27) == '1', amount(false, line.substring(28, 42)), line.length() > 52 ? line.substring(52).trim() : "" };
	    }
	    // The concepts of the movement above.
	    case "23" -> movement[6] = (movement[6] + "\n" + line.substring(4).trim().replaceAll("\\s+", " ")).trim();
	    // Record 33 holds the closing balance, with its sign flag at 58 and its digits at 59–73.
	    case "33" -> end = amount(line.charAt(58) == '1', line.substring(59, 73));
	    default -> { }
	    }
	}
	// The last movement has no later record 22 to write it.
	flush(movement);
	if (bank == null) throw new SQLException("El fichero no es un extracto de la norma 43.");
	// end stays null when the file has no record 33.
	close(bank, start, last, balance, end);
    }

    private void flush(Object[] movement) throws SQLException {
	// Account and concept code stay null for Norma 43 movements.
	if (movement != null) addLine((XDate) movement[0], null, null, (String) movement[3], (Boolean) movement[4],
		(BigDecimal) movement[5], (String) movement[6]);
    }

    private void importCsv(XArray args) throws SQLException {
	// Arguments: 1 bank, 2 start date, 3 end date, 4 opening balance, 5 rows.
	bank = (Integer) args.get(1);
	start = XDate.get(args.get(2));
	// A null opening balance counts as zero. end adds each signed amount: 100.00 with rows of
	// -30.00 and 5.00 gives 75.00.
	BigDecimal balance = args.get(4) == null ? Amounts.ZERO : (BigDecimal) args.get(4), end = balance;
	open(bank, start);
	for (Object item : (XArray) args.get(5)) {
	    XArray row = (XArray) item;
	    BigDecimal amount = (BigDecimal) row.get(2);
	    end = end.add(amount);
	    // The optional columns are read by position, only when the row is that long. A negative
	    // amount becomes a debit of its absolute value, so -30.00 gives ESDEBE true and VALOR
	    // 30.00. The concept text goes to OBSERV.
	    addLine(XDate.get(row.get(0)), row.size() > 3 ? (String) row.get(3) : null, row.size() > 4 ? (Integer) row.get(4) : null,
		    row.size() > 5 ? (String) row.get(5) : null, amount.signum() < 0, amount.abs(), (String) row.get(1));
	}
	close(bank, start, XDate.get(args.get(3)), balance, end);
    }

    private void open(Integer bank, XDate start) throws SQLException {
	// FECHAFIN and both balances are placeholders until close updates the row, found by BANCO and
	// FECHAINI.
	try (PreparedStatement st = prepare("INSERT INTO BANCONCIL (BANCO,FECHAINI,FECHAFIN,SALDOINI,SALDOFIN) VALUES (?,?,?,0,0)")) {
	    st.setObject(1, bank);
	    st.setObject(2, start);
	    st.setObject(3, start);
	    st.executeUpdate();
	}
	// Line numbers restart at 1 for each reconciliation.
	lineNumber = 0;
    }

    private void addLine(XDate date, String account, Integer concept, String document, boolean debit, BigDecimal amount,
	    String observation) throws SQLException {
	// The column order here must match the order of values below.
	if (insertLine == null) insertLine = prepareInsert("BANCONCILIN", "BANCO", "FECHAINI", "LINEA", "FECHA", "CUENTA", "CONCEP",
		"DOCUM", "ESDEBE", "VALOR", "REPASO", "OBSERV");
	// Keyed by the fields bank and start. REPASO always starts false.
	Object[] values = { bank, start, ++lineNumber, date, account, concept, document, debit, amount, false, observation };
	for (int i = 0; i < values.length; i++) insertLine.setObject(i + 1, values[i]);
	insertLine.executeUpdate();
    }

    private void close(Integer bank, XDate start, XDate end, BigDecimal balance, BigDecimal finalBalance) throws SQLException {
	try (PreparedStatement st = prepare("UPDATE BANCONCIL SET FECHAFIN=?,SALDOINI=?,SALDOFIN=? WHERE BANCO=? AND FECHAINI=?")) {
	    Object[] values = { end, balance, finalBalance, bank, start };
	    for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
	    st.executeUpdate();
	}
	// This is the row nextRow returns for an import.
	result = createRow(HEADER);
	result.set("BANCO", bank);
	result.set("FECHAINI", start);
	result.set("FECHAFIN", end);
	result.set("SALDOINI", balance);
	result.set("SALDOFIN", finalBalance);
    }

    private static XDate date(String yymmdd) {
	// YYMMDD becomes the number 20YYMMDD before XDate reads it.
	return new XDate(20000000 + Integer.parseInt(yymmdd));
    }

    private static BigDecimal amount(boolean negative, String digits) {
	// The digits carry two implied decimals, so "00000000012345" gives 123.45, negated when the
	// flag holds.
	BigDecimal value = new BigDecimal(digits).movePointLeft(2);
	return negative ? value.negate() : value;
    }

    // ------------------------------------------------------------------ entries

    /** The account of the bank. */
    private String bankAccount(Integer bank) throws SQLException {
	// The bank is its CONTACTOS row of type B; a missing row or a null account throws.
	try (PreparedStatement st = prepare("SELECT CUENTA FROM CONTACTOS WHERE TIPO='B' AND CODIGO=?")) {
	    st.setObject(1, bank);
	    ResultSet rs = st.executeQuery();
	    if (!rs.next() || rs.getString(1) == null) throw new SQLException("El banco " + bank + " no tiene cuenta.");
	    return rs.getString(1);
	}
    }

    private void match(Integer bank, XDate start, Integer line) throws SQLException {
	boolean matched = false;
	// Only a line that exists and has no entry yet is matched; otherwise the result is false.
	try (PreparedStatement st = prepare("SELECT FECHA,ESDEBE,VALOR,ASIENTO FROM BANCONCILIN WHERE BANCO=? AND FECHAINI=? AND LINEA=?")) {
	    st.setObject(1, bank);
	    st.setObject(2, start);
	    st.setObject(3, line);
	    ResultSet rs = st.executeQuery();
	    if (rs.next() && rs.getObject(4) == null) {
		// The four values fill the side and amount, then the account and date given to the INDEX
		// clause.
		try (PreparedStatement lines = prepare("SELECT ASIENTO FROM APUNTES WHERE ESDEBE=? AND VALOR=? ORDER BY CUENTA,FECHA"
			+ " INDEX CUENTA=?,FECHA=?");
		     PreparedStatement taken = prepare("SELECT LINEA FROM BANCONCILIN WHERE BANCO=? AND ASIENTO=?");
		     PreparedStatement update = prepare("UPDATE BANCONCILIN SET ASIENTO=? WHERE BANCO=? AND FECHAINI=? AND LINEA=?")) {
		    // The journal line is sought on the side opposite to the statement line, with the same
		    // amount, on the bank's account and the line's date.
		    Object[] values = { !rs.getBoolean(2), rs.getBigDecimal(3), bankAccount(bank), rs.getObject(1) };
		    for (int i = 0; i < values.length; i++) lines.setObject(i + 1, values[i]);
		    ResultSet entries = lines.executeQuery();
		    // The first candidate not already taken wins, and the loop stops once the update
		    // changes a row.
		    while (!matched && entries.next()) {
			taken.setObject(1, bank);
			taken.setObject(2, entries.getObject(1));
			// FECHAINI is not in this test, so an entry taken in any reconciliation of the bank is
			// skipped.
			if (taken.executeQuery().next()) continue;
			values = new Object[] { entries.getObject(1), bank, start, line };
			for (int i = 0; i < values.length; i++) update.setObject(i + 1, values[i]);
			matched = update.executeUpdate() > 0;
		    }
		}
	    }
	}
	// Built in every case, false when nothing was matched.
	result = createRow(MATCH);
	result.set(1, matched);
    }

    private void finish(Integer bank, XDate start) throws SQLException {
	// Fails before any entry is written if the bank has no account.
	String account = bankAccount(bank);
	JournalEntry entries = new JournalEntry();
	JournalLine lines = new JournalLine();
	// Only lines of this reconciliation that have no entry and do have an account are posted.
	try (PreparedStatement pending = prepare("SELECT LINEA,FECHA,CUENTA,CONCEP,DOCUM,ESDEBE,VALOR,IMPUTACION FROM BANCONCILIN"
		     + " WHERE BANCO=? AND FECHAINI=? AND ASIENTO=NULL AND CUENTA<>NULL");
	     PreparedStatement update = prepare("UPDATE BANCONCILIN SET ASIENTO=? WHERE BANCO=? AND FECHAINI=? AND LINEA=?")) {
	    // Both helpers are closed in the finally block even if posting fails.
	    entries.attach(this);
	    lines.attach(this);
	    pending.setObject(1, bank);
	    pending.setObject(2, start);
	    ResultSet rs = pending.executeQuery();
	    while (rs.next()) {
		// One entry per statement line, in journal 1, dated as the line.
		entries.clear();
		entries.setValue("FECHA", rs.getObject("FECHA"));
		entries.setValue("DIARIO", 1);
		entries.insert();
		// The new entry's code is read back for its two lines and to mark the statement line.
		Integer entry = entries.getRow().getInteger("CODIGO");
		for (int n = 1; n <= 2; n++) {
		    lines.clear();
		    SQLRow line = lines.getRow();
		    line.set("ASIENTO", entry);
		    line.set("LINEA", n);
		    line.set("FECHA", rs.getObject("FECHA"));
		    line.set("CUENTA", n == 1 ? rs.getString("CUENTA") : account);
		    line.set("CONTRAP", n == 1 ? account : rs.getString("CUENTA"));
		    line.set("CONCEP", rs.getObject("CONCEP"));
		    line.set("DOCUM", rs.getObject("DOCUM"));
		    line.set("ESDEBE", rs.getBoolean("ESDEBE") == (n == 1));
		    line.set("VALOR", rs.getBigDecimal("VALOR"));
		    // The imputation chosen for the line goes to its account's line; else the account's own.
		    if (n == 1 && rs.getObject("IMPUTACION") != null) {
			line.set("IMPUTACION", rs.getObject("IMPUTACION"));
			lines.insertRow();
		    } else lines.updateImputation();
		}
		// Marks the statement line with its entry so that a later FINALIZ or match skips it.
		Object[] values = { entry, bank, start, rs.getObject("LINEA") };
		for (int i = 0; i < values.length; i++) update.setObject(i + 1, values[i]);
		update.executeUpdate();
	    }
	} finally {
	    closeQuietly(entries);
	    closeQuietly(lines);
	}
    }

    @Override
    public void close() {
	closeQuietly(insertLine);
	// Nulling it lets a later import on this instance prepare it again.
	insertLine = null;
    }
}
