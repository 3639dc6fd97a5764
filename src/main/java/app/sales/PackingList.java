package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import bd4.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XMap;

/**
 * PACKING_LIST: prints the packing list of a sales delivery note (INF_PACKING_LIST), the lines in
 * each package, for the parameters ANYO, SERIE and NUMERO (PackingListForm).
 */
public class PackingList extends ReportTemplate {
    @Override
    public ReportSection2 render(Rectangle area, XMap params) throws SQLException {
        XArray note = new XArray();
        for (String name : new String[] {"ANYO", "SERIE", "NUMERO"}) note.add(params.get(name));
        SQLQuery rows = createQuery("CALL INF_PACKING_LIST (?)");
        rows.set(1, note);
        rows.run();
        return new QueryRowsPage(area, rows);
    }
}
