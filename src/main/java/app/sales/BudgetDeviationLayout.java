package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

import bd4.jdbc.SQLQuery;

/**
 * Printed pages of the budget deviations (BudgetDeviationReport): one line for each article of
 * INF_PRESUP_DESVIACIONES, quoted against used, and the deviation of the cost.
 */
class BudgetDeviationLayout extends QueryTablePage
{
    static final String[] KEYS = { "ARTICULO", "NOMBRE", "PRESUNIDADES", "PRESIMPORTE", "UNIDADES", "COSTE", "DESVIACION" };
    static final String[] HEADERS = { "Artículo", "Descripción", "Uds. presup.", "Importe presup.", "Uds. usadas", "Coste", "Desviación" };

    BudgetDeviationLayout(BudgetDeviationReport owner, Rectangle area, Connection connection, DataRow params)
    {
        SQLQuery rows = owner.createQuery(connection, params);
        rows.run();
        super(area, rows, FontStyle.NORMAL, KEYS);
        table.addColumn(KEYS[0], HEADERS[0], new TextFormat(15));
        table.addGap();
        table.addColumn(KEYS[1], HEADERS[1], -1);
        for (int i = 2; i < KEYS.length; i++) {
            table.addGap();
            table.addColumn(KEYS[i], HEADERS[i], new DecimalFormatter(12, 2));
        }
    }
}
