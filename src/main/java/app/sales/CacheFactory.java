package app.sales;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Crea las cachés de páginas de los árboles de una base y las trata en conjunto: si queda alguna
 * página sucia, volcarlas todas o vaciarlas.
 */
public final class CacheFactory {
  private final int capacity;
  private final Set<EntryCache> caches = Collections.newSetFromMap(new WeakHashMap<>());

  /**
   * @param capacity páginas que guarda cada caché
   */
  public CacheFactory(int capacity) {
    this.capacity = capacity;
  }

  public synchronized EntryCache create() {
    EntryCache cache = new EntryCache(this, capacity);
    caches.add(cache);
    return cache;
  }

  private synchronized EntryCache[] snapshot() {
    return caches.toArray(new EntryCache[0]);
  }

  public boolean isDirty() {
    for (EntryCache cache : snapshot()) {
      if (cache.isDirty()) {
        return true;
      }
    }
    return false;
  }

  /** Escribe las páginas sucias de todas las cachés. */
  public void flush() throws IOException {
    for (EntryCache cache : snapshot()) {
      cache.flush();
    }
  }

  /** Vacía todas las cachés sin escribir. */
  public void clear() {
    for (EntryCache cache : snapshot()) {
      cache.clear();
    }
  }
}
