package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import lib.util.XMap;

/**
 * INFORME_TICKETS: prints the point of sale's tickets (INF_TICKETS, TicketListing) of the
 * parameters FECHAINI, FECHAFIN, ALMACEN, CAJA, CLIENTE, VENDEDOR and the kinds to list: TICKETS,
 * FACTURAS, NOTAS, APARCADOS, and LINEAS for their lines.
 */
public class TicketsReport extends ReportTemplate {
    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        SQLQuery rows = createQuery("CALL INF_TICKETS (?,?,?,?,?,?,?,?,?,?,?)");
        int i = 1;
        for (String name : new String[] {"FECHAINI", "FECHAFIN", "ALMACEN", "CAJA", "CLIENTE", "VENDEDOR"}) rows.set(i++, params.get(name));
        for (String name : new String[] {"TICKETS", "FACTURAS", "NOTAS", "APARCADOS", "LINEAS"}) rows.set(i++, Boolean.TRUE.equals(params.get(name)));
        rows.run();
        return new QueryRowsPage(area, rows);
    }
}
