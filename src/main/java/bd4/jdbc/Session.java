package bd4.jdbc;

import app.sales.AccessManager;
import app.sales.BufferedPacketReader;
import app.sales.BufferedPacketWriter;
import app.sales.Channel;
import app.sales.DataInput2;
import app.sales.DbSession;
import app.sales.InputChannel;
import app.sales.OutputChannel;
import app.sales.ServerProxy;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import lib.util.Errors;

/**
 * Client side of a connection: speaks the protocol that ClientHandler serves, over a socket to a
 * server ({@code jdbc:bd4://host:port[/code]/DB}) or in process to a DbSession (a local database
 * {@code jdbc:bd4://[group/]DB} opened through LDriver, or the session a procedure runs in).
 * Requests go out through a Channel and replies come back through a DataInput2; an in-process
 * session runs its action after each request, which serves it (see JdbcContext).
 */
public final class Session {

    /** First short of every connection. */
    static final int MAGIC = 3028;
    /** Protocol version; from 17 on the server answers the commit-status request. */
    static final int PROTOCOL_VERSION = 17;
    /** The server drops a connection idle for 60 s, so an idle one sends a keep-alive (15) every 20 s. */
    private static final long KEEP_ALIVE_MILLIS = 20000L;

    private final String location;
    private final String userName;
    private final Runnable action;
    private final WeakReference server;
    /** The embedded session this object opened, released on close. */
    private DbSession localSession;
    private Socket socket;
    private DataInput2 in;
    private Channel out;
    /** Own thread of a remote session: it waits while a command runs, and a keep-alive then would cancel it. */
    private Timer keepAlive;
    private volatile long lastUse;
    private boolean autoCommit;
    private volatile boolean closed;
    private int id;

    /**
     * Opens a session on a location: with "host:port" after "jdbc:bd4://" a server, else a local
     * database, which needs {@code new LDriver()} first.
     */
    public Session(String location, String user, String password) throws SQLException {
        Location target = Location.parse(location);
        this.location = location;
        this.userName = user == null ? null : user.toUpperCase();
        this.autoCommit = true;
        try {
            if (target.host == null) {
                this.localSession = LDriver.openSession(target.database, this.userName, password);
                this.server = new WeakReference(this.localSession);
                JdbcContext context = new JdbcContext(null, target.database, this.userName, this.server);
                this.action = context::serve;
                this.in = context.replies;
                this.out = context.requests;
            } else {
                this.server = null;
                this.action = null;
                connect(target, password);
            }
        } catch (IOException | SQLException | RuntimeException ex) {
            // An embedded engine raises its errors unchecked.
            closeTransport();
            throw Errors.toSQLException(ex);
        }
    }

    /**
     * In-process session of a server-side connection: requests written to channel are served by
     * action, which leaves the reply in in. It joins the transaction of the session it runs in,
     * so it starts with auto-commit off.
     */
    public Session(Runnable action, DataInput2 in, Channel channel, String location, String user,
            WeakReference server) {
        this.action = action;
        this.in = in;
        this.out = channel;
        this.location = location;
        this.userName = user;
        this.server = server;
        this.autoCommit = false;
    }

    private void connect(Location target, String password) throws IOException, SQLException {
        this.socket = new Socket(target.host, target.port);
        this.socket.setTcpNoDelay(true);
        OutputStream output = this.socket.getOutputStream();
        // The header goes out as one raw block of 4 bytes: magic number and protocol version.
        output.write(new byte[] { (byte)(MAGIC >> 8), (byte)MAGIC, 0, (byte)PROTOCOL_VERSION });
        output.flush();
        this.in = new BufferedPacketReader(new InputChannel(this.socket.getInputStream()));
        this.out = new BufferedPacketWriter(new OutputChannel(output));
        this.out.writeByte(1);
        this.out.writeString(target.database);
        this.out.writeString(this.userName);
        this.out.writeString(password);
        // The machine's identity: the server trusts its own machine, and keeps the others that passed 2FA.
        this.out.writeString(AccessManager.machineId());
        this.out.flush();
        readCode(1);
        this.id = this.in.readInt();
        startKeepAlive();
    }

    private void startKeepAlive() {
        this.lastUse = System.currentTimeMillis();
        this.keepAlive = new Timer("BD4 keep-alive", true);
        this.keepAlive.schedule(new TimerTask() {
            @Override
            public void run() {
                sendKeepAlive();
            }
        }, KEEP_ALIVE_MILLIS, KEEP_ALIVE_MILLIS);
    }

