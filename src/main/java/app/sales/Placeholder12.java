/*
 * Declares an empty package-private class with no members in this package.
 */
package app.sales;

class Placeholder12 {}
