package bd4.jdbc;

/**
 * A procedure that may return rows: after an execution, {@link #getResult()} is the type of the
 * rows it returns, or null when that execution returns none.
 */
public interface ResultProcedure extends StoredProcedure {

    SQLRowType getResult();
}
