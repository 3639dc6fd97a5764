package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * CLIENTE_DUPLICAR (source code, new code), as DuplicateClientDialog calls it: copies the customer's
 * contact (CONTACTOS, TIPO 'C') and its CLIENTES row under the new code.
 */
public class CustomerDuplicate extends Procedure
{
    @Override
    public void execute(XArray parameters) throws SQLException
    {
        Iterator it = parameters.iterator();
        Object source = it.next();
        Object target = it.next();
        copyRow("CONTACTOS", source, target);
        copyRow("CLIENTES", source, target);
    }

    /** Inserts the row of table with TIPO 'C' and CODIGO source again, with CODIGO target. */
    private void copyRow(String table, Object source, Object target) throws SQLException
    {
        PreparedStatement select = prepare("SELECT * FROM " + table + " WHERE TIPO='C' AND CODIGO=?");
        try {
            select.setObject(1, source);
            ResultSet rs = select.executeQuery();
            if (!rs.next())
                throw new SQLException("No existe el cliente " + source + ".");
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            String[] columns = new String[count];
            for (int i = 0; i < count; i++)
                columns[i] = md.getColumnLabel(i + 1);
            PreparedStatement insert = prepareInsert(table, columns);
            try {
                for (int i = 0; i < count; i++)
                    insert.setObject(i + 1, "CODIGO".equalsIgnoreCase(columns[i]) ? target : rs.getObject(i + 1));
                insert.executeUpdate();
            } finally {
                closeQuietly(insert);
            }
        } finally {
            closeQuietly(select);
        }
    }
}
