package app.sales;

import java.math.BigDecimal;

import bd4.jdbc.SQLQuery;
import lib.util.ValueSource;

/**
 * The discount of a line that has three successive discounts: bound to the DESCUENTO column, it
 * gives the three combined into one percent (10 and 5 give 14.50, see
 * {@link AmountMath#combineDiscounts}); an empty field counts as no discount. The value follows
 * the three fields, which load their own columns, so a value set into it is ignored.
 * Also the text that shows the discounts of a line on a printed document.
 */
public class DiscountCalculator implements ValueSource {

    private final DecimalField discount1;
    private final DecimalField discount2;
    private final DecimalField discount3;

    public DiscountCalculator(DecimalField discount1, DecimalField discount2, DecimalField discount3) {
	this.discount1 = discount1;
	this.discount2 = discount2;
	this.discount3 = discount3;
    }

    @Override
    public Object getObject() {
	return AmountMath.combineDiscounts(orZero(discount1.getDecimal()), orZero(discount2.getDecimal()),
		orZero(discount3.getDecimal()));
    }

    @Override
    public void setObject(Object value) {
	// Derived from the three discounts.
    }

    private static BigDecimal orZero(BigDecimal value) {
	return value == null ? Amounts.ZERO : value;
    }

    /**
     * The discounts of a line row as text, "10 + 5" (with a decimal comma, "2,5 + 1"): the three
     * discounts DTO1 to DTO3 when the row has them, else its DESCUENTO; zeros are left out, and a
     * line without discount gives null.
     */
    public static String formatDiscount(DataRow row, boolean decimalComma) {
	String[] names = row.count("DTO1") > 0 ? new String[] {"DTO1", "DTO2", "DTO3"} : new String[] {"DESCUENTO"};
	BigDecimal[] values = new BigDecimal[names.length];
	for (int i = 0; i < names.length; i++)
	    values[i] = row.count(names[i]) > 0 ? row.getDecimal(names[i]) : null;
	return join(values, decimalComma);
    }

    /** The same text for the current line of a query with the columns DTO1 to DTO3. */
    public static String formatDiscount(SQLQuery query, boolean decimalComma) {
	return join(new BigDecimal[] {query.getBigDecimal("DTO1"), query.getBigDecimal("DTO2"),
		query.getBigDecimal("DTO3")}, decimalComma);
    }

    private static String join(BigDecimal[] values, boolean decimalComma) {
	StringBuilder text = new StringBuilder();
	for (BigDecimal value : values) {
	    if (value == null || value.signum() == 0)
		continue;
	    if (text.length() > 0)
		text.append(" + ");
	    String number = value.stripTrailingZeros().toPlainString();
	    text.append(decimalComma ? number.replace('.', ',') : number);
	}
	return text.length() == 0 ? null : text.toString();
    }
}
