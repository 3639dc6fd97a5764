/*
 * Serves one client connection of a database server, either over a socket or in-process. For a
 * socket, run reads a four-byte header holding a magic short and a protocol version, then a
 * connection code picks what follows: a handshake into a database session, an admin or status
 * request, a monitor loop or a remote configuration change. Once a session is open,
 * dispatchCommand reads one command byte at a time and routes it to the query, update, batch,
 * fetch, commit and release handlers, rolling back partial work and answering with an error packet
 * when a DatabaseException occurs. A background read started by scheduleCancelCheck can mark the
 * running command as cancelled, and readCommand later consumes the byte it read. The server's
 * session counts, monitor channel and task index are changed only while stateLock or indexLock is
 * held.
 */
package app.sales;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import lib.util.Threads;
import lib.util.Errors;
import lib.util.Guard;
import lib.util.GuardFactory;
import lib.util.PeriodicTimer;

public class ClientHandler implements Runnable {
    private Socket socket;
    /**
     * Set by the handshake when the negotiated version is 17 or more; sendCommitStatus then reads
     * an extra reply flag from the client.
     */
    private boolean extendedProtocol;
    /**
     * True only in the socket constructor; it gates host failure counting and the silent close and
     * autocommit replies.
     */
    private final boolean remote;
    /**
     * The handler's own run on the server executor; it stays null for in-process handlers, which
     * keeps them out of the per-database task index.
     */
    private final Future task;
    /**
     * Null before the handshake and after release or cleanup; dispatchCommand treats a null
     * session as end of stream, and isActive as inactive.
     */
    DbSession dbSession;
    /**
     * Key into the server's sessionCounts, built as database;user; followed by a marker and the
     * host address, or "  local" for the local constructor.
     */
    private String sessionId;
    /**
     * The socket's packet reader; handlers compare the input they get against it to tell socket
     * requests apart from other inputs.
     */
    private DataInput2 reader;
    /**
     * Error from a silent close or autocommit, held until checkPending throws it or sendError
     * reports it.
     */
    private DatabaseException pendingException;
    /**
     * Background read started by scheduleCancelCheck; its value is the next command byte, which
     * readCommand waits for and consumes.
     */
    private Future<?> pendingResult;
    /**
     * Volatile because the background read sets it on an executor thread while the handler thread
     * reads it.
     */
    private volatile boolean cancelled;
    /**
     * Time in milliseconds of the last command read through the socket reader; it starts at 0, so
     * the first cancel check always finds the 5000 ms gap passed.
     */
    private long lastActivity;
    private PeriodicTimer memoryMonitor;
    /**
     * Held by readCommand and shouldStop, so the foreground read and the decision to start a
     * background read never overlap.
     */
    private final GuardFactory lock;
    final MonitorServer server;

    /**
     * Opens a local session with isActive as its live check and no stop check, and counts it right
     * away under the key database;user;  local.
     */
    private ClientHandler(MonitorServer server, String database, String user) throws IOException {
        this.server = server;
        this.cancelled = false;
        this.lastActivity = 0L;
        this.lock = new GuardFactory();
        this.task = null;
        this.remote = false;
        this.sessionId = database + ";" + user + ";  local";
        this.dbSession = server.createSession(database, user, this::isActive, null, "local", null);
        this.adjustUsage(1, this.dbSession, this.sessionId);
    }

    /**
     * In-process end of a connection to a session already open (JdbcContext): the same commands
     * as a socket, with no server and no socket.
     */
    public ClientHandler(DbSession session) {
        this.server = null;
        this.lock = new GuardFactory();
        this.task = null;
        this.remote = false;
        this.dbSession = session;
    }

    /**
     * Serves one request of an in-process connection; an error that ends a socket connection is
     * answered here too, and the connection goes on.
     */
    public void serve(DataInput2 input, Channel channel) {
        try {
            this.dispatchCommand(input, channel);
        } catch (AssertionError | Exception error) {
            this.sendError(channel, error);
        }
    }

    ClientHandler(MonitorServer server, Socket socket) throws SocketException {
        this.server = server;
        this.cancelled = false;
        this.lastActivity = 0L;
        this.lock = new GuardFactory();
        // The client has 3000 ms to send its header; the handshake raises this to 60000 and the
        // monitor loop turns it off.
        socket.setSoTimeout(3000);
        this.socket = socket;
        this.remote = true;
        // Submitting comes last, because run starts on another thread and needs every field above
        // already assigned.
        this.task = server.executor.submit(this);
    }

