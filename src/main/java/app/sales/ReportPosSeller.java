package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_TPVVENDEDOR (VENDEDOR, FECHAINI, FECHAFIN, ALMACEN), as SellerSalesReport calls it: the
 * point of sale's sales (TICKETS) of each seller and day, the totals of tickets (TIPO T), invoices
 * (F) and notes (N) apart; parked tickets (A) are left out. Null criteria are ignored.
 */
public class ReportPosSeller extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("VENDEDOR", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("FECHA", Types.DATE);
        rowType.add("TICKETTOT", Types.DECIMAL);
        rowType.add("FACTURATOT", Types.DECIMAL);
        rowType.add("ALBTOT", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT VENDEDOR,V.NOMBREF,FECHA,TIPO,TOTAL FROM TICKETS,CONTACTOS V"
            + " WHERE 'R'=V.TIPO AND VENDEDOR=V.CODIGO AND TIPO<>'A'");
        where(sql, "VENDEDOR=?", parameters.get(0));
        where(sql, "FECHA>=?", parameters.get(1));
        where(sql, "FECHA<=?", parameters.get(2));
        where(sql, "ALMACEN=?", parameters.get(3));
        group(new String[] { "VENDEDOR", "FECHA" }, "TICKETTOT", "FACTURATOT", "ALBTOT");
        open(rowType, sql.append(" ORDER BY VENDEDOR,FECHA"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        String type = rs.getString("TIPO").trim();
        row.set("NOMBRE", rs.getObject("V.NOMBREF"));
        row.set("TICKETTOT", Amounts.ZERO);
        row.set("FACTURATOT", Amounts.ZERO);
        row.set("ALBTOT", Amounts.ZERO);
        row.set(type.equals("T") ? "TICKETTOT" : type.equals("F") ? "FACTURATOT" : "ALBTOT", rs.getBigDecimal("TOTAL"));
        return true;
    }
}
