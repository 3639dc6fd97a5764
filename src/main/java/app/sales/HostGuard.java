package app.sales;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import lib.util.Guard;
import lib.util.GuardFactory;

/**
 * Bloqueo de máquinas tras intentos fallidos de conexión al servidor: cada fallo (cabecera
 * errónea, acceso denegado) cuenta para la máquina, y tras MAX_FAILURES fallos, cada uno a menos
 * de BLOCK_MILLIS del anterior, sus conexiones se rechazan durante BLOCK_MILLIS.
 */
final class HostGuard {
    static final int MAX_FAILURES = 10;
    static final long BLOCK_MILLIS = 15 * 60 * 1000L;

    private final GuardFactory lock = new GuardFactory();
    /** Máquina -> {fallos, momento del último fallo}. */
    private final Map<String, long[]> failures = new HashMap<>();

    /**
     * Anota un fallo de la máquina.
     * @return si la máquina queda bloqueada.
     */
    boolean recordFailure(String host) {
        try (Guard guard = lock.acquire()) {
            long[] entry = failures.computeIfAbsent(host, h -> new long[2]);
            long now = System.currentTimeMillis();
            // Failures further apart than a block start the count again.
            if (now - entry[1] >= BLOCK_MILLIS) {
                entry[0] = 0;
            }
            entry[0]++;
            entry[1] = now;
            return entry[0] >= MAX_FAILURES;
        }
    }

    /**
     * Rechaza el acceso de una máquina bloqueada; el bloqueo acaba BLOCK_MILLIS después del
     * último fallo.
     */
    void verify(InetAddress address, String user, String password) {
        String host = address.getHostAddress();
        try (Guard guard = lock.acquire()) {
            long[] entry = failures.get(host);
            if (entry == null || entry[0] < MAX_FAILURES) {
                return;
            }
            if (System.currentTimeMillis() - entry[1] >= BLOCK_MILLIS) {
                failures.remove(host);
                return;
            }
        }
        throw new DatabaseException("Acceso bloqueado desde " + host + " por intentos fallidos.");
    }
}
