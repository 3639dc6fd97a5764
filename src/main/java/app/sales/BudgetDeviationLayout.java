package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the budget deviations (BudgetDeviationReport): one line for each article of
 * INF_PRESUP_DESVIACIONES, quoted against used, and the deviation of the cost.
 */
class BudgetDeviationLayout extends ReportSection2
{
    static final String[] KEYS = { "ARTICULO", "NOMBRE", "PRESUNIDADES", "PRESIMPORTE", "UNIDADES", "COSTE", "DESVIACION" };
    static final String[] HEADERS = { "Artículo", "Descripción", "Uds. presup.", "Importe presup.", "Uds. usadas", "Coste", "Desviación" };
    private final SQLQuery rows;
    private final TableBuilder table;

    BudgetDeviationLayout(BudgetDeviationReport owner, Rectangle area, Connection connection, DataRow params)
    {
        super(area);
        rows = owner.createQuery(connection, params);
        rows.run();
        table = new TableBuilder(getArea(), FontStyle.NORMAL);
        table.addColumn(KEYS[0], HEADERS[0], new TextFormat(15));
        table.addGap();
        table.addColumn(KEYS[1], HEADERS[1], -1);
        for (int i = 2; i < KEYS.length; i++) {
            table.addGap();
            table.addColumn(KEYS[i], HEADERS[i], new DecimalFormatter(12, 2));
        }
    }

    @Override
    public ReportPage getPage(int page)
    {
        if (!rows.hasNext()) return null;
        ReportPage p = newPage();
        TableBuilder lines = new TableBuilder(table);
        p.add(lines);
        while (rows.hasNext() && lines.remainingLines() >= 1) {
            for (String key : KEYS)
                lines.setValue(key, rows.get(key));
            lines.newLine();
            rows.next();
        }
        return p;
    }
}
