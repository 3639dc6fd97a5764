/*
 * Holds one card's accounts and commission terms, read from the first row its query returns, and
 * adds each sale's amount and commission to running totals.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class CardAccount {
	Integer cardNumber;
	String account;
	String bankAccount;
	String commissionAccount;
	private BigDecimal commissionPercent;
	private BigDecimal commissionFixed;
	BigDecimal totalAmount= Amounts.ZERO;
	BigDecimal totalCommission= Amounts.ZERO;

	CardAccount(PreparedStatement statement, Integer cardNumber) throws SQLException {
		ResultSet rs;
		this.cardNumber= cardNumber;
		statement.setObject(1, cardNumber);
		rs= statement.executeQuery();
		if (!rs.next() )
			throw new SQLException("No existe la tarjeta: " +cardNumber);
		account= rs.getString("CUENTA");
		bankAccount= rs.getString("CTABANCO");
		commissionAccount= rs.getString("CTACOMIS");
		commissionPercent= rs.getBigDecimal("COMISPOR");
		commissionFixed= rs.getBigDecimal("COMISFIX");
	}

	/**
	 * Commission is the amount times the percent over 100, rounded half-up to two decimals, plus
	 * the fixed fee on every sale: amount 200.00 at 1.5 with fixed 0.25 adds 3.00 + 0.25 = 3.25 to
	 * the commission total.
	 */
	final void addSale(BigDecimal amount) {
		BigDecimal commission= amount.multiply(commissionPercent)
			.divide(Amounts.HUNDRED, 2, RoundingMode.HALF_UP);
		totalAmount= totalAmount.add(amount);
		totalCommission= totalCommission
			.add(commissionFixed)
			.add(commission);
	}

}
