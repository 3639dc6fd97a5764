package app.sales;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Asocia claves con valores.
 *
 * <ul>
 * <li>No admite valores nulos.</li>
 * <li>Los antiguos se <em>desprenden</em>.</li>
 * </ul>
 */
public final class LruCache {

  private final Lock lock = new ReentrantLock();

  /** Máximo de elementos en el caché. */
  private final int capacity;

  /** Facilita el acceso a cualquier <em>elemento</em> de la caché. */
  private final Map map = new HashMap();

  /** Elementos recientes. */
  private CacheEntry head;

  /** Elementos descartables. */
  private CacheEntry tail;

  public LruCache(final int capacity) {
    this.capacity = capacity;
  }

  /**
   * Comprueba si el límite de elementos ha sido alcanzado.
   */
  public boolean isFull() {
    this.lock.lock();
    try {
      return this.map.size() >= this.capacity;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Debe llamarse con el bloqueo adquirido.
   */
  private CacheEntry lookup(final Object key) {
    CacheEntry entry = (CacheEntry) this.map.get(key);

    if (null == entry) {
      return null;
    } else {

      // Mueve al inicio en la lista.

      if (null != entry.previous) {
        entry.previous.next = entry.next;

        if (null == entry.next) {
          this.tail = entry.previous;
        } else {
          entry.next.previous = entry.previous;
        }

        entry.previous = null;
        entry.next = this.head;
        this.head.previous = entry;
        this.head = entry;
      }

      return entry;
    }
  }

  /**
   * Fixes head and tail before relinking the neighbours, and detaches the node. It does not remove
   * the map entry; callers do that.
   */
  private Object unlink(final CacheEntry b) {
    if (this.head == b) {
      this.head = b.next;
    }

    if (this.tail == b) {
      this.tail = b.previous;
    }

    if (null != b.previous) {
      b.previous.next = b.next;
    }

    if (null != b.next) {
      b.next.previous = b.previous;
    }

    b.previous = null;
    b.next = null;

    return b.value;
  }

  /**
   * Must not be called on an empty cache, because tail would be null. The map entry must be the
   * tail node itself.
   */
  public Object evictOldest()  {
    this.lock.lock();
    try {
      if (this.map.remove(this.tail.key) != this.tail) {
        throw new AssertionError();
      } else {
        return unlink(this.tail);
      }
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Elimina todos los elementos.
   */
  public void clear() {
    this.lock.lock();
    try {
      CacheEntry b = this.head;

      while (null != b) {
        CacheEntry n = b.next;

        // Links and references are cleared on every node, so none of them keeps the others
        // reachable.
        b.key = null;
        b.value = null;
        b.next = b.previous = null;
        b = n;
      }

      this.tail = this.head = null;
      this.map.clear();
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Recupera un valor del mapa.
   *
   * @param key clave
   *
   * @return el valor asignado o nulo si no existe
   */
  public Object get(final Object key) {
    this.lock.lock();
    try {
      CacheEntry entry = lookup(key);

      return (null == entry) ? null : entry.value;
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Elimina un valor.
   *
   * @param key clave
   *
   * @return el valor que correspondía a la clave o nulo si no existía
   */
  public Object remove(final Object key) {
    this.lock.lock();
    try {
      CacheEntry entry = (CacheEntry) this.map.remove(key);

      return (null == entry) ? null : unlink(entry);
    } finally {
      this.lock.unlock();
    }
  }

  /**
   * Asigna un valor, descartando otros anteriores si es necesario.
   *
   * @param key identificador
   * @param newValue elemento a asociar, no puede ser nulo
   *
   * @throws IllegalArgumentException si el valor es nulo
   */
  public void put(final Object key, final Object newValue) {
    this.lock.lock();
    try {
      if (null == newValue) {
        throw new IllegalArgumentException();
      } else {
        // Replacing an existing key also moves it to the head. Only a new key can trigger
        // eviction.
        CacheEntry entry = lookup(key);

        if (null != entry) {
          entry.value = newValue;
        } else {
          entry = new CacheEntry();
          entry.key = key;
          entry.value = newValue;
          entry.previous = null;
          entry.next = this.head;

          if (null == this.head) {
            this.head = entry;
            this.tail = entry;
          } else {
            this.head.previous = entry;
            this.head = entry;
          }

          if (null != this.map.put(key, entry)) {
            throw new AssertionError();
          }

          // With capacity 0 the entry just added is evicted at once.
          while (this.map.size() > this.capacity) {
            evictOldest();
          }
        }
      }
    } finally {
      this.lock.unlock();
    }
  }

}