    /**
     * Reports delta to the session, then updates the count for key under stateLock. A missing key
     * takes delta, which must be positive, and a count that reaches zero is removed. For example,
     * a count of 1 with delta -1 drops the entry, while a count of 2 stores 1. The monitor update,
     * activeSessions and the status refresh change under the same lock, so a monitor never sees
     * them disagree.
     */
    private void adjustUsage(int delta, DbSession session, String key) {
        session.reportSession(delta);
        Guard guard = this.server.stateLock.acquire();
        Throwable failure = null;

        try {
            Integer count = (Integer)this.server.sessionCounts.get(key);
            if (count == null) {
                assert delta > 0;

                this.server.sessionCounts.put(key, delta);
            } else {
                count = count + delta;

                assert count >= 0;

                if (count == 0) {
                    this.server.sessionCounts.remove(key);
                } else {
                    this.server.sessionCounts.put(key, count);
                }
            }

            this.server.sendSessionUpdate(delta, key);
            this.server.activeSessions += delta;
            this.server.updateStatus();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (guard != null) {
                if (failure != null) {
                    try {
                        guard.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    guard.close();
                }
            }

        }

    }

    @Override
    public void run() {
        // Only socket handlers are submitted to the executor, so run never sees an in-process
        // handler.
        assert this.remote;

        DataInput2 packetReader = null;
        BufferedPacketWriter packetWriter = null;

        try {
            byte[] header = new byte[4];
            OutputStream outputStream = null;
            InputStream inputStream = null;

            try {
                outputStream = this.socket.getOutputStream();
                inputStream = this.socket.getInputStream();
                // A single read returning fewer than four bytes, or -1 at end of stream, is
                // handled like an I/O error.
                if (inputStream.read(header) != header.length) {
                    throw new IOException();
                }
            } catch (IOException headerError) {
                // A missing or short header counts as a failure against the host; the finally
                // block below still closes the socket.
                this.checkHostBlocked();
                System.out.println("Error leyendo cabecera");
                return;
            }

            ByteArrayInputStream headerBytes = new ByteArrayInputStream(header);
            DataInputStream headerStream = new DataInputStream(headerBytes);
            // The first short must equal 3028; the second is the protocol version the handshake
            // checks.
            if (headerStream.readShort() == 3028) {
                short version = headerStream.readShort();
                packetReader = new BufferedPacketReader(new InputChannel(inputStream));
                packetWriter = new BufferedPacketWriter(new OutputChannel(outputStream));
                this.reader = packetReader;
                int code = packetReader.readByte();
                // A leading 23 marks the extended handshake; the real connection code follows it
                // and must be 1.
                boolean extended = code == 23;
                if (extended) {
                    code = packetReader.readByte();

                    assert code == 1;
                }

                // Every branch returns, so all cleanup is left to the finally block whatever code
                // arrived.
                switch(code) {
                    case 1:
                        this.handleHandshake(packetReader, packetWriter, extended, version);
                        return;
                    case 11:
                        this.server.handleAdminConnection(this.socket, packetReader, packetWriter);
                        return;
                    case 17:
                        this.runMonitor(packetReader, packetWriter);
                        return;
                    case 22:
                        this.server.processStatusRequest(this.socket, packetWriter);
                        return;
                    case 28:
                        this.handleRemoteConfig(packetReader, packetWriter);
                        return;
                    case 32:
                        // The WAL stream of a replica (PageWriter): this server receives none, and it is no failed login.
                        System.out.println("Este servidor no recibe réplicas");
                        return;
                    default:
                        // An unknown connection code counts against the host like a failed login.
                        this.checkHostBlocked();
                        System.out.println("Dato inesperado");
                        return;
                }
            } else {
                this.checkHostBlocked();
                System.out.println("Número mágico erróneo");
                return;
            }
        } catch (AssertionError | LinkageError | Exception error) {
            // Clears any interrupt, such as the one checkHostBlocked sets, before replying; if the
            // failure came before the header was parsed, packetWriter is still null and the write
            // fails inside sendError, which swallows it.
            Thread.interrupted();
            this.sendError(packetWriter, error);
        } finally {
            try {
                Thread.interrupted();
                // Must run before dbSession is cleared below, because removeFromIndex reads the
                // catalog name from the session.
                this.removeFromIndex();
                if (this.memoryMonitor != null) {
                    this.memoryMonitor.cancel();
                    this.memoryMonitor = null;
                }

                Guard guard = this.server.stateLock.acquire();
                Throwable failure = null;

                try {
                    // Compared by identity: only the handler that registered as monitor clears the
                    // slot, and clearing it lets the next monitor register.
                    if (this.server.monitorChannel == packetWriter) {
                        this.server.monitorChannel = null;
                    }
                } catch (Throwable error) {
                    failure = error;
                    throw error;
                } finally {
                    if (guard != null) {
                        if (failure != null) {
                            try {
                                guard.close();
                            } catch (Throwable closeError) {
                                failure.addSuppressed(closeError);
                            }
                        } else {
                            guard.close();
                        }
                    }

                }

                this.closeQuietly(packetReader);
                this.closeQuietly(packetWriter);
                this.closeQuietly(this.socket);
                this.socket = null;
                this.pendingResult = null;
                if (this.dbSession != null) {
                    // The field is nulled before the release so isActive already reports this
                    // handler as inactive; any failure during cleanup is swallowed.
                    DbSession session = this.dbSession;
                    this.dbSession = null;
                    this.server.releaseSession(session);
                }
            } catch (Exception cleanupError) {
            }

        }

    }

    private void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (AssertionError | Exception error) {
        }

    }

