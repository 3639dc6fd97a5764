/*
 * execute either pays one given effect, failing when it cannot, or first lists a bank's due
 * effects and then pays them in due-date order. Each payment reads the effect, may post a
 * cancelling entry, runs the updates and queues its due date in done. nextRow hands those dates
 * out one row at a time. The helpers are created on first use and released by close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Updates the banks' risk (REMESAS_ACT_RIESGOS): a remitted effect (situation '1') becomes paid
 * ('2') on its due date, the reverse of BillCollector. Its amount leaves the remittance's total at
 * collection for the paid one, the bank's current risk and the client's pending total; a discounted
 * remittance that is accounted cancels the discount with an entry kept in COBROSREM.ASIENTO.
 * Called with an effect, or with a date and a bank: then every effect of that bank due its risk
 * days (BANCOS.RDIAS) before the date, one row with the due date of each.
 */
public class RiskUpdater extends Procedure {
    /**
     * The result row holds only the due date of each effect paid.
     */
    private static final SQLRowType DATE = new SQLRowType();
    static {
	DATE.add("FECHA", Types.DATE);
    }
    /**
     * SITUACION='1' means an effect that is not remitted yields no row, so pay returns false.
     */
    private static final String EFFECT = "SELECT EXCLUSIVE CODIGO,CLIENTE,CAMBIO,IMPORTE,C.FECHAVEN,C.REMESA,R.BANCO,R.TIPO,R.CONTABLE,"
	    + "R.RCUEFDES,R.RCUDEFDES,CB.CUENTA,CL.CUENTA FROM COBROS,COBROSREM C,REMESAS R,BANCOS B,CONTACTOS CB,CLIENTES L,CONTACTOS CL"
	    + " WHERE CODIGO=C.COBRO AND C.REMESA=R.CODIGO AND R.BANCO=B.CODIGO AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO AND CLIENTE=L.CODIGO"
	    + " AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO AND SITUACION='1' ORDER BY CODIGO INDEX CODIGO=?";

    /**
     * Due dates of the effects paid by the current call, in the order paid. execute clears it and
     * nextRow drains it.
     */
    private final ArrayDeque<XDate> done = new ArrayDeque<>();
    private PendingAmountUpdater pending;
    private AccountResolver accounts;

