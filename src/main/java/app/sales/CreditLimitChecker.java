/*
 * Computes the credit still available to a client or supplier from its limit, insurance and
 * pending amounts. It returns that figure as a single-row RIESGODISP result. execute stores the
 * value in a fresh row that nextRow hands out once and then forgets. computeAvailableCredit also
 * leaves creditLimit and pendingAmount in fields that hasCreditLimit reads, so it must run before
 * hasCreditLimit.
 */
package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

public class CreditLimitChecker extends Procedure {

	private String entityType;
	private BigDecimal creditLimit;
	private BigDecimal pendingAmount;
	private PreparedStatement balanceStatement;
	private static final SQLRowType AVAILABLE = new SQLRowType();
	static {
		AVAILABLE.add("RIESGODISP", Types.DECIMAL);
	}
	private SQLRow available;

	/** RIESGODISP_GET (type, code) returns one row: the credit left, RIESGODISP. */
	@Override
	public SQLRowType getRowType(XArray params) {
		return AVAILABLE;
	}

	@Override
	public void execute(XArray params) throws SQLException {
		available = createRow(AVAILABLE);
		available.set("RIESGODISP", computeAvailableCredit(params.getString(0), params.getInteger(1)));
	}

	@Override
	public SQLRow nextRow() {
		SQLRow next = available;
		available = null;
		return next;
	}

	public BigDecimal computeAvailableCredit(String _type, Integer _code) throws SQLException {
		// The query text differs per table, so a change of entity type closes the cached
		// statement.
		if (!sameValue((Object) entityType, (Object) _type)) {
			close();
			entityType = _type;
		}
		boolean cli = _type.equals("C");
		if (balanceStatement == null) {
			if (cli) {
				balanceStatement = prepare("SELECT CFACTURAR,RLIMITE,RSEGURO,PDTSERV,PDTFACT,PAGOSPDT FROM CLIENTES WHERE CODIGO=?");
			} else if (_type.equals("P")) {
				balanceStatement = prepare("SELECT RLIMITE,PDTSERV,PDTFACT,PAGOSPDT FROM PROVEEDORES WHERE CODIGO=?");
			} else {
				// Types other than "C" and "P" are rejected when no statement is cached yet.
				throw new SQLException();
			}
		}
		balanceStatement.setObject(1, _code);
		ResultSet rs = balanceStatement.executeQuery();
		rs.next();
		Integer fra = null;
		if (cli) {
			fra = (Integer) rs.getObject("CFACTURAR");
		}
		BigDecimal insurance;
		// A null CFACTURAR, which is always the case for suppliers, means the account's own
		// figures are used.
		if (fra == null) {
			creditLimit = rs.getBigDecimal("RLIMITE");
			insurance = cli ? rs.getBigDecimal("RSEGURO") : null;
			pendingAmount = rs.getBigDecimal("PDTSERV")
					.add(rs.getBigDecimal("PDTFACT"))
					.add(rs.getBigDecimal("PAGOSPDT"));
		} else {
			// For a client billed to another account, the client's own PAGOSPDT is added to the
			// billing account's pending amounts. The billing account's limit and insurance apply.
			// Example: own PAGOSPDT 100, billing PDTSERV 50, PDTFACT 30 and PAGOSPDT 20 give a
			// pending amount of 200.
			BigDecimal porCobrar = rs.getBigDecimal("PAGOSPDT");
			// The client statement is reused with the billing code; CFACTURAR is only read when
			// the type is "C".
			balanceStatement.setObject(1, fra);
			rs = balanceStatement.executeQuery();
			rs.next();
			creditLimit = rs.getBigDecimal("RLIMITE");
			insurance = rs.getBigDecimal("RSEGURO");
			pendingAmount = rs.getBigDecimal("PDTSERV")
					.add(rs.getBigDecimal("PDTFACT"))
					.add(rs.getBigDecimal("PAGOSPDT"))
					.add(porCobrar);
		}
		// A nonzero insurance takes priority over the limit. Example: insurance 1000 with 200
		// pending gives 800. With no insurance and a null limit, the result is null.
		if (insurance != null && insurance.signum() != 0) {
			return insurance.subtract(pendingAmount);
		}
		return creditLimit == null ? null : creditLimit.subtract(pendingAmount);
	}

	public boolean hasCreditLimit() {
		// True only when a nonzero limit is below the pending amount. Example: limit 500 with 600
		// pending gives true; a limit of 0 gives false.
		return creditLimit != null && creditLimit.signum() != 0 && creditLimit.compareTo(pendingAmount) < 0;
	}

	@Override
	public void close() {
		closeQuietly(balanceStatement);
		balanceStatement = null;
	}

}
