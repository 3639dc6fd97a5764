package bd4.jdbc;

import lib.util.Errors;

import app.sales.AccessGate;
import app.sales.Channel;
import app.sales.CommandRunner;
import app.sales.DataInput2;
import app.sales.DatabaseException;
import app.sales.DbSession;
import app.sales.ResultSender;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * In-process end of the protocol for one DbSession: the connection that procedures running in the
 * session use (getConnection), and the server side of an embedded connection. A request written by
 * the client Session is served by {@link #serve} on the same thread, the way ClientHandler serves
 * a socket, and the reply is left for the client to read.
 */
public final class JdbcContext {

    private final BytePipe requestPipe = new BytePipe();
    private final BytePipe replyPipe = new BytePipe();
    /** Where the client writes its requests. */
    final Channel requests = this.requestPipe.output;
    /** Where the client reads the replies. */
    final DataInput2 replies = this.replyPipe.input;
    private final DataInput2 input = this.requestPipe.input;
    private final Channel output = this.replyPipe.output;
    private final String catalog;
    private final String user;
    private final WeakReference session;
    private EngineConnection connection;

    /**
     * @param gate the session's liveness check (the connection lives as long as the session).
     * @param catalog database name.
     * @param user user the procedures run as.
     * @param session weak reference to the DbSession served.
     */
    public JdbcContext(AccessGate gate, String catalog, String user, WeakReference session) {
        this.catalog = catalog;
        this.user = user;
        this.session = session;
    }

    /**
     * The connection of the session's procedures; it shares the session's transaction.
     */
    public Connection getConnection() {
        if (this.connection == null || this.connection.isClosed()) {
            this.connection = new EngineConnection(this::serve, this.replies, this.requests,
                    Location.PREFIX + this.catalog, this.user, this.session);
        }
        return this.connection;
    }

    public void close() throws IOException {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (SQLException ex) {
                throw Errors.propagate(ex);
            }
            this.connection = null;
        }
    }

    /**
     * Serves the request waiting in the request pipe. Codes as in ClientHandler: 2 query, 3
     * prepared statement, 5 close cursor, 6 run a prepared cursor again, 8 fetch, 9 ping, 13 commit,
     * 14 rollback. A failed command is undone (up to where it started, or the whole transaction in
     * auto-commit) and answered with an error (10).
     */
    void serve() {
        try {
            DbSession dbSession = (DbSession)this.session.get();
            if (dbSession == null) {
                throw new IOException("La sesión está cerrada.");
            }
            int logPosition = dbSession.logSize();
            int lockPosition = dbSession.lockCount();
            boolean autoCommit = false;
            try {
                int code = this.input.readByte();
                switch (code) {
                    case 2:
                    case 3:
                    case 6:
                        autoCommit = this.input.readBoolean();
                        execute(dbSession, code);
                        break;
                    case 5:
                        dbSession.closeCursor(this.input.readInt());
                        this.output.writeByte(5);
                        break;
                    case 8:
                        autoCommit = this.input.readBoolean();
                        fetch(dbSession);
                        break;
                    case 9:
                        this.output.writeByte(9);
                        break;
                    case 13:
                        dbSession.rollbackTransaction(this.input.readBoolean());
                        this.output.writeByte(13);
                        break;
                    case 14:
                        dbSession.rollbackToStart();
                        this.output.writeByte(14);
                        break;
                    default:
                        throw new IOException("Error en protocolo: " + code);
                }
                if (autoCommit) {
                    dbSession.rollbackTransaction(false);
                }
            } catch (DatabaseException error) {
                if (autoCommit) {
                    dbSession.rollbackToStart();
                } else {
                    dbSession.rollbackToPosition(logPosition, lockPosition);
                }
                throw error;
            }
        } catch (AssertionError | Exception error) {
            sendError(error);
        }
        try {
            this.output.flush();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void execute(DbSession dbSession, int code) throws IOException {
        int cursor = code == 2 ? dbSession.registerCursor(this.input)
                : code == 3 ? dbSession.registerStatement(this.input) : this.input.readInt();
        boolean failed = code != 6;
        int result;
        CommandRunner command;
        boolean sendMetadata;
        try {
            command = dbSession.getCursor(cursor);
            command.setFetchSize(this.input.readFetchSize());
            sendMetadata = this.input.readBoolean();
            result = command.execute(this.input, this.output);
            failed = false;
        } finally {
            // A new cursor that failed is closed; on success it stays open for fetches.
            if (failed) {
                dbSession.closeCursor(cursor);
            }
        }
        ResultSender resultSet = null;
        if (result == -1) {
            resultSet = command.getResult();
            resultSet.prepare();
        }
        this.output.writeByte(code);
        if (code != 6) {
            this.output.writeInt(cursor);
        }
        this.output.writeInt(result);
        if (resultSet != null) {
            this.output.writeBoolean(sendMetadata);
            if (sendMetadata) {
                resultSet.writeMetadata(this.output);
            }
            resultSet.transfer(this.input, this.output);
        }
    }

    private void fetch(DbSession dbSession) throws IOException {
        CommandRunner command = dbSession.getCursor(this.input.readInt());
        command.setFetchSize(this.input.readFetchSize());
        ResultSender resultSet = command.getResult();
        resultSet.prepare();
        resultSet.transfer(this.input, this.output);
    }

    /**
     * Code 10, the message, then the stack trace (count, then class, method, file and line of
     * each frame). What is left of the failed request, and what was written of its reply, is
     * dropped.
     */
    private void sendError(Throwable error) {
        this.requestPipe.clear();
        this.replyPipe.clear();
        try {
            String message = error.getMessage();
            this.output.writeByte(10);
            this.output.writeString(message == null ? error.toString() : message);
            StackTraceElement[] trace = error.getStackTrace();
            this.output.writeNumber(trace.length);
            for (StackTraceElement element : trace) {
                this.output.writeString(element.getClassName());
                this.output.writeString(element.getMethodName());
                this.output.writeString(element.getFileName() == null ? "" : element.getFileName());
                this.output.writeNumber(element.getLineNumber());
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * In-memory byte queue between the two ends on one thread: what is written to output is read
     * back from input in order; reading an empty pipe gives end of stream.
     */
    static final class BytePipe {
        private byte[] data = new byte[256];
        private int start;
        private int end;

        final Channel output = new Channel() {
            @Override
            public void write(int b) {
                if (end == data.length) {
                    // Move the unread bytes to the front, growing the array if it is still full.
                    int size = end - start;
                    byte[] target = size == data.length ? new byte[data.length * 2] : data;
                    System.arraycopy(data, start, target, 0, size);
                    data = target;
                    start = 0;
                    end = size;
                }
                data[end++] = (byte)b;
            }
        };

        final DataInput2 input = new DataInput2() {
            @Override
            public int read() {
                return start == end ? -1 : data[start++] & 0xFF;
            }

            @Override
            public int available() {
                return end - start;
            }

            /** Results go one row a message, as to a remote client. */
            public boolean isKeepOpen() {
                return true;
            }
        };

        void clear() {
            this.start = 0;
            this.end = 0;
        }
    }
}
