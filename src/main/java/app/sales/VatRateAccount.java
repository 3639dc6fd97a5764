/*
 * Holds the PORCENT and CUENTA values read from a result set's current row when constructed.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

class VatRateAccount {
    final BigDecimal percent;
    final String account;

    VatRateAccount(ResultSet row) throws SQLException {
        percent= row.getBigDecimal("PORCENT");
        account= row.getString("CUENTA");
    }
}
