/*
 * Holds the ANYO, SERIE and NUMERO values of a query's current row as three final fields, one key.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

class DocumentKey {
    final Integer year;
    final String series;
    final Integer number;

    DocumentKey(SQLQuery rs) {
        year = rs.getInteger("ANYO");
        series = rs.getString("SERIE");
        number = rs.getInteger("NUMERO");
    }
}
