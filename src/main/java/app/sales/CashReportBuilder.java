package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

/**
 * INFORME_CAJA: prints the cash report of a point of sale's till (CashBoxReport over INF_CAJA_TPV)
 * for the parameters ALMACEN, CAJA, FECHA and HORA and the kinds to include. The management
 * settings (session) give the width of the codes.
 */
public class CashReportBuilder extends ReportTemplate {
    ManagementParams session;

    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        if (session == null) session = new ManagementParams(getConnection());
        return new CashBoxReport(this, area, params);
    }

    /** The callers give the till, day and time: the report takes every kind of movement they leave out. */
    @Override
    public XMap getParameters(DataRow row) {
        XMap params = row.toMap();
        for (String kind : new String[] { "CAJASCPV", "CAJASCOB", "TICKET", "FACTURA", "NOTA", "ALBARAN" })
            if (params.get(kind) == null) params.put(kind, Boolean.TRUE);
        return params;
    }
}
