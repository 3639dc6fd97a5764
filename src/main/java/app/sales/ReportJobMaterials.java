/*
 * Lists the material lines of jobs with their job's date and client and the article's name,
 * filtered by up to four optional criteria. execute builds the SQL through the inherited where,
 * which keeps each non-null criterion as a parameter in call order, and open binds them in that
 * order and runs the query; the base class then returns each row as read, with no grouping.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_TRABAMAT (criteria): the material lines (TRABAMAT) of the jobs, with the job's date and
 * client. The criteria are (ANYO, DEPARTAMENTO, NUMERO, ARTICULO), each ignored when null.
 */
public class ReportJobMaterials extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("DEPARTAMENTO", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("CLIENTE", Types.INTEGER);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("UNIDADES", Types.DECIMAL);
        rowType.add("PCOSTE", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        // A null or short array makes criterion give null for the missing positions, so those
        // criteria add no condition.
        XArray criteria = (XArray) parameters.get(0);
        StringBuilder sql = new StringBuilder("SELECT ANYO,DEPARTAMENTO,NUMERO,B.FECHA,B.CLIENTE,LINEA,ARTICULO,A.NOMBRE,UNIDADES,PCOSTE"
            + " FROM TRABAMAT,TRABAJOS B,ARTICULOS A"
            + " WHERE ANYO=B.ANYO AND DEPARTAMENTO=B.DEPARTAMENTO AND NUMERO=B.NUMERO AND ARTICULO=A.CODIGO");
        where(sql, "ANYO=?", criterion(criteria, 0));
        where(sql, "DEPARTAMENTO=?", criterion(criteria, 1));
        where(sql, "NUMERO=?", criterion(criteria, 2));
        where(sql, "ARTICULO=?", criterion(criteria, 3));
        open(rowType, sql.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA"));
    }
}