    /**
     * Adds this handler's future to the identity set for database and creates the set on first
     * use; for example, a second connection to one database joins the set the first created.
     * In-process handlers have no task and are skipped.
     */
    private void addToIndex(String database) {
        if (this.task != null) {
            Guard guard = this.server.indexLock.acquire();
            Throwable failure = null;

            try {
                Set tasks = (Set)this.server.tasksByDatabase.get(database);
                if (tasks == null) {
                    tasks = Collections.newSetFromMap(new IdentityHashMap());
                    this.server.tasksByDatabase.put(database, tasks);
                }

                tasks.add(this.task);
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                if (guard != null) {
                    if (failure != null) {
                        try {
                            guard.close();
                        } catch (Throwable closeError) {
                            failure.addSuppressed(closeError);
                        }
                    } else {
                        guard.close();
                    }
                }

            }

        }
    }

    /**
     * Removes this task from its database's set and drops the set once it is empty, so the map
     * keeps only databases with live tasks. It needs dbSession, because the catalog name is the
     * lookup key.
     */
    private void removeFromIndex() {
        if (this.dbSession != null && this.task != null) {
            Guard guard = this.server.indexLock.acquire();
            Throwable failure = null;

            try {
                String database = this.dbSession.getCatalogName();
                Set tasks = (Set)this.server.tasksByDatabase.get(database);
                if (tasks != null) {
                    tasks.remove(this.task);
                    if (tasks.isEmpty()) {
                        this.server.tasksByDatabase.remove(database);
                    }
                }
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                if (guard != null) {
                    if (failure != null) {
                        try {
                            guard.close();
                        } catch (Throwable closeError) {
                            failure.addSuppressed(closeError);
                        }
                    } else {
                        guard.close();
                    }
                }

            }

        }
    }

    /**
     * Records a failure for the client host; when hostGuard reports the host is now blocked, the
     * current thread is interrupted. In-process handlers count nothing.
     */
    private void checkHostBlocked() {
        if (this.remote) {
            String hostAddress = this.socket.getInetAddress().getHostAddress();
            if (this.server.hostGuard.recordFailure(hostAddress)) {
                Thread.currentThread().interrupt();
            }

        }
    }

    /**
     * Serves the monitor only on a loopback or unknown address and returns silently otherwise. At
     * most one monitor is registered: if the slot is taken, the method returns without
     * registering. Registration writes 17, raises the active count and replays every session
     * count, all under stateLock so no count changes during the replay.
     */
    private void runMonitor(DataInput2 input, Channel channel) throws IOException {
        InetAddress address = this.socket.getInetAddress();
        if (address == null || address.isLoopbackAddress()) {
            Guard guard = this.server.stateLock.acquire();
            Throwable failure = null;

            // The labelled block lets registration leave the try normally; the early return above
            // still closes the guard in finally.
            registration: {
                try {
                    if (this.server.monitorChannel != null) {
                        return;
                    }

                    this.server.monitorChannel = channel;
                    this.server.monitorChannel.writeByte(17);
                    this.server.adjustActive(1);
                    Iterator entries = this.server.sessionCounts.entrySet().iterator();

                    while(entries.hasNext()) {
                        Map.Entry entry = (Map.Entry)entries.next();
                        this.server.sendSessionUpdate((Integer)entry.getValue(), (String)entry.getKey());
                    }

                    this.server.monitorChannel.flush();
                    break registration;
                } catch (Throwable error) {
                    failure = error;
                    throw error;
                } finally {
                    if (guard != null) {
                        if (failure != null) {
                            try {
                                guard.close();
                            } catch (Throwable closeError) {
                                failure.addSuppressed(closeError);
                            }
                        } else {
                            guard.close();
                        }
                    }

                }
            }

            // The monitor may stay idle indefinitely, so the read timeout is removed, and memory
            // sampling starts every 2000 ms.
            this.socket.setSoTimeout(0);
            this.startMemoryMonitor();

            while(true) {
                // Runs while the server is running or sessions remain; the outer loop returns as
                // soon as this one ends, so it is a single pass, and a failed read throws out to
                // run.
                while(this.server.isRunning() || this.server.activeSessions > 0) {
                    // 18 refreshes, 19 reads a flag that sets the write cache, 22 refreshes status
                    // with no socket or writer, 24 stops the backup, 25 stops it and reconfigures
                    // it from the server's source and target, 26 runs a GC and 40 starts a report
                    // thread; any other byte is only logged.
                    switch(input.readByte()) {
                        case 18:
                            this.server.refresh();
                            break;
                        case 19:
                            boolean writeCache = input.readBoolean();
                            System.out.println("Caché de escritura: " + writeCache);
                            WalChannel.setWriteCache(writeCache);
                            break;
                        case 22:
                            this.server.processStatusRequest(null, null);
                            break;
                        case 24:
                            BackupJob.stop();
                            break;
                        case 25:
                            BackupJob.stop();
                            BackupJob.reconfigure(this.server.backupSource, this.server.backupTarget);
                            break;
                        case 26:
                            System.out.println("Memory GC...");
                            System.gc();
                            break;
                        case 40:
                            Threads.start(new ReportTask());
                            break;
                        default:
                            System.out.println("Petición errónea del monitor.");
                    }
                }

                return;
            }
        }
    }

