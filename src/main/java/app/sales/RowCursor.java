/*
 * Declares the package-private RowCursor class, which has no members.
 */
package app.sales;

class RowCursor { }
