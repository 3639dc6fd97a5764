package app.sales;

import java.awt.Rectangle;

import bd4.jdbc.SQLQuery;
import lib.util.XMap;

/**
 * The pages of the notices that NoticesPrintReport prints: one page for each row of its query,
 * with each column of the notice on a line, its name and its value.
 */
class NoticesPrintPage extends ReportSection2 {
    private final NoticesPrintReport source;
    private final TableBuilder table;

    NoticesPrintPage(NoticesPrintReport source, Rectangle area, XMap params) {
        super(area);
        this.source = source;
        table = new TableBuilder(getArea(), FontStyle.NORMAL);
        table.addColumn("CAMPO", FontStyle.BOLD, 15);
        table.addGap();
        table.addColumn("VALOR", -1);
        table.endGroup();
    }

    @Override
    public ReportPage getPage(int index) {
        SQLQuery rows = source.getQuery();
        if (rows == null || !rows.hasNext()) return null;
        ReportPage page = newPage();
        TableBuilder lines = new TableBuilder(table);
        page.add(lines);
        for (int i = 1; i <= rows.getColumnCount() && lines.remainingLines() >= 1; i++) {
            lines.setValue("CAMPO", rows.getColumnName(i));
            lines.setValue("VALOR", rows.get(i));
            lines.newLine();
        }
        rows.next();
        return page;
    }
}
