package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One of the company's five VAT types (IVATIPOS): its VAT percent and its equivalence surcharge
 * percent, read from the columns of a row under a table alias (for example IVA3.PORCENT).
 */
public class TaxRate {

    private final BigDecimal rate;
    private final BigDecimal surcharge;

    public TaxRate(ResultSet rs, String alias) throws SQLException {
	this.rate = rs.getBigDecimal(alias + ".PORCENT");
	this.surcharge = rs.getBigDecimal(alias + ".REQUIV");
    }

    /** The VAT percent, e.g. 21. */
    public BigDecimal getRate() {
	return rate;
    }

    /** The equivalence surcharge percent, e.g. 5.2. */
    public BigDecimal getSurcharge() {
	return surcharge;
    }
}
