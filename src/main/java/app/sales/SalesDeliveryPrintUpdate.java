package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * VENALBATPRN_ACTUALIZAR (flag column, keys), as LabelPrinting calls it: clears that print flag
 * (IMPBUL) of each (ANYO, SERIE, NUMERO) key in VENALBATPRN, so the notes leave the print queue.
 */
public class SalesDeliveryPrintUpdate extends Procedure
{
    @Override
    public void execute(XArray parameters) throws SQLException
    {
        Iterator it = parameters.iterator();
        String column = (String) it.next();
        XArray keys = (XArray) it.next();
        PreparedStatement update = prepare("UPDATE VENALBATPRN SET " + column + "=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        try {
            for (Object key : keys) {
                Iterator values = ((XArray) key).iterator();
                for (int i = 1; i <= 3; i++)
                    update.setObject(i, values.next());
                update.executeUpdate();
            }
        } finally {
            closeQuietly(update);
        }
    }
}
