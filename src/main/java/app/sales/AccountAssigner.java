package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import bd4.jdbc.Procedure;

/**
 * Gives a contact its account in the chart (CUENTAS) as contacts and invoices are imported: an
 * existing account takes the contact's name, a missing one is created with it, at the level of its
 * length, under the nearest upper account that exists (the first four digits at most) and with
 * its sums at zero.
 */
public class AccountAssigner extends Procedure {

    private PreparedStatement renameStatement, findStatement, insertStatement;

    public void assign(String account, String name) throws SQLException {
        String code = account.trim();
        if (renameStatement == null) {
            renameStatement = prepare("UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?");
            findStatement = prepare("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?");
            StringBuilder columns = new StringBuilder("CODIGO,NOMBRE,NIVEL,CACUM,DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
            for (int i = 0; i < 14; i++) columns.append(",DEBE").append(i).append(",HABER").append(i);
            insertStatement = prepare("INSERT INTO CUENTAS (" + columns + ") VALUES (?,?,?,?" + ",0".repeat(34) + ")");
        }
        renameStatement.setObject(1, name);
        renameStatement.setObject(2, code);
        if (renameStatement.executeUpdate() > 0) return;
        insertStatement.setObject(1, code);
        insertStatement.setObject(2, name);
        insertStatement.setObject(3, code.length());
        insertStatement.setObject(4, accumulatorOf(code));
        insertStatement.executeUpdate();
    }

    /** The nearest upper account of code that exists; its first four digits when none does. */
    private String accumulatorOf(String code) throws SQLException {
        String upper = code;
        while (upper.length() > 4) {
            upper = upper.substring(0, upper.length() - 1);
            findStatement.setObject(1, upper);
            if (upper.length() == 4 || findStatement.executeQuery().next()) return upper;
        }
        throw new SQLException("No se ha encontrado una cuenta acumuladora para " + code);
    }

    @Override
    public void close() {
        closeQuietly(renameStatement);
        closeQuietly(findStatement);
        closeQuietly(insertStatement);
        renameStatement = findStatement = insertStatement = null;
    }
}
