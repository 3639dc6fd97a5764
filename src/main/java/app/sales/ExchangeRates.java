package app.sales;

import bd4.jdbc.Procedure;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lib.util.XDate;

/**
 * The rates that documents convert their amounts with: the exchange rate of a currency on a day
 * (CAMBIOS: the rate of the latest FECHA not after the day; the company's own currency, code 1,
 * and a document without currency take 1), and the percent of one of the five VAT types
 * (IVATIPOS).
 */
public class ExchangeRates extends Procedure {

    private static final Integer OWN_CURRENCY = Integer.valueOf(1);

    private PreparedStatement exchangeStatement;
    private final Map<Integer, BigDecimal> vatRates = new HashMap<>();

    /** The exchange rate of currency on date. */
    public BigDecimal getRate(Integer currency, XDate date) throws SQLException {
	if (currency == null || OWN_CURRENCY.equals(currency))
	    return Amounts.ONE;
	if (exchangeStatement == null)
	    exchangeStatement = prepare("SELECT CAMBIO FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC");
	exchangeStatement.setObject(1, currency);
	exchangeStatement.setObject(2, date);
	try (ResultSet rows = exchangeStatement.executeQuery()) {
	    if (!rows.next())
		throw new SQLException("No hay cambio de la moneda " + currency + " para el "
			+ (date == null ? "día" : date.getDMY()) + ".");
	    return rows.getBigDecimal(1);
	}
    }

    /** The VAT percent of the type (1 to 5); a type without percent gives 0. */
    public BigDecimal getRate(int vatType) throws SQLException {
	BigDecimal rate = vatRates.get(vatType);
	if (rate == null) {
	    try (PreparedStatement statement = prepare("SELECT PORCENT FROM IVATIPOS WHERE CODIGO=?")) {
		statement.setObject(1, Integer.valueOf(vatType));
		try (ResultSet rows = statement.executeQuery()) {
		    if (!rows.next())
			throw new SQLException("No existe el tipo de IVA " + vatType + ".");
		    rate = rows.getBigDecimal(1) == null ? Amounts.ZERO : rows.getBigDecimal(1);
		}
	    }
	    vatRates.put(vatType, rate);
	}
	return rate;
    }

    @Override
    public void close() {
	closeQuietly(exchangeStatement);
	exchangeStatement = null;
    }
}
