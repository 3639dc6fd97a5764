/*
 * Declares an empty class in the sales package.
 */
package app.sales;

class PosDocumentAccess {
}
