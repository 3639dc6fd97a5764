package app.sales;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bd4.jdbc.LDriver;
import lib.util.Guard;
import lib.util.GuardFactory;

/**
 * Servidor de bases de datos BD4: escucha en su puerto y entrega cada conexión a un ClientHandler.
 * Las sesiones se abren con el acceso local (LDriver), así el servidor y la copia de seguridad
 * programada comparten una Database por carpeta.
 */
public final class MonitorServer {
    static final int DEFAULT_PORT = 4000;

    final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "BD4 server");
        thread.setDaemon(true);
        return thread;
    });
    /** Guarda las cuentas de sesiones, el monitor y el estado. */
    final GuardFactory stateLock = new GuardFactory();
    /** Guarda tasksByDatabase. */
    final GuardFactory indexLock = new GuardFactory();
    /** Claves que las conexiones toman con NamedLock. */
    final KeyLocks namedLock = KeyLocks.SHARED;
    /** "base;usuario;máquina" -> número de sesiones abiertas con esa clave. */
    final Map sessionCounts = new HashMap();
    /** Base -> tareas de las conexiones abiertas en ella. */
    final Map tasksByDatabase = new HashMap();
    final HostGuard hostGuard = new HostGuard();
    final RemoteConfigurator remoteConfigurator = new RemoteConfigurator();
    /** Se ejecutan al preparar la copia programada y al terminarla bien: avisan al monitor. */
    final Runnable backupSource = this::refresh;
    final Runnable backupTarget = this::refresh;
    /** Conexión del monitor (código 17); null sin monitor. */
    Channel monitorChannel;
    int activeSessions;
    /** Conexiones de servicio activas: el monitor y las de configuración remota. */
    int activeServices;
    int freeMemoryMb;
    int totalMemoryMb;
    int peakMemoryMb;
    private String status = "";
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    MonitorServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port);
    }

    /**
     * Deja el servidor listo para aceptar conexiones en port (0: uno libre): acceso local a las
     * bases y copia programada según backup.txt. Los procedimientos los registra quien lo arranca
     * (DatabaseServer).
     */
    static MonitorServer start(int port) throws IOException {
        new LDriver();
        MonitorServer server = new MonitorServer(port);
        BackupJob.reconfigure(server.backupSource, server.backupTarget);
        return server;
    }

    int getPort() {
        return this.serverSocket.getLocalPort();
    }

    /** Acepta conexiones hasta que se para el servidor. */
    void acceptConnections() {
        while (this.running) {
            try {
                Socket socket = this.serverSocket.accept();
                socket.setTcpNoDelay(true);
                new ClientHandler(this, socket);
            } catch (IOException ex) {
                if (this.running) {
                    System.out.println("Error aceptando conexión: " + ex);
                }
            }
        }
    }

    /** Deja de aceptar conexiones; las sesiones abiertas terminan en su siguiente orden. */
    void stop() throws IOException {
        this.running = false;
        this.serverSocket.close();
    }

    boolean isRunning() {
        return this.running;
    }

    /**
     * Abre la sesión de una conexión, con el límite de conexiones del usuario (MAXCONN); pasarlo
     * no cuenta como fallo de la máquina, que sólo lo es un acceso denegado (onFailure). DBA no
     * tiene límite, y un usuario sin contraseña no llega a entrar.
     */
    DbSession createSession(String database, String user, AccessGate gate, AbortCheck stopCheck,
            String host, Runnable onFailure) throws IOException {
        DbSession session = LDriver.openSession(database, user, gate, stopCheck, host, onFailure);
        UserManager users = session.getTracker();
        if (!"DBA".equals(user) && users.getPassword(user) != null) {
            try {
                users.checkConnectionLimit(user, null);
            } catch (RuntimeException ex) {
                session.close();
                throw ex;
            }
        }
        return session;
    }

    void releaseSession(DbSession session) throws IOException {
        session.close();
    }

    void adjustActive(int delta) {
        try (Guard guard = this.stateLock.acquire()) {
            this.activeServices += delta;
            updateStatus();
        }
    }

    /** Avisa al monitor del cambio de sesiones de una clave (mensaje 20). Bajo stateLock. */
    void sendSessionUpdate(int delta, String key) {
        if (this.monitorChannel != null) {
            try {
                this.monitorChannel.writeByte(20);
                this.monitorChannel.writeInt(delta);
                this.monitorChannel.writeString(key);
            } catch (IOException ex) {
                dropMonitor(ex);
            }
        }
    }

    /** Rehace la línea de estado y la manda al monitor. Bajo stateLock. */
    void updateStatus() {
        this.status = "Sesiones: " + this.activeSessions + "  Servicios: " + this.activeServices
                + "  Memoria: " + this.freeMemoryMb + "/" + this.totalMemoryMb + " MB (máx. "
                + this.peakMemoryMb + " MB)";
        if (this.monitorChannel != null) {
            try {
                writeStatus(this.monitorChannel);
            } catch (IOException ex) {
                dropMonitor(ex);
            }
        }
    }

    /** Bajo stateLock: va a System.err, pues System.out (LogPrintStream) también toma stateLock. */
    private void dropMonitor(IOException ex) {
        System.err.println("Monitor desconectado: " + ex);
        this.monitorChannel = null;
    }

    /** Mensaje 22: la línea de estado y las sesiones abiertas por clave. */
    private void writeStatus(Channel channel) throws IOException {
        channel.writeByte(22);
        channel.writeString(this.status);
        channel.writeInt(this.sessionCounts.size());
        for (Iterator entries = this.sessionCounts.entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry)entries.next();
            channel.writeString((String)entry.getKey());
            channel.writeInt((Integer)entry.getValue());
        }
        channel.flush();
    }

    /**
     * Conexión de estado (código 22): recibe el estado y se cierra. Sin canal (orden 22 del
     * monitor) el estado va al monitor.
     */
    void processStatusRequest(Socket socket, Channel channel) throws IOException {
        try (Guard guard = this.stateLock.acquire()) {
            if (channel != null) {
                writeStatus(channel);
            } else {
                updateStatus();
            }
        }
    }

    /** Manda al monitor el estado actual (orden 18 y copias programadas). */
    void refresh() {
        try (Guard guard = this.stateLock.acquire()) {
            updateStatus();
        }
    }

    /** Vuelve a leer la configuración de la copia y del correo (backup.txt). */
    void reload() {
        BackupJob.reconfigure(this.backupSource, this.backupTarget);
    }

    /**
     * Conexión de administración (código 11), desde cualquier máquina: usuario DBA y su
     * contraseña, y luego órdenes de un byte: 22 estado, 18 recargar la configuración, 24 parar
     * la copia programada, 25 reprogramarla, 26 liberar memoria, 16 parar el servidor. Cada
     * orden se contesta con su código.
     */
    void handleAdminConnection(Socket socket, DataInput2 input, Channel channel) throws IOException {
        String user = input.readString();
        String password = input.readString();
        InetAddress address = socket.getInetAddress();
        this.hostGuard.verify(address, user, password);
        if (AccessManager.isKeyMismatch(user, password)) {
            if (this.hostGuard.recordFailure(address.getHostAddress())) {
                Thread.currentThread().interrupt();
            }
            throw new AccessDeniedException();
        }
        channel.writeByte(11);
        channel.flush();
        socket.setSoTimeout(0);
        while (true) {
            int code = input.readByte();
            switch (code) {
                case 22:
                    processStatusRequest(socket, channel);
                    continue;
                case 18:
                    reload();
                    break;
                case 24:
                    BackupJob.stop();
                    break;
                case 25:
                    BackupJob.stop();
                    BackupJob.reconfigure(this.backupSource, this.backupTarget);
                    break;
                case 26:
                    System.gc();
                    break;
                case 16:
                    stop();
                    break;
                default:
                    throw new IOException("Error en protocolo: " + code);
            }
            channel.writeByte(code);
            channel.flush();
            if (code == 16) {
                return;
            }
        }
    }
}
