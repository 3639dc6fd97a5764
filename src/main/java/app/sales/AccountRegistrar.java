package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * The chart of accounts' writes of AccountPanel (CUENTAS_REGISTRAR), called with an action and an
 * array of values. 'INSERT' takes the account's values in the form's column order (see COLUMNS)
 * and inserts it at the level of its code's length, accumulating into the nearest upper account
 * that exists (CACUM). 'ACUMULAR' takes a code and the changes of its DEBEANT, HABERANT, DEBEANT2
 * and HABERANT2, and adds them to the accounts it accumulates into, up the CACUM chain.
 */
public class AccountRegistrar extends Procedure {
    private static final String[] COLUMNS;
    static {
	String head = "CODIGO,NOMBRE,IMPUTACION,OBSERV,NIVEL,CACUM,DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER";
	StringBuilder columns = new StringBuilder(head);
	for (int i = 0; i < 14; i++) columns.append(",DEBE").append(i).append(",HABER").append(i);
	COLUMNS = columns.toString().split(",");
    }

    @Override
    public void execute(XArray args) throws SQLException {
	String action = (String) args.get(0);
	XArray values = args.getArray(1);
	if ("INSERT".equals(action)) {
	    String code = ((String) values.get(0)).trim();
	    values.set(0, code);
	    values.set(4, code.length());
	    values.set(5, accumulatorOf(code));
	    try (PreparedStatement ps = prepare("INSERT INTO CUENTAS (" + String.join(",", COLUMNS) + ") VALUES (?" + ",?".repeat(COLUMNS.length - 1) + ")")) {
		for (int i = 0; i < COLUMNS.length; i++) ps.setObject(i + 1, values.get(i));
		ps.executeUpdate();
	    }
	} else if ("ACUMULAR".equals(action)) {
	    try (PreparedStatement ps = prepare("UPDATE CUENTAS SET DEBEANT=DEBEANT+?,HABERANT=HABERANT+?,DEBEANT2=DEBEANT2+?,HABERANT2=HABERANT2+? WHERE CODIGO=?")) {
		for (int i = 1; i <= 4; i++) ps.setObject(i, (BigDecimal) values.get(i));
		for (String code = cacumOf(((String) values.get(0)).trim()); code != null; code = cacumOf(code)) {
		    ps.setObject(5, code);
		    ps.executeUpdate();
		}
	    }
	}
    }

    /** The account that code accumulates into (CACUM), or null. */
    private String cacumOf(String code) throws SQLException {
	try (PreparedStatement ps = prepare("SELECT CACUM FROM CUENTAS WHERE CODIGO=?")) {
	    ps.setObject(1, code);
	    ResultSet rs = ps.executeQuery();
	    String next = rs.next() ? rs.getString(1) : null;
	    return next == null || next.isBlank() || next.trim().equals(code) ? null : next.trim();
	}
    }

    /** The nearest upper account of code that exists, or null. */
    private String accumulatorOf(String code) throws SQLException {
	try (PreparedStatement ps = prepare("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?")) {
	    for (String upper = code.substring(0, code.length() - 1); !upper.isEmpty(); upper = upper.substring(0, upper.length() - 1)) {
		ps.setObject(1, upper);
		try (ResultSet rs = ps.executeQuery()) {
		    if (rs.next()) return upper;
		}
	    }
	}
	return null;
    }
}
