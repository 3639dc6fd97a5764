package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XMap;

/**
 * INFORME_TPV_PERIODO: prints the point of sale's sales of a period (INF_TPV_PERIODO) for each
 * warehouse, till and day, from the parameters FECHAINI, FECHAFIN, ALMACEN and CAJA
 * (PeriodSalesReport).
 */
public class PosPeriodReport extends ReportTemplate {
    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        XArray criteria = new XArray();
        for (String name : new String[] {"FECHAINI", "FECHAFIN", "ALMACEN", "CAJA"}) criteria.add(params.get(name));
        SQLQuery rows = createQuery("CALL INF_TPV_PERIODO (?)");
        rows.set(1, criteria);
        rows.run();
        return new QueryRowsPage(area, rows);
    }
}