    /**
     * A connection without a certificate counts as a failure and nothing more is read. Otherwise
     * the two ints are read, 28 is acknowledged, and the streams and socket are closed before the
     * change is applied.
     */
    private void handleRemoteConfig(DataInput2 input, Channel channel) throws IOException {
        if (ConnectionChecks.lacksCertificate(this.socket)) {
            this.checkHostBlocked();
            System.out.println("No hay certificado.");
        } else {
            String hostAddress = this.socket.getInetAddress().getHostAddress();
            int firstParam = input.readInt();
            int secondParam = input.readInt();
            channel.writeByte(28);
            channel.flush();
            input.close();
            channel.close();
            this.socket.close();
            this.socket = null;
            // The active count is lowered while the change is applied and raised again, followed
            // by a reload, only if apply succeeds; errors are reported, not rethrown.
            this.server.adjustActive(-1);

            try {
                this.server.remoteConfigurator.apply(hostAddress, firstParam, secondParam);
                this.server.adjustActive(1);
                this.server.reload();
            } catch (AssertionError | Exception error) {
                Errors.report(error);
            }

        }
    }

    /**
     * Reads the database and user upper-cased, then the password, and a token from version 16 on.
     * Login happens before the version check, so a version 14 client logs in and is then refused
     * with an IOException. Version 15 reads no token and is then raised to 16, so it passes.
     */
    private void handleHandshake(DataInput2 input, Channel channel, boolean extended, int version) throws IOException {
        boolean opened = false;
        try {
            String database = input.readString().toUpperCase();
            String user = input.readString().toUpperCase();
            String password = input.readString();
            String token = version < 16 ? null : input.readString();
            this.openSession(database, user, password, token);
            this.addToIndex(database);
            this.dbSession.connectWithPassword(password, token);
            // Any failure except the connection-limit refusal below leaves opened false and counts
            // against the host.
            opened = true;
        } catch (DatabaseException refused) {
            // A user at its connection limit (UserManager.checkConnectionLimit) is no failed login
            // of the machine.
            opened = String.valueOf(refused.getMessage()).startsWith("El número máximo de conexiones");
            throw refused;
        } finally {
            if (!opened) {
                this.checkHostBlocked();
            }

        }

        if (this.remote) {
            this.socket.setSoTimeout(60000);
        }

        if (extended) {
            ExtendedHandshake.perform(input, channel, version);
        }

        if (version == 15) {
            ++version;
        }

        this.extendedProtocol = version >= 17;
        if (version < 16) {
            throw new IOException("Versión errónea del protocolo.");
        } else {
            // The session is captured so the decrement in finally matches the increment even if a
            // release nulls dbSession.
            DbSession session = this.dbSession;
            this.adjustUsage(1, session, this.sessionId);

            try {
                // The reply is 1 followed by the session count; the loop then ends when a release
                // or shutdown makes isActive false.
                channel.writeByte(1);
                channel.writeInt(this.dbSession.getSessionCount());
                channel.flush();

                while(this.isActive()) {
                    this.dispatchCommand(input, channel);
                }
            } finally {
                this.adjustUsage(-1, session, this.sessionId);
            }

        }
    }

