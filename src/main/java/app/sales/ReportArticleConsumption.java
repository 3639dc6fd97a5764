package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_ART_CONSUMOS (criteria): the units and cost of each article used as material in the jobs
 * (TRABAMAT) of a period. The criteria are (FECHAINI, FECHAFIN, ARTICULO), on the job's date, each
 * ignored when null.
 */
public class ReportArticleConsumption extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("IMPORTE", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ARTICULO,A.NOMBRE,UNIDADES,PCOSTE FROM TRABAMAT,TRABAJOS B,ARTICULOS A"
            + " WHERE ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
        where(sql, "B.FECHA>=?", criterion(criteria, 0));
        where(sql, "B.FECHA<=?", criterion(criteria, 1));
        where(sql, "ARTICULO=?", criterion(criteria, 2));
        group(new String[] { "ARTICULO" }, "UNIDADES", "IMPORTE");
        open(rowType, sql.append(" ORDER BY ARTICULO"));
    }

    @Override
    protected boolean fill(SQLRow row, ResultSet rs) throws SQLException
    {
        row.set("IMPORTE", rs.getBigDecimal("PCOSTE") == null ? null : Amounts.round(rs.getBigDecimal("UNIDADES").multiply(rs.getBigDecimal("PCOSTE"))));
        return true;
    }
}
