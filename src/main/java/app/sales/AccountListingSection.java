/*
 * Lays out the account listing as pages, a code and name table fed from the report's query. Each
 * getPage call continues the query where the last one stopped and fills one page.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Pages of the account listing: code and name of the accounts that the report's query reads. With
 * GRUPOPAG each group (first digit of the code) starts on a new page.
 */
class AccountListingSection extends ReportSection2 {
    private final SQLQuery rows;
    private final TableBuilder table;
    private final boolean pagePerGroup;

    AccountListingSection(AccountListingReport report, Rectangle area, Connection connection, DataRow parameters) {
        super(area);
        rows = report.buildQuery(connection, parameters);
        pagePerGroup = parameters.getBoolean("GRUPOPAG");
        table = new TableBuilder(getArea(), FontStyle.NORMAL);
        // The code column's width comes from a sample of zeros as long as the level length, at
        // least six: a level length of 8 gives "00000000".
        table.addColumn("CODIGO", "Código", "0".repeat(Math.max(report.levelLength, 6)));
        table.addGap();
        table.addColumn("NOMBRE", "Nombre", -1);
        table.endGroup();
    }

    @Override
    public ReportPage getPage(int page) {
        if (!rows.hasNext()) return null;
        ReportPage p = newPage();
        TableBuilder lines = new TableBuilder(table);
        p.add(lines);
        String group = null;
        while (rows.hasNext() && lines.remainingLines() >= 1) {
            String code = rows.getString("CODIGO");
            String first = code == null || code.isEmpty() ? "" : code.substring(0, 1);
            // Breaking before next() leaves the new group's first row unread, so the next page
            // starts with it; group resets on each page, and a null or empty code counts as group
            // "".
            if (pagePerGroup && group != null && !group.equals(first)) break;
            group = first;
            lines.setValue("CODIGO", code);
            lines.setValue("NOMBRE", rows.get("NOMBRE"));
            lines.newLine();
            rows.next();
        }
        return p;
    }
}