    /**
     * Also used as the session's live check and by the background read, so it must stay cheap and
     * free of side effects.
     */
    private boolean isActive() {
        return this.server.isRunning() && this.dbSession != null && this.dbSession.isReadable();
    }

    /**
     * On the socket reader, it first waits for any background read and takes its byte; null means
     * none was pending, so one byte is read now. Keep-alive code 15 is skipped: a prefetched 15
     * followed by a 2 returns 2. On other inputs it may schedule a cancel check and then reads
     * directly.
     */
    private int readCommand(DataInput2 input) throws IOException {
        Guard guard = this.lock.acquire();
        Throwable failure = null;

        int code;
        try {
            if (input == this.reader) {
                Integer prefetched = null;
                if (this.pendingResult != null) {
                    try {
                        prefetched = (Integer)this.pendingResult.get();
                    } catch (InterruptedException error) {
                        throw Errors.toInterruptedIO(error);
                    } catch (ExecutionException error) {
                        throw Errors.propagate(error);
                    } finally {
                        // Cleared even when the wait fails, so the same finished future is never
                        // awaited twice.
                        this.pendingResult = null;
                    }
                }

                if (prefetched == null) {
                    code = input.readByte();
                } else {
                    // Skip keep-alive codes read while waiting in the background
                    for(code = prefetched; code == 15; code = input.readByte()) {
                    }
                }

                // Updated only on the socket path; scheduleCancelCheck measures the 5000 ms gap
                // from here.
                this.lastActivity = System.currentTimeMillis();
                return code;
            }

            this.scheduleCancelCheck();
            code = input.readByte();
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (guard != null) {
                if (failure != null) {
                    try {
                        guard.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    guard.close();
                }
            }

        }

        return code;
    }

    /**
     * Records the log size and lock count before reading the command, so a failed command can be
     * undone back to this point. For example, with a log size of 10 when an update fails,
     * rollbackToPosition(10, locks) undoes only that update. Other exceptions are not caught here
     * and end the connection.
     */
    private void dispatchCommand(DataInput2 input, Channel channel) throws IOException {
        if (this.dbSession == null) {
            throw new EOFException();
        } else {
            boolean autoRollback = false;
            int logPosition = this.dbSession.logSize();
            int lockPosition = this.dbSession.lockCount();

            try {
                int code = this.readCommand(input);
                switch(code) {
                    case 0:
                        this.sendCommitStatus(input, channel, logPosition, lockPosition);
                        break;
                    case 2:
                        // Data commands start with an auto-rollback flag; when set, a successful
                        // command is followed by rollbackTransaction(false).
                        autoRollback = input.readBoolean();
                        this.handleQuery(input, channel, true);
                        break;
                    case 3:
                        autoRollback = input.readBoolean();
                        this.handleUpdate(input, channel, true);
                        break;
                    case 5:
                        this.handleCloseStatement(input, channel);
                        break;
                    case 6:
                        autoRollback = input.readBoolean();
                        this.handleBatch(input, channel, true);
                        break;
                    case 8:
                        autoRollback = input.readBoolean();
                        this.handleFetch(input, channel);
                        break;
                    case 9:
                        this.sendAck(channel);
                        break;
                    case 13:
                        this.handleSetAutoCommit(input, channel);
                        break;
                    case 14:
                        this.handleCommit(channel);
                        break;
                    // 15 is the keep-alive code and needs no reply.
                    case 15:
                        break;
                    case 16:
                        this.handleRelease(channel);
                        break;
                    case 27:
                        this.skipParams(input);
                        break;
                    case 66:
                        autoRollback = input.readBoolean();
                        this.handleQuery(input, channel, false);
                        break;
                    case 67:
                        autoRollback = input.readBoolean();
                        this.handleUpdate(input, channel, false);
                        break;
                    case 70:
                        autoRollback = input.readBoolean();
                        this.handleBatch(input, channel, false);
                        break;
                    default:
                        throw new IOException("Error en protocolo: " + code);
                }

                if (autoRollback) {
                    this.dbSession.rollbackTransaction(false);
                }
            } catch (DatabaseException error) {
                // After a cancel or an auto-rollback command, the whole transaction is rolled back
                // to its start and the cancel flag is reset, so the next command runs normally.
                if (!autoRollback && !this.cancelled) {
                    this.dbSession.rollbackToPosition(logPosition, lockPosition);
                } else {
                    this.cancelled = false;
                    this.dbSession.rollbackToStart();
                }

                this.sendError(channel, error);
            }

        }
    }

    /**
     * The positions are those dispatchCommand recorded before this command. The reply comes only
     * on the extended protocol and when the client asks: 0, then 1 if work is pending or 6 if not.
     * For example, positions 0 and 0 with no linked tables give 6 and a checkpoint.
     */
    private void sendCommitStatus(DataInput2 input, Channel channel, int logPosition, int lockPosition) throws IOException {
        boolean reply = this.extendedProtocol ? input.readBoolean() : false;
        boolean pending = logPosition != 0 || lockPosition != 0 || this.dbSession.hasLinkedTables();
        if (reply) {
            channel.writeByte(0);
            channel.writeByte(pending ? 1 : 6);
            channel.flush();
        }

        if (!pending) {
            this.dbSession.checkpointIfIdle();
        }

    }

    private void skipParams(DataInput2 input) throws IOException {
        // The count is a number of single bytes to drop; zero or a negative count drops nothing.
        for(int count = input.readInt(); count > 0; --count) {
            input.readByte();
        }

    }

    /**
     * Starts a background read only with a socket, no read already pending and at least 5000 ms
     * since the last command; for example, last activity at 12000 ms and a current time of 17500
     * ms gives 5500 and submits. Callers hold lock.
     */
    private void scheduleCancelCheck() {
        if (this.socket != null && this.pendingResult == null) {
            if (System.currentTimeMillis() - this.lastActivity >= 5000L) {
                // Watch the connection in the background so a cancel request can be noticed
                this.pendingResult = this.server.executor.submit(() -> {
                    int code;
                    do {
                        // The code stays 15 when the handler is inactive or the read fails, so
                        // those cases also count as a cancel. Zero bytes are read and dropped here
                        // and never reach dispatch.
                        code = 15;

                        try {
                            if (this.isActive()) {
                                code = this.reader.readByte();
                            }
                        } catch (Exception error) {
                        }
                    } while(code == 0);

                    if (code == 15 || code == 16) {
                        this.cancelled = true;
                    }

                    return code;
                });
            }

        }
    }

    private void sendError(Channel channel, Throwable error) {
        // Clearing it here stops checkPending from throwing an error that has already been
        // reported.
        if (this.pendingException == error) {
            this.pendingException = null;
        }

        String message = error.getMessage();
        if (message == null) {
            message = "";
        }

        // Unless the marker is already present, it appends the marker and a catalog line, plus any
        // DatabaseException detail. For example, "X" on catalog SALES with no detail becomes
        // "X\n#StackTrace#\nBase de Datos: SALES\n".
        if (!message.contains("#StackTrace#")) {
            StringBuilder builder = new StringBuilder();
            builder.append(message);

            boolean markerMissing = true;
            if (this.dbSession != null) {
                String catalogLine = "Base de Datos: " + this.dbSession.getCatalogName();
                if (!message.contains(catalogLine)) {
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }

                    builder.append("#StackTrace#");
                    builder.append("\n" + catalogLine + "\n");
                    markerMissing = false;
                }
            }

            if (error instanceof DatabaseException) {
                String detail = ((DatabaseException)error).getDetail();
                if (detail != null) {
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }

                    // The marker is written at most once; it is added here only when the catalog
                    // line did not add it.
                    if (markerMissing) {
                        builder.append("#StackTrace#\n");
                    }

                    builder.append(detail + "\n");
                }
            }

            message = builder.toString();
        }

