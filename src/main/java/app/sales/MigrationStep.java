package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * One step of a database upgrade: migrate() changes the schema or data of the connected database.
 * The statements it creates here are closed when the step ends.
 */
public abstract class MigrationStep {

    private Connection connection;
    private Statement statement;
    private final List<Statement> statements = new ArrayList<>();

    /** The body of the step. */
    public abstract void migrate() throws SQLException;

    /** Runs the step on a connection; the caller commits. */
    public void execute(Connection connection) throws SQLException {
	this.connection = connection;
	try {
	    migrate();
	} finally {
	    for (Statement s : statements) s.close();
	    statements.clear();
	    statement = null;
	}
    }

    public Connection getConnection() {
	return connection;
    }

    public Statement createStatement() throws SQLException {
	Statement s = connection.createStatement();
	statements.add(s);
	return s;
    }

    /** A statement shared by the whole step. */
    public Statement getStatement() throws SQLException {
	if (statement == null) statement = createStatement();
	return statement;
    }

    @SneakyThrows
    public PreparedStatement prepareStatement(String sql) {
	PreparedStatement s = connection.prepareStatement(sql);
	statements.add(s);
	return s;
    }

    /** INSERT INTO table (columns) VALUES (?,...). */
    public PreparedStatement prepareInsert(String table, String... columns) {
	StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(",", columns))
		.append(") VALUES (");
	for (int i = 0; i < columns.length; i++) sql.append(i == 0 ? "?" : ",?");
	return prepareStatement(sql.append(')').toString());
    }
}
