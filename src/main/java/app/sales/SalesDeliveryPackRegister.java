package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * VENALBPACK_REGISTRAR (command, values), as PackingListForm calls it on a delivery note of
 * VENALBARANES. "ALB_UPDATE" with (ANYO, SERIE, NUMERO, FECHAPACK, TEXTOPACK, ATRANSPORTE, BULTOS,
 * PESO, VOLUMEN) stores the packing list's data in the note; "ALB_DELETE" with (ANYO, SERIE, NUMERO)
 * removes the packing list: its date and notes, and its packages in VENALBPACK.
 */
public class SalesDeliveryPackRegister extends Procedure
{
    @Override
    public void execute(XArray parameters) throws SQLException
    {
        String command = (String) parameters.get(0);
        XArray values = (XArray) parameters.get(1);
        if ("ALB_UPDATE".equals(command)) {
            update("UPDATE VENALBARANES SET FECHAPACK=?,TEXTOPACK=?,ATRANSPORTE=?,BULTOS=?,PESO=?,VOLUMEN=? "
                    + "WHERE ANYO=? AND SERIE=? AND NUMERO=?", values, 3, 4, 5, 6, 7, 8, 0, 1, 2);
        } else if ("ALB_DELETE".equals(command)) {
            update("DELETE FROM VENALBPACK WHERE ANYO=? AND SERIE=? AND NUMERO=?", values, 0, 1, 2);
            update("UPDATE VENALBARANES SET FECHAPACK=NULL,TEXTOPACK=NULL WHERE ANYO=? AND SERIE=? AND NUMERO=?", values, 0, 1, 2);
        } else {
            throw new SQLException("Orden desconocida: " + command);
        }
    }

    /** Runs sql with the values at the given indexes as its parameters, in that order. */
    private void update(String sql, XArray values, int... indexes) throws SQLException
    {
        PreparedStatement statement = prepare(sql);
        try {
            for (int i = 0; i < indexes.length; i++)
                statement.setObject(i + 1, values.get(indexes[i]));
            statement.executeUpdate();
        } finally {
            closeQuietly(statement);
        }
    }
}
