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
 * CUENTASMOV_CAMBIAR (origin, destination): puts the destination movement account in the place of
 * the origin wherever the accounts name it: the journal lines, whose sums move with them (LedgerWriter),
 * their counterparts, and the accounts of contacts, creditors, payment groups, VAT series and the
 * cash settings. Each step gives a row with the number of steps done; the work is committed after
 * the last one.
 */
public class AccountChanger extends Procedure {

    private static final String[] REFERENCES = { "APUNTES.CONTRAP", "CONTACTOS.CUENTA", "ACREEDORES.RETCUENTA",
	    "ACREEDORES.CONTRAP", "GPAGOS.CONTRAP", "IVASREP.CONTRAP", "IVASSOP.CONTRAP", "PARCYP.CUENTACAJA" };
    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
	ROW_TYPE.add("PASOS", Types.INTEGER);
    }
    private final SQLRow row = createRow(ROW_TYPE);
    private String origin, destination;
    private int step;

    @Override
    public void execute(XArray args) throws SQLException {
	origin = ((String) args.get(0)).trim();
	destination = ((String) args.get(1)).trim();
	if (origin.equals(destination)) throw new SQLException("Las cuentas origen y destino deben ser distintas.");
	step = 0;
    }

    @Override
    public SQLRow nextRow() throws SQLException {
	if (step > REFERENCES.length) return null;
	if (step == 0) moveLines();
	else {
	    String[] reference = REFERENCES[step - 1].split("\\.");
	    try (PreparedStatement update = prepare("UPDATE " + reference[0] + " SET " + reference[1] + "=? WHERE " + reference[1] + "=?")) {
		update.setObject(1, destination);
		update.setObject(2, origin);
		update.executeUpdate();
	    }
	}
	if (++step > REFERENCES.length) commit();
	row.set(1, step);
	return row;
    }

    /** The origin's journal lines go to the destination, their sums with them. */
    private void moveLines() throws SQLException {
	try (LedgerWriter ledger = new LedgerWriter();
	     PreparedStatement lines = prepare("SELECT ASIENTO,FECHA,CONCEP,ESDEBE,VALOR FROM APUNTES WHERE CUENTA=?");
	     PreparedStatement update = prepare("UPDATE APUNTES SET CUENTA=? WHERE CUENTA=?")) {
	    ledger.attach(this);
	    lines.setObject(1, origin);
	    try (ResultSet rs = lines.executeQuery()) {
		while (rs.next()) {
		    Integer entry = rs.getInt(1), concept = (Integer) rs.getObject(3);
		    XDate date = XDate.get(rs.getObject(2));
		    boolean debit = rs.getBoolean(4);
		    BigDecimal amount = rs.getBigDecimal(5);
		    ledger.record(entry, date, origin, concept, debit, amount.negate(), false, false);
		    ledger.record(entry, date, destination, concept, debit, amount, false, false);
		}
	    }
	    update.setObject(1, destination);
	    update.setObject(2, origin);
	    update.executeUpdate();
	}
    }
}
