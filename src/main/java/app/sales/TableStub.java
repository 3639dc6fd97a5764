/*
 * Declares an empty package-private class with no state or methods.
 */
package app.sales;

class TableStub {
}
