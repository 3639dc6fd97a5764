package app.sales;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_VENTAS_MENSUALES_CLIENTE (criteria), as MonthlyClientSalesReport calls it: as
 * {@link ReportMonthlySales}, the amount that each client bought in each month of the year (MES1
 * to MES12), the year's total in MES13; MES0, the previous year's, stays empty. The criteria are
 * (ANYO, CLIENTE, IMPBRUTOS, type mode, type codes), the mode and codes keeping (mode true) or
 * leaving out the clients of one of those types (CLITIPOS); a null array uses those of the
 * connection's last call.
 */
public class ReportMonthlySalesCustomer extends ReportMonthlySales
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("CODIGO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        for (int i = 0; i <= 13; i++)
            rowType.add("MES" + i, Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        if (criteria != null)
            setAttribute("INF_VENTAS_MENSUALES_CLIENTE", criteria);
        else
            criteria = (XArray) getAttribute("INF_VENTAS_MENSUALES_CLIENTE");
        Map<Integer, SQLRow> rows = new TreeMap<>();
        setRowType(rowType);
        XArray kept = criteria;
        ExistenceChecker types = checker();
        try {
        if (criteria != null)
            read(criteria, rs -> {
                if (!ReportListing.typesPass(types, "CLITIPOS", "CLIENTE", rs.getObject("B.CLIENTE"), Boolean.TRUE.equals(kept.get(3)), (String) kept.get(4)))
                    return null;
                SQLRow row = rows.get(rs.getInt("B.CLIENTE"));
                if (row == null) {
                    rows.put(rs.getInt("B.CLIENTE"), row = newRow());
                    row.set("CODIGO", rs.getObject("B.CLIENTE"));
                    row.set("NOMBRE", rs.getObject("X.NOMBREF"));
                }
                return row;
            }, null, "MES", Boolean.TRUE.equals(criteria.get(2)), criteria.get(1), null, null);
        } finally {
        types.close();
        }
        result = rows.values().iterator();
    }
}
