/*
 * Runs one query over ACCESOS joined with EMPRESAS for the connection's user name and a given
 * company code, and hands back at most one row: the year and company name that come first in
 * descending year order. The statement is prepared on the first execute and reused by later calls.
 * close releases it, so the next execute prepares it again.
 */
package app.sales;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class AccessYearCursor extends QueryCursor {

    private static final SQLRowType rowType = new SQLRowType();

    static {
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("NOMBRE", Types.CHAR);
    }

    private PreparedStatement statement;
    private final SQLRow row = createRow(rowType);
    private boolean hasRow;

    @Override
    public void execute(XArray params) throws SQLException {
        // Expects exactly one parameter, the company code; a value that is not an Integer fails
        // the cast below.
        assert params.size() == 1;
        Integer account = (Integer) params.get(0);
        if (statement == null) {
            statement = prepare("SELECT ANYO,E.NOMBRE FROM ACCESOS,EMPRESAS E " +
                    "WHERE EMPRESA=E.CODIGO " +
                    "ORDER BY USUARIO,EMPRESA,ANYO DESC " +
                    "INDEX USUARIO=?,EMPRESA=?");
            statement.setFetchSize(1);
        }
        statement.setObject(1, getConnection().getMetaData().getUserName());
        statement.setObject(2, account);

        ResultSet rs = statement.executeQuery();
        // Only the first result is copied into the shared row, which is reused on every execute.
        if (hasRow = rs.next()) {
            row.set("ANYO", rs);
            row.set("NOMBRE", rs, "E.NOMBRE");
        }
    }

    @Override
    public SQLRow nextRow() {
        // Returns the row on the first call after a successful execute and null after that, so
        // callers see at most one row per execute.
        boolean x = hasRow;
        hasRow = false;
        return x ? row : null;
    }

    @Override
    public void close() {
        closeQuietly(statement);
        statement = null;
    }

}
