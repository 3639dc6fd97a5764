/*
 * Declares a package-private class that has no fields, constructors or methods.
 */
package app.sales;

class SaleConstants {
}
