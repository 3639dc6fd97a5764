package bd4.jdbc;

import java.sql.Savepoint;

/**
 * Named savepoint of an EngineConnection; the id is the connection's savepoint counter.
 */
final class SavepointImpl implements Savepoint {

    private final int id;
    private final String name;

    SavepointImpl(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getSavepointId() {
        return this.id;
    }

    @Override
    public String getSavepointName() {
        return this.name;
    }
}
