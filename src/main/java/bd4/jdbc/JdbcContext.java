package bd4.jdbc;

import lib.util.Errors;

import app.sales.AccessGate;
import app.sales.Channel;
import app.sales.ClientHandler;
import app.sales.DataInput2;
import app.sales.DbSession;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * In-process end of the protocol for one DbSession: the connection that procedures running in the
 * session use (getConnection), and the server side of an embedded connection. A request written by
 * the client Session is served by {@link #serve} on the same thread, by a ClientHandler as on a
 * socket, and the reply is left for the client to read.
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
     * Serves the request waiting in the request pipe with the commands of a socket connection
     * (ClientHandler); what is left of a failed request is dropped.
     */
    void serve() {
        // A request made while another is being answered (the query of a procedure run inside a
        // query): what the outer answer has written so far waits behind the inner answer.
        byte[] outer = this.replyPipe.take();
        try {
            new ClientHandler((DbSession)this.session.get()).serve(this.input, this.output);
        } finally {
            this.requestPipe.clear();
            this.replyPipe.append(outer);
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

        /** Adds the bytes after the unread ones. */
        void append(byte[] bytes) {
            int size = end - start;
            byte[] target = new byte[Math.max(data.length, size + bytes.length)];
            System.arraycopy(data, start, target, 0, size);
            System.arraycopy(bytes, 0, target, size, bytes.length);
            data = target;
            start = 0;
            end = size + bytes.length;
        }

        /** Takes out the unread bytes. */
        byte[] take() {
            byte[] unread = java.util.Arrays.copyOfRange(data, start, end);
            clear();
            return unread;
        }
    }
}
