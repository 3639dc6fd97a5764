/*
 * Declares an empty package-private class with no members.
 */
package app.sales;

class UnusedHolder2
{
}
