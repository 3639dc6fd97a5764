package app.sales;

import java.util.List;

import lib.util.XDate;

/**
 * Conditions that the listings add to the SQL text they build, with their values in the list of
 * the statement's parameters.
 */
final class SqlConditions
{
  private SqlConditions()
  {
  }

  /**
   * Adds " AND" the service date of an order line compared with the date: the line's own
   * FSERVICIO, or the order's (P.FSERVICIO) when the line has none; nothing without a date.
   */
  static void appendDateCondition(StringBuilder sql, String operator, XDate date, List<String> values)
  {
    if (date == null)
      return;
    sql.append(" AND (FSERVICIO IS NOT NULL AND FSERVICIO" + operator + "?");
    sql.append(" OR FSERVICIO IS NULL AND P.FSERVICIO" + operator + "?)");
    values.add(date.getDMY());
    values.add(date.getDMY());
  }
}
