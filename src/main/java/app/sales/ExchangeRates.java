package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import lib.util.XDate;

/**
 * The rates that documents convert their amounts with: the exchange rate of a currency on a day
 * (CAMBIOS: the rate of the latest FECHA not after the day; the company's own currency, code 1,
 * and a document without currency take 1), and the percent of one of the five VAT types
 * (IVATIPOS); and the cost of an article with the sale price that its margin gives (ARTICULOS).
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

    private static final SQLRowType COST_ROW = new SQLRowType();
    static {
	COST_ROW.add("CODIGO", Types.CHAR);
	COST_ROW.add("NOMBRE", Types.CHAR);
	COST_ROW.add("C.PCOSTE", Types.DECIMAL);
	COST_ROW.add("C.PVENTA1", Types.DECIMAL);
    }

    private PreparedStatement articleStatement, costStatement;

    /** The row of an article's cost: code, name, cost and the tariff 1 price. */
    public static SQLRowType rowType() {
	return COST_ROW;
    }

    /** The articles with what their cost and price need: all of them, or the one of code ?. */
    public static String selectSql(boolean all) {
	return "SELECT CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,COSTEMANUAL,ESCALAC,ESCALAV,MARGENV,MARGEN1,PVENTA1,PVENTAIVA FROM ARTICULOS"
		+ (all ? "" : " WHERE CODIGO=?");
    }

    /** Fills row from an article of selectSql: its cost raised by percent, and the price its margin gives, if byMargin. */
    public static void fillRow(SQLRow row, ResultSet article, BigDecimal cost, BigDecimal percent, boolean byMargin) throws SQLException {
	row.setNulls();
	row.set("CODIGO", article, "CODIGO");
	row.set("NOMBRE", article, "NOMBRE");
	BigDecimal newCost = AmountMath.applyVatRate(cost, percent, article.getInt("ESCALAC"));
	row.set("C.PCOSTE", newCost);
	row.set("C.PVENTA1", byMargin ? price(article, newCost) : article.getBigDecimal("PVENTA1"));
    }

    private static BigDecimal price(ResultSet article, BigDecimal cost) throws SQLException {
	return AmountMath.computePriceWithMarginDefault(article.getBoolean("MARGENV"), article.getInt("ESCALAV"), cost,
		article.getBigDecimal("MARGEN1"), article.getBigDecimal("PVENTA1"));
    }

    /**
     * Stores an article's gross and fixed cost, the gross raised by percent; with prices and byMargin
     * its tariff 1 price and the price with VAT follow the new cost by the article's margin.
     */
    public void updateCost(String code, BigDecimal gross, BigDecimal fixed, BigDecimal percent, boolean byMargin, boolean prices) throws SQLException {
	if (articleStatement == null) {
	    articleStatement = prepare(selectSql(false));
	    costStatement = prepare("UPDATE ARTICULOS SET COSTEBRUTO=?,COSTEFIJO=?,PVENTA1=?,PVENTAIVA=? WHERE CODIGO=?");
	}
	articleStatement.setObject(1, code);
	try (ResultSet article = articleStatement.executeQuery()) {
	    if (!article.next())
		throw new SQLException("No existe el artículo " + code + ".");
	    BigDecimal newGross = AmountMath.applyVatRate(gross, percent, article.getInt("ESCALAC"));
	    BigDecimal price = article.getBigDecimal("PVENTA1");
	    BigDecimal priceVat = article.getBigDecimal("PVENTAIVA");
	    if (prices && byMargin) {
		price = price(article, newGross.add(fixed));
		Integer vatType = (Integer) article.getObject("TIPOIVA");
		priceVat = AmountMath.applyVatRate(price, vatType == null ? null : getRate(vatType.intValue()), 2);
	    }
	    costStatement.setObject(1, newGross);
	    costStatement.setObject(2, fixed);
	    costStatement.setObject(3, price);
	    costStatement.setObject(4, priceVat);
	    costStatement.setObject(5, code);
	    costStatement.executeUpdate();
	}
    }

    @Override
    public void close() {
	closeQuietly(exchangeStatement);
	exchangeStatement = null;
	closeQuietly(articleStatement);
	articleStatement = null;
	closeQuietly(costStatement);
	costStatement = null;
    }
}