    private synchronized void sendKeepAlive() {
        if (this.closed || System.currentTimeMillis() - this.lastUse < KEEP_ALIVE_MILLIS) {
            return;
        }
        try {
            synchronized (this.out) {
                this.out.writeByte(15);
                this.out.flush();
            }
        } catch (IOException ex) {
            closeTransport();
        }
    }

    /** Remote sessions use the client codes (66, 67, 70); JDBC codes (2, 3, 6) are refused on packet connections. */
    private boolean isRemote() {
        return this.socket != null;
    }

    public String getRootPath() {
        return this.location;
    }

    public String getUserName() {
        return this.userName;
    }

    public int getId() {
        return this.id;
    }

    /** The server itself: only an in-process session has it. */
    public ServerProxy getProxy() throws SQLException {
        Object proxy = this.server == null ? null : this.server.get();
        if (proxy == null) {
            throw new SQLException("Operación no disponible en esta conexión.");
        }
        return (ServerProxy)proxy;
    }

    public Channel getChannel() throws SQLException {
        checkOpen();
        return this.out;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public boolean isUsable() {
        return !this.closed && this.out != null;
    }

    public boolean isConnected() {
        if (this.closed) {
            return false;
        }
        return isRemote() ? this.socket.isConnected() && !this.socket.isClosed() : this.server.get() != null;
    }

    public void setAutoCommit(boolean value) {
        this.autoCommit = value;
    }

    public boolean getAutoCommit() {
        return this.autoCommit;
    }

    /**
     * Reads the reply to a request the caller wrote on getChannel(), which must be code.
     */
    public synchronized void markValid(int code) throws IOException, SQLException {
        send();
        readCode(code);
    }

    /** Commits (code 13); force makes the commit record reach the disk. */
    public synchronized void commit(boolean force) throws SQLException {
        try {
            checkOpen();
            synchronized (this.out) {
                this.out.writeByte(13);
                this.out.writeBoolean(force);
            }
            sendQuiet(13);
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /** Undoes the transaction (code 14). */
    public synchronized void rollback() throws SQLException {
        try {
            checkOpen();
            synchronized (this.out) {
                this.out.writeByte(14);
            }
            send();
            readCode(14);
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /**
     * Asks the server to cancel the command in progress: a keep-alive read while a command runs
     * cancels it. Called from another thread, so it does not wait for the command.
     */
    public void flush() throws SQLException {
        if (this.closed || !isRemote()) {
            return;
        }
        try {
            synchronized (this.out) {
                this.out.writeByte(15);
                this.out.flush();
            }
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    public synchronized void close() throws SQLException {
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            if (isRemote()) {
                synchronized (this.out) {
                    this.out.writeByte(16);
                }
                send();
                readCode(16);
            } else if (this.localSession != null) {
                LDriver.closeAccesoSync(this.localSession);
            }
        } catch (IOException | RuntimeException ex) {
            throw Errors.toSQLException(ex);
        } finally {
            closeTransport();
        }
    }

    private void closeTransport() {
        this.closed = true;
        if (this.keepAlive != null) {
            this.keepAlive.cancel();
            this.keepAlive = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
        this.localSession = null;
    }

    /**
     * Runs SQL with parameters. With cursor 0 the statement is sent (code 3/67) and stays on the
     * server as a prepared cursor; else that cursor runs again with the new parameters (6/70).
     */
    synchronized Reply execute(int cursor, String sql, Object[] params, int fetchSize) throws SQLException {
        try {
            checkOpen();
            int code;
            synchronized (this.out) {
                code = cursor == 0 ? (isRemote() ? 67 : 3) : (isRemote() ? 70 : 6);
                this.out.writeByte(code);
                this.out.writeBoolean(this.autoCommit);
                if (cursor == 0) {
                    this.out.writeString(sql);
                } else {
                    this.out.writeInt(cursor);
                }
                this.out.writeNumber(fetchSize);
                this.out.writeBoolean(true);
                int count = params == null ? 0 : params.length;
                this.out.writeNumber(count);
                for (int i = 0; i < count; i++) {
                    // Parameter indexes are 1-based on the wire.
                    this.out.writeNumber(i + 1);
                    this.out.writeObject(params[i]);
                }
            }
            send();
            readCode(code);
            Reply reply = new Reply(cursor == 0 ? this.in.readInt() : cursor, this.in.readInt());
            readResult(reply);
            return reply;
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /**
     * Runs SQL without parameters on a new cursor (code 2/66).
     */
    synchronized Reply query(String sql, int fetchSize) throws SQLException {
        try {
            checkOpen();
            int code = isRemote() ? 66 : 2;
            synchronized (this.out) {
                this.out.writeByte(code);
                this.out.writeBoolean(this.autoCommit);
                this.out.writeNumber(fetchSize);
                this.out.writeBoolean(true);
                this.out.writeString(sql);
            }
            send();
            readCode(code);
            Reply reply = new Reply(this.in.readInt(), this.in.readInt());
            readResult(reply);
            return reply;
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /** Reads the next rows of a cursor (code 8). */
    synchronized void fetch(Reply reply, int fetchSize) throws SQLException {
        try {
            checkOpen();
            synchronized (this.out) {
                this.out.writeByte(8);
                this.out.writeBoolean(this.autoCommit);
                this.out.writeInt(reply.cursor);
                this.out.writeNumber(fetchSize);
            }
            send();
            readRows(reply);
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /** Frees a cursor on the server (code 5). */
    synchronized void closeCursor(int cursor) throws SQLException {
        if (this.closed) {
            return;
        }
        try {
            synchronized (this.out) {
                this.out.writeByte(5);
                this.out.writeInt(cursor);
            }
            sendQuiet(5);
        } catch (IOException ex) {
            throw Errors.toSQLException(ex);
        }
    }

    /**
     * A result set follows only a result of -1: metadata when sent (message 7: a flag, the table,
     * the column count, the names and the types), then the first rows.
     */
    private void readResult(Reply reply) throws IOException, SQLException {
        if (reply.result != -1) {
            return;
        }
        if (this.in.readBoolean()) {
            readCode(7);
            this.in.readBoolean();
            reply.table = this.in.readString();
            // All the column names, then all the types.
            int count = this.in.readInt();
            reply.names = new String[count];
            reply.types = new int[count];
            for (int i = 0; i < count; i++) {
                reply.names[i] = this.in.readString();
            }
            for (int i = 0; i < count; i++) {
                reply.types[i] = this.in.readInt();
            }
        }
        readRows(reply);
    }

    /** Rows come one a message (8): a done flag, then the row, null when there is none. */
    private void readRows(Reply reply) throws IOException, SQLException {
        readCode(8);
        reply.done = this.in.readBoolean();
        reply.row = this.in.readRow();
        if (reply.row == null) {
            reply.done = true;
        }
    }

    /** Flushes a request; in process, the action serves it at once. */
    private void send() throws IOException {
        synchronized (this.out) {
            this.out.flush();
        }
        this.lastUse = System.currentTimeMillis();
        if (this.action != null) {
            this.action.run();
        }
    }

    /** Remote sessions get no reply to code 5 or 13; an error in them comes with the next reply. */
    private void sendQuiet(int code) throws IOException, SQLException {
        send();
        if (!isRemote()) {
            readCode(code);
        }
    }

    /**
     * Reads a reply code; an error (10) is raised as SQLException with the server's message.
     */
    private void readCode(int expected) throws IOException, SQLException {
        int code = this.in.readByte();
        this.lastUse = System.currentTimeMillis();
        if (code == 10) {
            String message = this.in.readString();
            // The server's stack trace: class, method, file and line of each frame.
            StackTraceElement[] trace = new StackTraceElement[this.in.readCount()];
            for (int i = 0; i < trace.length; i++) {
                String className = this.in.readString();
                String method = this.in.readString();
                String file = this.in.readString();
                trace[i] = new StackTraceElement(className, method, file.isEmpty() ? null : file, this.in.readCount());
            }
            SQLException error = new SQLException(message);
            Exception cause = new Exception("Servidor");
            cause.setStackTrace(trace);
            error.initCause(cause);
            throw error;
        }
        if (code != expected) {
            closeTransport();
            throw new IOException("Error en protocolo: " + code);
        }
    }

    private void checkOpen() throws SQLException {
        if (this.closed) {
            throw new SQLException("La conexión está cerrada.");
        }
    }

    /**
     * Answer to an executed statement: its cursor, the update count or -1 with a result set, and
     * for a result set its columns and the current row.
     */
    static final class Reply {
        final int cursor;
        final int result;
        String table;
        String[] names;
        int[] types;
        Object[] row;
        boolean done;

        Reply(int cursor, int result) {
            this.cursor = cursor;
            this.result = result;
        }
    }
}
