package bd4.jdbc;

import java.sql.SQLException;

/**
 * A row whose values are read by column name: a {@link SQLRow} or a driver's ResultSet.
 */
public interface RowData {
    Object getObject(String column) throws SQLException;
}
