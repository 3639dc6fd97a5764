package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ValueSource;
import lib.util.XDate;

/**
 * Fills the exchange rate of a dialog's currency, before it is accepted, with the latest rate of
 * CAMBIOS on or before the date given, and the rate's own date; the company's own currency, code 1,
 * has rate 1. A rate already entered stays.
 */
class CurrencyRateBinder {

	CurrencyRateBinder(DataDialog dialog, ValueSource currency, ValueSource date, DecimalField rate, DateField rateDate) {
		dialog.addPostTask(() -> {
			Object code = currency.getObject();
			XDate day = (XDate) date.getObject();
			if (code == null || rate.getObject() != null || day == null)
				return;
			if (Integer.valueOf(1).equals(code)) {
				rate.setObject(java.math.BigDecimal.ONE);
				return;
			}
			try (PreparedStatement ps = dialog.getConnection().prepareStatement("SELECT CAMBIO,FECHA FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY FECHA DESC")) {
				ps.setObject(1, code);
				ps.setObject(2, day);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					rate.setObject(rs.getObject(1));
					rateDate.setObject(rs.getObject(2));
				}
			}
		});
	}
}
