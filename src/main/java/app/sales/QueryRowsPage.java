package app.sales;

import java.awt.Rectangle;

import bd4.jdbc.SQLQuery;

/**
 * Pages of a report that prints the rows of its query as a table, one column for each column of
 * the query, with the column names as headers: the print of the INF_ listings that have no layout
 * of their own (PosPeriodReport, TicketsReport, PackingList).
 */
class QueryRowsPage extends ReportSection2 {
    private final SQLQuery rows;
    private final TableBuilder table;

    QueryRowsPage(Rectangle area, SQLQuery rows) {
        super(area);
        this.rows = rows;
        table = new TableBuilder(getArea(), FontStyle.NORMAL);
        for (int i = 1; i <= rows.getColumnCount(); i++) {
            if (i > 1) table.addGap();
            table.addColumn(rows.getColumnName(i), rows.getColumnName(i), -1);
        }
        table.endGroup();
    }

    @Override
    public ReportPage getPage(int page) {
        if (!rows.hasNext()) return null;
        ReportPage p = newPage();
        TableBuilder lines = new TableBuilder(table);
        p.add(lines);
        while (rows.hasNext() && lines.remainingLines() >= 1) {
            for (int i = 1; i <= rows.getColumnCount(); i++) lines.setValue(rows.getColumnName(i), rows.get(i));
            lines.newLine();
            rows.next();
        }
        return p;
    }
}
