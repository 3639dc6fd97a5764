package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Sums of the journal lines (APUNTES) of an account up to a date: the debit and the credit of its
 * movements dated on or before it (all of them without a date). An upper-level account sums the
 * movement accounts under it, those whose code starts with its own. As the table function
 * SUMAS_CUENTA (account[, date]) it gives them with the balance (SALDO, debit less credit).
 */
public class AccountSums extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    private final SQLRow row = createRow(ROW_TYPE);
    private PreparedStatement levelStatement;
    private PreparedStatement sumStatement;
    private PreparedStatement sumAllStatement;
    private Integer movementLevel;
    private boolean found;

    static {
	ROW_TYPE.add("DEBE", Types.DECIMAL);
	ROW_TYPE.add("HABER", Types.DECIMAL);
	ROW_TYPE.add("SALDO", Types.DECIMAL);
    }

    @Override
    public void execute(XArray args) throws SQLException {
	seek((String) args.get(0), args.size() > 1 ? XDate.get(args.get(1)) : null);
    }

    @Override
    public SQLRow nextRow() {
	return next();
    }

    /** Sums the movements of account up to date; {@link #next()} gives them. */
    public void seek(String account, XDate date) throws SQLException {
	String code = account.trim();
	int length = movementLevel();
	String from = code, to = code;
	if (code.length() < length) {
	    from = code + "0".repeat(length - code.length());
	    to = code + "9".repeat(length - code.length());
	}
	row.set("DEBE", sum(from, to, date, true));
	row.set("HABER", sum(from, to, date, false));
	row.set("SALDO", row.getBigDecimal("DEBE").subtract(row.getBigDecimal("HABER")));
	found = true;
    }

    /** The sums of the last seek (debit, credit), once; null until the next seek. */
    public SQLRow next() {
	if (!found)
	    return null;
	found = false;
	return row;
    }

    private BigDecimal sum(String from, String to, XDate date, boolean debit) throws SQLException {
	PreparedStatement statement;
	if (date == null) {
	    if (sumAllStatement == null)
		sumAllStatement = prepare("SELECT SUM(VALOR) FROM APUNTES WHERE CUENTA>=? AND CUENTA<=? AND ESDEBE=?");
	    statement = sumAllStatement;
	} else {
	    if (sumStatement == null)
		sumStatement = prepare("SELECT SUM(VALOR) FROM APUNTES WHERE CUENTA>=? AND CUENTA<=? AND ESDEBE=? AND FECHA<=?");
	    statement = sumStatement;
	    statement.setObject(4, date);
	}
	statement.setObject(1, from);
	statement.setObject(2, to);
	statement.setObject(3, debit);
	try (ResultSet rs = statement.executeQuery()) {
	    BigDecimal total = rs.next() ? rs.getBigDecimal(1) : null;
	    return total == null ? BigDecimal.ZERO : total;
	}
    }

    /** The length of the movement accounts (PARCONT.NIVMOV). */
    private int movementLevel() throws SQLException {
	if (movementLevel == null) {
	    if (levelStatement == null)
		levelStatement = prepare("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
	    try (ResultSet rs = levelStatement.executeQuery()) {
		rs.next();
		movementLevel = (Integer) rs.getObject(1);
	    }
	}
	return movementLevel;
    }

    @Override
    public void close() {
	closeQuietly(levelStatement);
	levelStatement = null;
	closeQuietly(sumStatement);
	sumStatement = null;
	closeQuietly(sumAllStatement);
	sumAllStatement = null;
	movementLevel = null;
    }
}
