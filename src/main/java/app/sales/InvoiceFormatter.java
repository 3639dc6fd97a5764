package app.sales;

import bd4.jdbc.SQLQuery;

import java.sql.SQLException;

import lib.util.XDate;

/** Datos de las facturas en los libros de IVA: el NIF de cada fila y el periodo del libro. */
final class InvoiceFormatter
{
  private InvoiceFormatter()
  {
  }

  /** El NIF de la fila actual del libro (DNICIF), sin el relleno; vacío si no tiene. */
  static String format(SQLQuery query)
  {
    String taxId = query.getString("DNICIF");
    return taxId == null ? "" : taxId.trim();
  }

  /** Un libro no puede empezar después de la fecha en que termina. */
  static void checkPeriod(XDate from, XDate till) throws SQLException
  {
    if (from != null && till != null && from.compareTo(till) > 0)
      throw new SQLException("La fecha inicial " + from.getDMY() + " es posterior a la final " + till.getDMY());
  }
}
