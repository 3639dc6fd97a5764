package app.sales;

/**
 * Cerrojo concedido por un {@link LockManager}: sobre una tabla entera (sin clave) o sobre la
 * clave de una fila, de lectura o de escritura, a nombre de un dueño (la comprobación de
 * cancelación de la sesión). {@link #NONE} es el cerrojo que no hizo falta tomar.
 */
public class DbHandle {
  /** Cerrojo no tomado: no está retenido y liberarlo no hace nada. */
  public static final DbHandle NONE = new DbHandle(null, null, false, null);

  private final LockManager manager;
  final IndexRow key;
  final boolean write;
  final AbortCheck owner;
  private boolean held;

  DbHandle(LockManager manager, IndexRow key, boolean write, AbortCheck owner) {
    this.manager = manager;
    this.key = key;
    this.write = write;
    this.owner = owner;
  }

  void grant() {
    held = true;
  }

  public boolean isHeld() {
    return held;
  }

  /** Libera el cerrojo; una segunda vez no hace nada. */
  public void release() {
    if (held) {
      held = false;
      manager.release(this);
    }
  }

  /** Indica si los dos cerrojos alcanzan a las mismas filas. */
  boolean overlaps(DbHandle other) {
    if (key == null || other.key == null || key == Table.ANY_KEY || other.key == Table.ANY_KEY) {
      return true;
    }
    return key.equals(other.key);
  }
}
