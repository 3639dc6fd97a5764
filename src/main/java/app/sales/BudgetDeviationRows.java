package app.sales;

import java.io.IOException;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;
import lib.io.OutputChannel;

/**
 * Export of the budget deviations (BudgetDeviationReport): a header row, then one row for each
 * article of INF_PRESUP_DESVIACIONES, run again with the criteria of the connection's last call.
 */
class BudgetDeviationRows extends RowReader
{
    private final SQLQuery rows;

    BudgetDeviationRows(BudgetDeviationReport owner, OutputChannel out, Connection connection) throws IOException
    {
        super(out);
        rows = owner.runQuery(connection);
        for (String header : BudgetDeviationLayout.HEADERS)
            addCell(header);
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException
    {
        if (!rows.hasNext()) return false;
        for (String key : BudgetDeviationLayout.KEYS)
            addCell(rows.get(key));
        endRow();
        rows.next();
        return true;
    }
}
