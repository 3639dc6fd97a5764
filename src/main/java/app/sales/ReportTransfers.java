/*
 * Lists the lines of warehouse transfers, each joined with its transfer header and its article,
 * filtered by up to five optional criteria taken in a fixed order, and passes the finished SQL
 * with rowType to open.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_TRASPASOS (criteria): the transfers between warehouses (TRASPASOS), one row for each line
 * (TRASPLIN) with the article's name. The criteria are (FECHAINI, FECHAFIN, ALMSAL, ALMENT,
 * ARTICULO), each ignored when null.
 */
public class ReportTransfers extends ReportListing
{
    /**
     * Columns of each output row: FECHA, ALMSAL and ALMENT come from the header T, and NOMBRE
     * comes from ARTICULOS.
     */
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("FECHA", Types.DATE);
        rowType.add("ALMSAL", Types.INTEGER);
        rowType.add("ALMENT", Types.INTEGER);
        rowType.add("LINEA", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTSERIE", Types.CHAR);
        rowType.add("CAJAS", Types.INTEGER);
        rowType.add("UNIDADES", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray criteria = (XArray) parameters.get(0);
        // The join with ARTICULOS on ARTICULO leaves out any line whose article code has no
        // ARTICULOS row.
        StringBuilder sql = new StringBuilder("SELECT ANYO,NUMERO,T.FECHA,T.ALMSAL,T.ALMENT,LINEA,ARTICULO,A.NOMBRE,ARTSERIE,CAJAS,UNIDADES"
            + " FROM TRASPLIN,TRASPASOS T,ARTICULOS A WHERE ANYO=T.ANYO AND NUMERO=T.NUMERO AND ARTICULO=A.CODIGO");
        // Position i here pairs with criterion i of the criteria array; for example, criterion 2
        // filters on the header's ALMSAL.
        String[] conditions = { "T.FECHA>=?", "T.FECHA<=?", "T.ALMSAL=?", "T.ALMENT=?", "ARTICULO=?" };
        for (int i = 0; i < conditions.length; i++)
            where(sql, conditions[i], criterion(criteria, i));
        open(rowType, sql.append(" ORDER BY ANYO,NUMERO,LINEA"));
    }
}
