/*
 * Package-private class with no members.
 */
package app.sales;

class EmptyClass
{

}
