package app.sales;

import java.sql.Types;
import java.util.ArrayDeque;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

/**
 * A server procedure whose rows are the messages of what it did (MENSAJE), as StringQueryRunner shows them.
 */
public abstract class MessageRowsProcedure extends Procedure {
    private static final SQLRowType MESSAGE = new SQLRowType();
    static {
        MESSAGE.add("MENSAJE", Types.CHAR);
    }

    /** What the call returns, a MENSAJE row each. */
    private final ArrayDeque<String> messages = new ArrayDeque<>();

    protected MessageRowsProcedure() {
        setRowType(MESSAGE);
    }

    /** Adds a line to what the call returns. */
    public void report(String message) {
        messages.add(message);
    }

    @Override
    public SQLRow nextRow() {
        String message = messages.poll();
        if (message == null) return null;
        SQLRow row = createRow(MESSAGE);
        row.set(1, message);
        return row;
    }
}
