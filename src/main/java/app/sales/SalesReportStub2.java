/*
 * Declares a package-private class with no members.
 */
package app.sales;

class SalesReportStub2 {
}
