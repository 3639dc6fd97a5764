package app.sales;

import java.util.HashSet;
import java.util.Set;

import lib.util.Guard;
import lib.util.GuardFactory;

/**
 * Claves bloqueadas en el servidor: begin espera a que nadie tenga la clave y la toma; end la
 * suelta y despierta a quien espere. Las comparten el servidor (las conexiones, con su
 * {@link NamedLock}) y los procedimientos (Procedure.lock).
 */
public final class KeyLocks {
    public static final KeyLocks SHARED = new KeyLocks();

    private final GuardFactory lock = new GuardFactory();
    private final Set held = new HashSet();

    public void begin(String key) {
        try (Guard guard = this.lock.acquire()) {
            while (this.held.contains(key)) {
                guard.await();
            }
            this.held.add(key);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new DatabaseException(ex);
        }
    }

    public void end(String key) {
        try (Guard guard = this.lock.acquire()) {
            this.held.remove(key);
            guard.signalAll();
        }
    }
}
