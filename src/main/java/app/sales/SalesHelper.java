/*
 * Declares an empty package-private class without fields or methods.
 */
package app.sales;

class SalesHelper {
}
