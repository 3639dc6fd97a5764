/*
 * A single-method interface for code that supplies an SQLQuery when called.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

interface QueryFactory {
    SQLQuery run();
}
