package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_PACKING_LIST (ANYO, SERIE, NUMERO): the packages of a sales delivery note (VENALBPACK), one
 * row for each line in each package, in package order, as PackingListForm lists them.
 */
public class ReportPackingList extends ReportListing
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        rowType.add("BULTO", Types.INTEGER);
        rowType.add("ARTICULO", Types.CHAR);
        rowType.add("NOMBRE", Types.CHAR);
        rowType.add("ARTSERIE", Types.CHAR);
        rowType.add("OBSERV", Types.CHAR);
        rowType.add("CAJAS", Types.INTEGER);
        rowType.add("UNIDADES", Types.DECIMAL);
    }

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        XArray note = (XArray) parameters.get(0);
        values.add(note.get(0));
        values.add(note.get(1));
        values.add(note.get(2));
        open(rowType, "SELECT BULTO,L.ARTICULO,L.NOMBRE,L.ARTSERIE,L.OBSERV,L.CAJAS,L.UNIDADES FROM VENALBPACK,VENALBLIN L"
            + " WHERE ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO AND LINEA=L.LINEA"
            + " ORDER BY ANYO,SERIE,NUMERO,BULTO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
    }
}
