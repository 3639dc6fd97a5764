/*
 * Declares a second empty package-private class with no members.
 */
package app.sales;

class PlaceholderStubTwo
{
}
