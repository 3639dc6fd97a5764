package app.sales;

import java.awt.Rectangle;

import bd4.jdbc.SQLQuery;

/**
 * Pages of a listing that prints each row of its query as a line of its table: the columns named
 * that the table has take the row's column of the same name.
 */
abstract class QueryTablePage extends ReportSection2
{
  private final SQLQuery rows;
  private final String[] keys;
  /** The columns of the listing, that the subclass adds. */
  final TableBuilder table;

  QueryTablePage(Rectangle area, SQLQuery rows, FontStyle font, String... keys)
  {
    super(area);
    this.rows = rows;
    this.keys = keys;
    table = new TableBuilder(getArea(), font);
  }

  @Override
  public ReportPage getPage(int page)
  {
    if (!rows.hasNext()) return null;
    ReportPage p = newPage();
    TableBuilder lines = new TableBuilder(table);
    p.add(lines);
    while (rows.hasNext() && lines.remainingLines() >= 1)
    {
      setLine(lines, rows);
      lines.newLine();
      rows.next();
    }
    return p;
  }

  /** Sets the line from the current row: by default the columns named. */
  void setLine(TableBuilder lines, SQLQuery rows)
  {
    for (String key : keys)
      lines.setIfPresent(key, rows.get(key));
  }
}
