package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import bd4.jdbc.DatabaseUser;
import bd4.jdbc.Procedure;
import lib.util.XDate;

/**
 * Base of the maintenance procedures that purge old records: each purge runs in a transaction of
 * its own on the procedure's connection, which must be open. A task given a year purges up to that
 * year: its years up to it, or its dates up to the year's last day (INDEX bounds include the value).
 * Each row returned is a message of what it did (MENSAJE), as StringQueryRunner shows them.
 */
public abstract class MaintenanceTask extends MessageRowsProcedure {
    private int year;
    private String progressText;
    /** The count each purge of the step under way has reached, by its text, until the step commits. */
    private final Map<String, Integer> reached = new LinkedHashMap<>();
    /** Commits the purge step, and reports how many records each of its purges reached. */
    @Override
    public void commit() throws SQLException {
        super.commit();
        reportReached();
    }

    /** Ending the transaction of a purge step reports it as its commit does. */
    @Override
    public void transaction(boolean begin) throws SQLException {
        super.transaction(begin);
        if (!begin) reportReached();
    }

    /** The record a purge has reached, which its step reports when it ends. */
    @Override
    public void showProgress(String text, int count) {
        reached.put(text, count);
        super.showProgress(text, count);
    }

    private void reportReached() {
        reached.forEach((text, count) -> report(text + ": " + count));
        reached.clear();
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Integer getYear() {
        return year;
    }

    /** The last day of the year: what is dated up to it is purged. */
    public XDate getLimitDate() {
        return new XDate(year * 10000 + 1231);
    }

    /** Starts a purge step in a transaction of its own, which {@link #commit()} ends. */
    public void begin() throws SQLException {
        connect(this);
        beginTransaction(this);
    }

    /** Shows the record a purge step has reached. */
    public void progress(String text, int count) {
        progressText = text + " " + count;
        reached.put(text, count);
        showProgress(progressText, false);
    }

    /** Shows the last record reached as done. */
    public void flush() {
        if (progressText != null)
            showProgress(progressText, true);
        progressText = null;
    }

    /** DELETE of the rows of one document of the table, by its year, series and number. */
    public PreparedStatement prepareDelete(String table) {
        return prepare("DELETE FROM " + table + " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    /** Runs the statement with the values as its parameters; the number of rows it changed. */
    public int update(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement.executeUpdate();
    }

    /** Refuses to start a purge on a closed connection. */
    public static void connect(DatabaseUser user) throws SQLException {
        Connection connection = user.getConnection();
        if (connection == null || connection.isClosed())
            throw new SQLException("La conexi\u00f3n est\u00e1 cerrada.");
    }

    /** Starts the purge's transaction. */
    public static void beginTransaction(Procedure task) throws SQLException {
        task.transaction(true);
    }

    /** Commits what the purge deleted. */
    public static void commitTransaction(Procedure task) throws SQLException {
        task.transaction(false);
    }
}
