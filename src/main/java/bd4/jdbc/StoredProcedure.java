package bd4.jdbc;

import lib.util.XArray;

/**
 * A procedure that the engine runs for {@code CALL NAME(...)}: it is executed with the call's
 * arguments, and its rows, of the return type, are read one by one until null.
 */
public interface StoredProcedure extends AutoCloseable {

    void execute(XArray parameters) throws Exception;

    SQLRowType getReturnType();

    SQLRow nextRow() throws Exception;

    @Override
    void close();
}
