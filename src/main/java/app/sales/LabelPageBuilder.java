/*
 * Prints pages of labels placed side by side across the section's area. Each label is a table of
 * code and name lines filled from the query that LabelReport.buildQuery runs in the constructor.
 * getPage places up to owner.rows label tables from left to right and fills each one with query
 * rows until its lines run out before starting the next. The query cursor is shared and only moves
 * forward, so pages must be requested in order, and a page that would receive no row comes back as
 * null.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class LabelPageBuilder extends ReportSection2 {

  private SQLQuery query;

  private TableBuilder   prototype;
  private ArrayList columns;

  final LabelReport owner;

  //**********************************************************************

  LabelPageBuilder(LabelReport owner,
                                 Rectangle       area,
                                 Connection      c,
                                 DataRow   p) {
    super(area);
    this.owner = owner;

    query = owner.buildQuery(c, p);
  }

  //**********************************************************************

  private TableBuilder cellBuilder(int column) {
    // Each label gets nine tenths of the area width divided by the label count, and the rest is
    // split into the gaps between labels; e.g. width 600 and 3 labels give width 5400/30 = 180 and
    // spaces (600-540)/2 = 30, so labels start at x offsets 0, 210 and 420.
    Dimension layout = getArea().getSize();
    int width = (9 * layout.width) / (10 * owner.rows);
    // With a single label per row there is no gap between labels
    int spaces = (owner.rows > 1 ?
                  (layout.width - (width * owner.rows)) / (owner.rows - 1) : 0);

    // The prototype is built only once and reused for every label, and columns keeps the column
    // list from before clearColumns so that fillQueryParams can map query fields to cells.
    if (prototype == null) {
      Dimension cell = new Dimension(width, layout.height);
      prototype =
        new TableBuilder(cell, FontStyle.NORMAL);
      prototype.addColumn("CODIGO", owner.firstAlign,
                                    "Código", owner.rowLayout);
      prototype.addGap();
      prototype.addColumn("NOMBRE", owner.secondAlign,
                                    "Nombre", -1);
      columns = prototype.getColumns();
      prototype.clearColumns();
      prototype.printHeaders(columns);
    }

    // Each label is a separate copy of the prototype, moved to its own column along the top of the
    // area.
    TableBuilder cell = new TableBuilder(prototype);
    cell.getTableBounds().setLocation(getArea().x + column * (width + spaces), getArea().y);
    return cell;
  }

  //**********************************************************************

  @Override
  public ReportPage getPage(int pageIndex) {
    ReportPage page = newPage();

    boolean complete = false;
    // The loop stops early once the query is exhausted, so the last page may hold fewer labels
    // than owner.rows.
    for (int column = 0; (column < owner.rows && query.hasNext());
                                                        column++) {
      TableBuilder cell = cellBuilder(column);
      page.add(cell);

      while ((cell.remainingLines() > 0) &&
             query.hasNext()) {
        // This is set only when at least one row is written, so a page whose tables stayed empty
        // is discarded.
        complete = true;

        ReportJob.fillQueryParams(query, columns, cell);
        query.next();
      }
    }

    return (complete ? page : null);
  }

}
