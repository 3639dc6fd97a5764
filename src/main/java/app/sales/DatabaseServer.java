package app.sales;

import java.io.File;
import java.io.IOException;

/**
 * Arranque del servidor BD4: abre la carpeta de datos (-Dsecurity.data, o la que dice AppPaths),
 * registra los procedimientos y escucha en el puerto (-Dsecurity.port, 4000 por omisión).
 */
public final class DatabaseServer {
    private DatabaseServer() {
    }

    public static void main(String[] args) throws IOException {
        new File(AppPaths.dataDir()).mkdirs();
        if (!ProcessLock.tryAcquire()) {
            System.out.println("Ya hay un servidor BD4 en " + AppPaths.dataDir());
            System.exit(1);
        }
        registerProcedures();
        MonitorServer server = MonitorServer.start(Integer.getInteger("security.port", MonitorServer.DEFAULT_PORT));
        System.out.println("Servidor BD4 en el puerto " + server.getPort() + ", datos en " + AppPaths.dataDir());
        // Desde aquí la salida del servidor va al monitor (mensaje 21), cuando hay uno conectado.
        System.setOut(new LogPrintStream(server));
        server.acceptConnections();
    }

    /** Registra los procedimientos del programa (ProcedureRegistry, ProcedureRegistry2, WebTableRegistry). */
    public static void registerProcedures() {
        ProcedureRegistry.registerAll();
        ProcedureRegistry2.registerProcedures();
        WebTableRegistry.registerWebTables();
    }
}
