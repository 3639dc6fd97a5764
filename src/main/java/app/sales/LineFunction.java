/*
 * Computes one decimal quantity from the current row of a result set.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

interface LineFunction {
    BigDecimal run(ResultSet rs) throws SQLException;
}
