/*
 * Enumerates three constants, CAJA, VENDEDOR and LINEAS, with no other members.
 */
package app.sales;

enum SaleFocus {
  CAJA,
  VENDEDOR,
  LINEAS;

}
