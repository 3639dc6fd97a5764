/*
 * Adds a rounded amount to a balance column (PDTSERV or PDTFACT) of a client or supplier row. For
 * a client, the same amount is also added to the row named by that client's CFACTURAR column. The
 * update statement and the client lock statement are cached across calls and rebuilt only when the
 * entity type or the column changes. close releases both.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class AccountBalanceUpdater extends Procedure {

	private String entityType;
	private String balanceField;
	private PreparedStatement updateStatement;
	private PreparedStatement lockStatement;

	public void updateBalance(String _type, Integer _code, String _field, BigDecimal _units, BigDecimal _amount) throws SQLException {
		_amount = AmountMath.roundedProduct(_amount, _units);
		// A type change drops both statements, because the lock statement exists only for clients.
		// A column change alone keeps the lock statement, since its SQL does not depend on the
		// column.
		boolean typeChanged = !sameValue((Object) entityType, (Object) _type);
		if (typeChanged || !sameValue((Object) balanceField, (Object) _field)) {
			if (typeChanged) {
				closeQuietly(lockStatement);
				lockStatement = null;
				entityType = _type;
			}
			closeQuietly(updateStatement);
			updateStatement = null;
			balanceField = _field;
		}
		if (updateStatement == null) {
			String table;
			if (_type.equals("C")) {
				table = "CLIENTES";
				if (lockStatement == null) {
					// Only clients get a lock statement. For suppliers it stays null, so the
					// billing-account step below is skipped.
					lockStatement = prepare("SELECT EXCLUSIVE CFACTURAR FROM CLIENTES WHERE CODIGO=?");
				}
			} else {
				assert _type.equals("P");
				table = "PROVEEDORES";
			}
			// The column name is concatenated into the SQL text, so any column other than these
			// two throws before anything is prepared.
			if (!"PDTSERV".equals(_field) && !"PDTFACT".equals(_field)) {
				throw new SQLException();
			}
			updateStatement = prepare("UPDATE " + table + " SET " + _field + "=" + _field + "+? WHERE CODIGO=?");
		}
		if (lockStatement != null) {
			lockStatement.setObject(1, _code);
			// Lock and read CFACTURAR
			ResultSet rs = lockStatement.executeQuery();
			if (rs.next()) {
				Object billingCode = rs.getObject(1);
				if (billingCode != null) {
					// Example: client 10 with CFACTURAR 20 gets the delta applied first to row 20,
					// then to row 10.
					applyBalanceDelta(billingCode, _amount);
				}
			}
		}
		applyBalanceDelta(_code, _amount);
	}

	/** RIESGO_UPDATE (type, code, field, units, amount): {@link #updateBalance}. */
	@Override
	public void execute(XArray params) throws SQLException {
		updateBalance(params.getString(0), params.getInteger(1), params.getString(2), params.getBigDecimal(3), params.getBigDecimal(4));
	}

	private void applyBalanceDelta(Object _code, BigDecimal _amount) throws SQLException {
		updateStatement.setObject(1, _amount);
		updateStatement.setObject(2, _code);
		// An update that matches no row is turned into an exception, so a missing account code
		// fails instead of passing unnoticed.
		if (updateStatement.executeUpdate() == 0) {
			throw new SQLException();
		}
	}

	@Override
	public void close() {
		closeQuietly(updateStatement);
		updateStatement = null;
		closeQuietly(lockStatement);
		lockStatement = null;
	}

}