        try {
            // The packet is 10, the message, the frame count, then each frame's class, method,
            // file (empty if absent) and line; failures while writing are swallowed.
            channel.writeByte(10);
            channel.writeString(message);
            StackTraceElement[] stackTrace = error.getStackTrace();
            channel.writeNumber(stackTrace.length);

            for(StackTraceElement element : stackTrace) {
                channel.writeString(element.getClassName());
                channel.writeString(element.getMethodName());
                String fileName = element.getFileName();
                channel.writeString(fileName == null ? "" : fileName);
                channel.writeNumber(element.getLineNumber());
            }

            channel.flush();
        } catch (Exception sendFailure) {
        }

    }

    private void openSession(String database, String user, String password, String token) throws IOException {
        assert this.remote;

        InetAddress address = this.socket.getInetAddress();
        String hostAddress = address.getHostAddress();
        // Checks the host and credentials first, so a refused host gets no session and no
        // sessionId.
        this.server.hostGuard.verify(address, user, password);
        // The marker is two spaces without a certificate and "* " with one, so sessionId reads
        // like SALES;ADMIN;* followed by the host address.
        String marker = ConnectionChecks.lacksCertificate(this.socket) ? "  " : "* ";
        AppPaths.checkDatabaseName(database);
        this.sessionId = database + ";" + user + ";" + marker + hostAddress;
        // For a token that passes isLocalMac, no failure callback is given, so that client's
        // failures are not counted against its host.
        Runnable onFailure = AccessManager.isLocalMac(token) ? null : this::checkHostBlocked;
        this.dbSession = this.server.createSession(database, user, this::isActive, this::shouldStop, hostAddress, onFailure);
    }

    /**
     * Handed to the session as its stop check: each call may start the background read, and it
     * returns true once the handler is inactive or cancelled.
     */
    private boolean shouldStop() {
        Guard guard = this.lock.acquire();
        Throwable failure = null;

        boolean stop;
        try {
            this.scheduleCancelCheck();
            stop = !this.isActive() || this.cancelled;
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            if (guard != null) {
                if (failure != null) {
                    try {
                        guard.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    guard.close();
                }
            }

        }

        return stop;
    }

    /**
     * The cursor is registered from the request and closed again if execution or checkPending
     * fails, so a failed query leaves no open cursor. A result of -1 means a result set follows
     * the reply header of 2, or 66 when not JDBC.
     */
    private void handleQuery(DataInput2 input, Channel channel, boolean jdbc) throws IOException {
        this.checkJdbcAllowed(input, jdbc);
        int cursorId = this.dbSession.registerCursor(input);
        CommandRunner command = this.dbSession.getCursor(cursorId);
        command.setFetchSize(input.readFetchSize());
        boolean sendMetadata = input.readBoolean();
        boolean failed = true;

        int result;
        try {
            result = command.execute(input, channel);

            assert result >= -1;

            // Checked after execute, so a deferred close or autocommit error, or a cancel, fails
            // this command.
            this.checkPending();
            failed = false;
        } finally {
            if (failed) {
                this.dbSession.closeCursor(cursorId);
            }

        }

        ResultSender resultSet = null;
        if (result == -1) {
            resultSet = command.getResult();
            resultSet.prepare();
        }

        channel.writeByte(jdbc ? 2 : 66);
        channel.writeInt(cursorId);
        channel.writeInt(result);
        this.sendResult(input, channel, resultSet, sendMetadata);
        channel.flush();
    }

    /**
     * Same flow as handleQuery, but it registers a prepared statement and replies 3, or 67 when
     * not JDBC.
     */
    private void handleUpdate(DataInput2 input, Channel channel, boolean jdbc) throws IOException {
        this.checkJdbcAllowed(input, jdbc);
        int cursorId = this.dbSession.registerStatement(input);
        PreparedCommand command = (PreparedCommand)this.dbSession.getCursor(cursorId);
        command.setFetchSize(input.readFetchSize());
        boolean sendMetadata = input.readBoolean();
        boolean failed = true;

        int result;
        try {
            result = command.execute(input, channel);

            assert result >= -1;

            this.checkPending();
            failed = false;
        } finally {
            if (failed) {
                this.dbSession.closeCursor(cursorId);
            }

        }

        ResultSender resultSet = null;
        if (result == -1) {
            resultSet = command.getResult();
            resultSet.prepare();
        }

        channel.writeByte(jdbc ? 3 : 67);
        channel.writeInt(cursorId);
        channel.writeInt(result);
        this.sendResult(input, channel, resultSet, sendMetadata);
        channel.flush();
    }

    private void handleCloseStatement(DataInput2 input, Channel channel) throws IOException {
        // On the socket reader no reply is sent; an error is kept in pendingException and surfaces
        // on a later checkPending.
        boolean silent = this.remote && input == this.reader;

        try {
            this.dbSession.closeCursor(input.readInt());
            if (!silent) {
                channel.writeByte(5);
                channel.flush();
            }
        } catch (DatabaseException error) {
            if (!silent) {
                throw error;
            }

            this.pendingException = error;
        }

    }

    /**
     * Runs on a cursor the client names by id, so unlike query and update it registers nothing and
     * closes nothing on failure; the reply, 6 or 70, carries no cursor id.
     */
    private void handleBatch(DataInput2 input, Channel channel, boolean jdbc) throws IOException {
        this.checkJdbcAllowed(input, jdbc);
        int cursorId = input.readInt();
        CommandRunner command = this.dbSession.getCursor(cursorId);
        command.setFetchSize(input.readFetchSize());
        boolean sendMetadata = input.readBoolean();
        int result = command.execute(input, channel);

        assert result >= -1;

        this.checkPending();
        ResultSender resultSet = null;
        if (result == -1) {
            resultSet = command.getResult();
            resultSet.prepare();
        }

        channel.writeByte(jdbc ? 6 : 70);
        channel.writeInt(result);
        this.sendResult(input, channel, resultSet, sendMetadata);
        channel.flush();
    }

    /**
     * Writes nothing when there is no result set. A procedure source that needs metadata has it
     * sent even if the client did not ask, and the flag always precedes the metadata and rows.
     */
    private void sendResult(DataInput2 input, Channel channel, ResultSender resultSet, boolean sendMetadata) throws IOException {
        if (resultSet != null) {
            if (!sendMetadata) {
                sendMetadata = resultSet instanceof ProcedureRowSource && ((ProcedureRowSource)resultSet).needsMetadata();
            }

            channel.writeBoolean(sendMetadata);
            if (sendMetadata) {
                resultSet.writeMetadata(channel);
            }

            resultSet.transfer(input, channel);
        }
    }

    /**
     * Continues an existing cursor with a new fetch size; the rows follow with no reply code,
     * after checkPending can still fail the fetch.
     */
    private void handleFetch(DataInput2 input, Channel channel) throws IOException {
        int cursorId = input.readInt();
        CommandRunner command = this.dbSession.getCursor(cursorId);
        command.setFetchSize(input.readFetchSize());
        ResultSender resultSet = command.getResult();
        resultSet.prepare();
        this.checkPending();
        resultSet.transfer(input, channel);
        channel.flush();
    }

    private void checkJdbcAllowed(DataInput2 input, boolean jdbc) throws IOException {
        // A JDBC-flagged request on the socket packet reader is refused unless the session is in
        // debug mode; for example, code 2 fails here and ends the connection while code 66 with
        // the same body passes.
        if (jdbc && !this.dbSession.isDebug() && input instanceof BufferedPacketReader) {
            throw new IOException("Acceso por JDBC no permitido.");
        }
    }

    private void sendAck(Channel channel) throws IOException {
        channel.writeByte(9);
        channel.flush();
    }

    /**
     * Fails with a cancel before reading the flag, so the flag byte stays unread; on the socket
     * reader the reply is silent and an error is deferred, as in handleCloseStatement.
     */
    private void handleSetAutoCommit(DataInput2 input, Channel channel) throws IOException {
        boolean silent = this.remote && input == this.reader;

        try {
            if (this.cancelled) {
                throw new TransactionCancelledException();
            }

            boolean autoCommit = input.readBoolean();
            this.dbSession.rollbackTransaction(autoCommit);
            if (!silent) {
                channel.writeByte(13);
                channel.flush();
            }
        } catch (DatabaseException error) {
            if (!silent) {
                throw error;
            }

            this.pendingException = error;
        }

    }

    /**
     * Throws any deferred error or cancel first, then calls rollbackToStart and replies 14.
     */
    private void handleCommit(Channel channel) throws IOException {
        this.checkPending();
        this.dbSession.rollbackToStart();
        channel.writeByte(14);
        channel.flush();
    }

    /**
     * The pending error is not cleared here; it is thrown again on every call until sendError
     * reports it.
     */
    private void checkPending() {
        if (this.pendingException != null) {
            throw this.pendingException;
        } else if (this.cancelled) {
            throw new TransactionCancelledException();
        }
    }

    /**
     * Removes the index entry before nulling the session, which ends the handshake loop through
     * isActive. Only in-process handlers decrement usage here; socket handlers do it in
     * handleHandshake's finally.
     */
    private void handleRelease(Channel channel) throws IOException {
        DbSession session = this.dbSession;
        this.removeFromIndex();
        this.dbSession = null;

        try {
            this.server.releaseSession(session);
            channel.writeByte(16);
            channel.flush();
        } finally {
            if (!this.remote) {
                this.adjustUsage(-1, session, this.sessionId);
            }

        }

    }

    private void startMemoryMonitor() {
        // Samples every 2000 ms starting at once, in whole megabytes by integer division, so
        // 536870912 total bytes give 512; peakMemoryMb keeps the highest total seen. Only the
        // status refresh takes the lock, and run cancels the timer during cleanup.
        this.memoryMonitor = PeriodicTimer.schedule(0L, 2000L, () -> {
            Runtime runtime = Runtime.getRuntime();
            int bytesPerMegabyte = 1048576;
            this.server.freeMemoryMb = (int)(runtime.freeMemory() / 1048576L);
            this.server.totalMemoryMb = (int)(runtime.totalMemory() / 1048576L);
            if (this.server.peakMemoryMb < this.server.totalMemoryMb) {
                this.server.peakMemoryMb = this.server.totalMemoryMb;
            }

            Guard guard = this.server.stateLock.acquire();
            Throwable failure = null;

            try {
                this.server.updateStatus();
            } catch (Throwable error) {
                failure = error;
                throw error;
            } finally {
                if (guard != null) {
                    if (failure != null) {
                        try {
                            guard.close();
                        } catch (Throwable closeError) {
                            failure.addSuppressed(closeError);
                        }
                    } else {
                        guard.close();
                    }
                }

            }

        });
    }

}
