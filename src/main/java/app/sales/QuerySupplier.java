package app.sales;

import bd4.jdbc.SQLQuery;

import java.sql.SQLException;

/**
 * Opens one of the SII source queries (pending issued, received or payment records of one kind).
 */
interface QuerySupplier {
    SQLQuery run() throws SQLException;
}
