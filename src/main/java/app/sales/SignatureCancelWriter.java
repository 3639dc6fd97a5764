/*
 * Sets the FIRMA column of the rows in a named table that match a filter map, inside a
 * transaction, and throws if no row changes. The table name and every filter key must look like a
 * plain or dotted identifier, and a null FIRMA is accepted only when isAllowed returns true for
 * the table.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XMap;

/**
<P>Escritor para actualizar o anular la firma de un documento.
*/

public class SignatureCancelWriter extends Procedure {


    @Override
    public void execute(XArray rows) throws SQLException {
        assert rows.size() == 2;
        String tableName = rows.getString(0);
        XMap filter = rows.getMap(1);
        String signature = filter.getString("FIRMA");
        // The request is refused unless the table name is an identifier and either a signature is
        // given or isAllowed accepts the table.
        if (isIdentifier(tableName) && (signature != null || isAllowed(tableName))) {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(tableName).append(" SET FIRMA=? WHERE ");
            String separator = " AND ";
            XArray args = new XArray(filter.size() - 1);
            for (Map.Entry e : (Set<Map.Entry>) filter.entrySet()) {
                String key = (String) e.getKey();
                if ("FIRMA".equals(key)) continue;
                if (!isIdentifier(key))
                    throw new SQLException("Columna no válida.");
                sql.append(key).append("=?").append(separator);
                args.add(e.getValue());
            }
            // Removes the separator left after the last condition, e.g. A=? AND B=? AND becomes
            // A=? AND B=?.
            sql.setLength(sql.length() - separator.length());
            int i;
            transaction(true);
            try {
                try (PreparedStatement c = prepare(sql.toString());) {
                    i = 1;
                    c.setObject(i++, signature);
                    for (Object aux : args)
                        c.setObject(i++, aux);
                    // Zero updated rows throws inside the try, so transaction(false) still runs in
                    // the finally block.
                    if (c.executeUpdate() == 0)
                        throw new SQLException("No se ha actualizado la firma.");
                }
            } finally {
                transaction(false);
            }
            return;
        }
        throw new SQLException("Se ha denegado la anulación de la firma.");
    }

    private static boolean isIdentifier(String s) {
        // Accepts a name or schema.name, e.g. ARTICULOS and S.TABLA match while 1X or A-B do not.
        return s != null && s.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }


}
