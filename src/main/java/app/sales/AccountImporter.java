package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * CUENTASMOV_IMPORTAR (rows, keep names, create upper levels): the movement accounts of an import,
 * each row its code, name and the previous years' sums (DEBEANT, HABERANT, DEBEANT2, HABERANT2; a
 * null leaves the sum as it is). An account that exists takes the name, unless names are kept, and
 * the sums; a new one is made under its nearest upper account (AccountRegistrar), whose missing
 * levels of one to four digits are made first when asked, named as the account. The sums' changes
 * go up the accounts' chain.
 */
public class AccountImporter extends Procedure {

    private static final String[] SUMS = { "DEBEANT", "HABERANT", "DEBEANT2", "HABERANT2" };

    @Override
    public void execute(XArray args) throws SQLException {
	XArray rows = args.getArray(0);
	boolean keepNames = Boolean.TRUE.equals(args.get(1)), createUpper = Boolean.TRUE.equals(args.get(2));
	int length = movementLevel();
	try (AccountRegistrar registrar = new AccountRegistrar()) {
	    registrar.attach(this);
	    for (Object item : rows) {
		XArray row = (XArray) item;
		String code = ((String) row.get(0)).trim(), name = (String) row.get(1);
		if (code.length() != length) throw new SQLException("La cuenta " + code + " no es de movimiento.");
		BigDecimal[] old = sums(code);
		if (old == null) {
		    for (int level = 1; level <= 4; level++) {
			String upper = code.substring(0, level);
			if (sums(upper) == null && createUpper) insert(registrar, upper, name);
		    }
		    if (sums(code.substring(0, 4)) == null) throw new SQLException("No existe la cuenta de nivel superior de " + code + ".");
		    insert(registrar, code, name);
		    old = sums(code);
		} else if (!keepNames) update("UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?", name, code);
		XArray changes = XArray.valueOf(code);
		for (int i = 0; i < SUMS.length; i++) {
		    BigDecimal value = (BigDecimal) row.get(i + 2);
		    changes.add(value == null ? BigDecimal.ZERO : value.subtract(old[i]));
		    if (value != null) update("UPDATE CUENTAS SET " + SUMS[i] + "=? WHERE CODIGO=?", value, code);
		}
		registrar.execute(XArray.valueOf("ACUMULAR", changes));
	    }
	}
    }

    /** A new account of the code and name, its sums at zero. */
    private static void insert(AccountRegistrar registrar, String code, String name) throws SQLException {
	XArray values = XArray.valueOf(code, name, null, null, null, null);
	for (int i = 0; i < 34; i++) values.add(BigDecimal.ZERO);
	registrar.execute(XArray.valueOf("INSERT", values));
    }

    /** The previous years' sums of the account, or null when there is none. */
    private BigDecimal[] sums(String code) throws SQLException {
	try (PreparedStatement ps = prepare("SELECT " + String.join(",", SUMS) + " FROM CUENTAS WHERE CODIGO=?")) {
	    ps.setObject(1, code);
	    try (ResultSet rs = ps.executeQuery()) {
		if (!rs.next()) return null;
		BigDecimal[] sums = new BigDecimal[SUMS.length];
		for (int i = 0; i < sums.length; i++) sums[i] = rs.getBigDecimal(i + 1) == null ? BigDecimal.ZERO : rs.getBigDecimal(i + 1);
		return sums;
	    }
	}
    }

    private void update(String sql, Object value, String code) throws SQLException {
	try (PreparedStatement ps = prepare(sql)) {
	    ps.setObject(1, value);
	    ps.setObject(2, code);
	    ps.executeUpdate();
	}
    }

    private int movementLevel() throws SQLException {
	try (PreparedStatement ps = prepare("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1"); ResultSet rs = ps.executeQuery()) {
	    rs.next();
	    return rs.getInt(1);
	}
    }
}
