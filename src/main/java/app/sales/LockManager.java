package app.sales;

import java.util.ArrayList;
import java.util.List;

/**
 * Cerrojos de una tabla: de la tabla entera o de la clave de una fila, de lectura o de escritura.
 * Dos cerrojos chocan si son de dueños distintos, alcanzan a las mismas filas y alguno es de
 * escritura. Quien espera lo hace sobre el {@link LockListener} de la base, que despierta a todos
 * en cada liberación, y se cancela si su comprobación de cancelación lo pide.
 */
public final class LockManager {
  private final LockListener listener;
  private final List<DbHandle> held = new ArrayList<>();

  public LockManager(LockListener listener) {
    this.listener = listener;
  }

  /** Cerrojo sobre la tabla entera. */
  public DbHandle lock(boolean write, AbortCheck owner) throws InterruptedException {
    return lock(write, null, owner);
  }

  /** Cerrojo sobre la fila de esa clave ({@link Table#ANY_KEY}: todas). */
  public DbHandle lock(boolean write, IndexRow key, AbortCheck owner) throws InterruptedException {
    DbHandle handle = new DbHandle(this, key, write, owner);
    synchronized (listener) {
      while (conflicts(handle)) {
        if (owner != null && owner.run()) {
          throw new TransactionCancelledException();
        }
        listener.wait(100);
      }
      held.add(handle);
      handle.grant();
    }
    return handle;
  }

  private boolean conflicts(DbHandle handle) {
    for (DbHandle other : held) {
      if (other.owner != handle.owner && (other.write || handle.write)
          && other.overlaps(handle)) {
        return true;
      }
    }
    return false;
  }

  void release(DbHandle handle) {
    synchronized (listener) {
      held.remove(handle);
      listener.notifyAll();
    }
  }
}
