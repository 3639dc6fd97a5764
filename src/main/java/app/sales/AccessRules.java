/*
 * Declares an empty package-private class with no members, state or behavior.
 */
package app.sales;

class AccessRules {
}