    public RiskUpdater() {
	setRowType(DATE);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	// Clearing first keeps dates left from a previous call out of this call's rows.
	done.clear();
	if (args.size() == 1) {
	    // With a single argument a failed payment is an error. In the bank mode pay's result is
	    // not checked.
	    if (!pay(args.get(0))) throw new SQLException("No se ha podido cambiar la situación del efecto a 'Pagado'.");
	    return;
	}
	XDate date = XDate.get(args.get(0));
	Object bank = args.get(1);
	GregorianCalendar limit = new GregorianCalendar();
	limit.setTime(date);
	try (PreparedStatement ps = prepare("SELECT RDIAS FROM BANCOS WHERE CODIGO=?")) {
	    ps.setObject(1, bank);
	    ResultSet rs = ps.executeQuery();
	    // The limit moves back by RDIAS. For example, a date of 10 March with RDIAS 3 gives 7
	    // March, so effects due on or before 7 March are paid. A missing bank or null RDIAS keeps
	    // the date itself.
	    if (rs.next() && rs.getObject(1) != null) limit.add(GregorianCalendar.DAY_OF_MONTH, -rs.getInt(1));
	}
	// The whole list is read before any payment, since pay changes SITUACION, the column this
	// query filters on.
	List<Object> effects = new ArrayList<>();
	try (PreparedStatement ps = prepare("SELECT C.COBRO FROM REMESAS,COBROSREM C,COBROS B WHERE BANCO=? AND CODIGO=C.REMESA"
		+ " AND C.COBRO=B.CODIGO AND B.SITUACION='1' AND C.FECHAVEN<=? ORDER BY C.FECHAVEN")) {
	    ps.setObject(1, bank);
	    ps.setObject(2, new XDate(limit.getTime()));
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) effects.add(rs.getObject(1));
	}
	for (Object effect : effects) pay(effect);
    }

    private boolean pay(Object effect) throws SQLException {
	try (PreparedStatement ps = prepare(EFFECT)) {
	    ps.setObject(1, effect);
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) return false;
	    XDate due = XDate.get(rs.getObject("C.FECHAVEN"));
	    // CAMBIO times IMPORTE, rounded half up to cents. For example, 1.1 × 100.005 = 110.0055
	    // becomes 110.01.
	    BigDecimal amount = rs.getBigDecimal("CAMBIO").multiply(rs.getBigDecimal("IMPORTE")).setScale(2, RoundingMode.HALF_UP);
	    Integer entry = null;
	    // An entry is posted only for an accounted remittance of type D with both discount
	    // accounts set. Otherwise entry stays null.
	    if (rs.getBoolean("R.CONTABLE") && "D".equals(rs.getString("R.TIPO")) && rs.getObject("R.RCUEFDES") != null
		    && rs.getObject("R.RCUDEFDES") != null) {
		if (accounts == null) (accounts = new AccountResolver()).attach(this);
		String bankAccount = accounts.resolve(rs.getString("CB.CUENTA"), rs.getString("R.RCUDEFDES"));
		String clientAccount = accounts.resolve(rs.getString("CL.CUENTA"), rs.getString("R.RCUEFDES"));
		entry = post(due, bankAccount, clientAccount, amount);
	    }
	    update("UPDATE COBROS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=?", due, effect);
	    // Writes null as ASIENTO when no entry was posted.
	    update("UPDATE COBROSREM SET ASIENTO=? WHERE COBRO=?", entry, effect);
	    // TOTALC falls and TOTPAG rises by the same amount, so their sum stays unchanged.
	    update("UPDATE REMESAS SET TOTALC=TOTALC-?,TOTPAG=TOTPAG+? WHERE CODIGO=?", amount, amount, rs.getObject("C.REMESA"));
	    update("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?", amount, rs.getObject("R.BANCO"));
	    if (pending == null) (pending = new PendingAmountUpdater()).attach(this);
	    // The client's pending total gets the unrounded IMPORTE, negated, with its CAMBIO, not the
	    // rounded amount.
	    pending.addPendingAmount("C", (Integer) rs.getObject("CLIENTE"), rs.getBigDecimal("CAMBIO"), rs.getBigDecimal("IMPORTE").negate());
	    // The date is queued only after every update has succeeded, so an exception leaves it out.
	    done.add(due);
	    return true;
	}
    }

    /** The entry that cancels the discount: the bank's debt to the debit, the discounted effects to the credit. */
    private Integer post(XDate date, String bankAccount, String clientAccount, BigDecimal amount) throws SQLException {
	Integer concept;
	try (PreparedStatement ps = prepare("SELECT RCONEFE FROM PARCYP WHERE CODIGO=1")) {
	    ResultSet rs = ps.executeQuery();
	    // concept stays null when PARCYP has no row with CODIGO 1.
	    concept = rs.next() ? (Integer) rs.getObject(1) : null;
	}
	JournalEntry journal = new JournalEntry();
	JournalLine line = new JournalLine();
	try {
	    journal.attach(this);
	    line.attach(this);
	    journal.clear();
	    journal.getRow().set("FECHA", date);
	    journal.getRow().set("DIARIO", 1);
	    // The header is inserted first so that CODIGO exists for both lines to reference.
	    journal.insert();
	    Integer entry = (Integer) journal.getRow().get("CODIGO");
	    // LINEA 1 debits the bank account with the client account as counterpart. LINEA 2 credits
	    // the client account with the bank's. Both carry the same amount, so the entry balances.
	    for (int i = 1; i <= 2; i++) {
		line.clear();
		SQLRow row = line.getRow();
		row.set("ASIENTO", entry);
		row.set("LINEA", i);
		row.set("FECHA", date);
		row.set("CUENTA", i == 1 ? bankAccount : clientAccount);
		row.set("CONTRAP", i == 1 ? clientAccount : bankAccount);
		row.set("CONCEP", concept);
		row.set("ESDEBE", i == 1);
		row.set("VALOR", amount);
		line.insertRow();
	    }
	    return entry;
	} finally {
	    closeQuietly(journal);
	    closeQuietly(line);
	}
    }

    private void update(String sql, Object... values) throws SQLException {
	try (PreparedStatement ps = prepare(sql)) {
	    // Values bind to the placeholders in order, starting at index 1.
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	}
    }

    @Override
    public SQLRow nextRow() {
	// poll returns null once done is empty, which ends the result.
	XDate date = done.poll();
	if (date == null) return null;
	SQLRow row = createRow(DATE);
	row.set(1, date);
	return row;
    }

    @Override
    public void close() {
	// Setting the helpers to null lets pay recreate them on a later call through its checks for
	// null.
	closeQuietly(pending);
	pending = null;
	closeQuietly(accounts);
	accounts = null;
    }
}
