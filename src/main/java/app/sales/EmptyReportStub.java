/*
 * Declares a package-private class that has no fields and no methods.
 */
package app.sales;

class EmptyReportStub
{
}
