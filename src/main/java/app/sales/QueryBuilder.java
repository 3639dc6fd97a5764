package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the records of a table in the order of its key columns for a data dialog: the first, the
 * last, the one before or after a key, and the one of a key. The key values are parameters.
 */
public class QueryBuilder {

    private final Connection connection;

    public QueryBuilder(Connection connection) {
	this.connection = connection;
    }

    /**
     * The record reached from the key given (null values: from no record) in a direction of
     * ValueTask (FIRST, PREVIOUS, NEXT, LAST), within the filter (an SQL condition, or null); null
     * when there is none.
     */
    public DataRow step(String table, String[] keys, String filter, Object[] current, int direction)
	    throws SQLException {
	boolean forward = direction == ValueTask.FIRST || direction == ValueTask.NEXT;
	boolean from = (direction == ValueTask.NEXT || direction == ValueTask.PREVIOUS) && current != null
		&& current[0] != null;
	StringBuilder where = new StringBuilder();
	if (filter != null && !filter.isBlank()) where.append('(').append(filter).append(')');
	if (from) {
	    // (k1 > ?) OR (k1 = ? AND k2 > ?) OR ...: the rows past the key in the order of the keys
	    if (where.length() > 0) where.append(" AND ");
	    where.append('(');
	    for (int i = 0; i < keys.length; i++) {
		if (i > 0) where.append(" OR ");
		where.append('(');
		for (int j = 0; j < i; j++) where.append(keys[j]).append(" = ? AND ");
		where.append(keys[i]).append(forward ? " > ?" : " < ?").append(')');
	    }
	    where.append(')');
	}
	StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
	if (where.length() > 0) sql.append(" WHERE ").append(where);
	sql.append(" ORDER BY ");
	for (int i = 0; i < keys.length; i++) sql.append(i > 0 ? ", " : "").append(keys[i]).append(forward ? "" : " DESC");
	try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
	    int p = 1;
	    if (from) for (int i = 0; i < keys.length; i++) for (int j = 0; j <= i; j++) ps.setObject(p++, current[j]);
	    return first(ps);
	}
    }

    /** The record of the key values, or null. */
    public DataRow read(String table, String[] keys, Object[] values) throws SQLException {
	StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE ");
	for (int i = 0; i < keys.length; i++) sql.append(i > 0 ? " AND " : "").append(keys[i]).append(" = ?");
	try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
	    for (int i = 0; i < keys.length; i++) ps.setObject(i + 1, values[i]);
	    return first(ps);
	}
    }

    private static DataRow first(PreparedStatement ps) throws SQLException {
	try (ResultSet rs = ps.executeQuery()) {
	    if (!rs.next()) return null;
	    DataRow row = new DataRow();
	    row.load(rs);
	    return row;
	}
    }
}
