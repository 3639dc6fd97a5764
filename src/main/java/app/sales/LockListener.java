package app.sales;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cerrojos de una base: el de la base entera, que toma cada transacción (de lectura) y el punto
 * de control (de escritura, para esperar a que no quede ninguna), y el monitor sobre el que
 * esperan todos los cerrojos de sus tablas. lock/unlock encierran la toma de varios cerrojos
 * seguidos para que nadie se cuele entre ellos.
 */
public final class LockListener {
  private final ReentrantLock sequence = new ReentrantLock();
  private final LockManager database = new LockManager(this);

  public void lock() {
    sequence.lock();
  }

  public void unlock() {
    sequence.unlock();
  }

  /** Cerrojo sobre la base entera. */
  public DbHandle acquire(boolean write, AbortCheck owner) throws InterruptedException {
    return database.lock(write, owner);
  }

  /** Libera una lista de cerrojos; admite null. */
  public static void releaseAll(List handles) {
    if (handles != null) {
      for (Object handle : handles) {
        ((DbHandle) handle).release();
      }
    }
  }
}
