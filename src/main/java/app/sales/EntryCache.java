package app.sales;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Caché de páginas de un árbol con seguimiento de las páginas sucias. Las entradas de más se
 * descartan al terminar cada operación ({@link #releaseRead()}, {@link #releaseWrite()}), fuera
 * de los cerrojos del árbol: una página sucia se entrega antes al manejador de escritura, que la
 * guarda si {@link #shouldWrite} lo confirma.
 */
public final class EntryCache {

  /** Guarda en el archivo una página que sale de la caché. */
  public interface WriteHandler {
    void write(CachedPage entry) throws IOException;
  }

  private final CacheFactory factory;
  private final int capacity;
  /** Orden de uso: la primera es la menos reciente. */
  private final LinkedHashMap<Integer, CachedPage> entries = new LinkedHashMap<>();
  private WriteHandler writeHandler;

  EntryCache(CacheFactory factory, int capacity) {
    this.factory = factory;
    this.capacity = Math.max(capacity, 4);
  }

  public void setWriteHandler(WriteHandler handler) {
    this.writeHandler = handler;
  }

  /** Obtiene una página y la marca como la más reciente. */
  public synchronized Object get(int key) {
    CachedPage entry = entries.remove(key);
    if (entry == null) {
      return null;
    }
    entries.put(key, entry);
    return entry.value;
  }

  /** Obtiene una página sin cambiar su antigüedad. */
  public synchronized Object peek(int key) {
    CachedPage entry = entries.get(key);
    return entry == null ? null : entry.value;
  }

  /** Guarda una página leída del archivo. */
  public synchronized void put(int key, Object value) {
    CachedPage old = entries.remove(key);
    entries.put(key, new CachedPage(key, value, old != null && old.dirty));
  }

  /** Guarda una página cambiada que falta escribir. */
  public synchronized void putDirty(int key, Object value) {
    CachedPage old = entries.remove(key);
    if (old != null && old.value == value) {
      old.dirty = true;
      entries.put(key, old);
    } else {
      entries.put(key, new CachedPage(key, value, true));
    }
  }

  public synchronized void remove(int key) {
    CachedPage entry = entries.remove(key);
    if (entry != null) {
      entry.dirty = false;
    }
  }

  /** Descarta todas las páginas sin escribirlas. */
  public synchronized void clear() {
    for (CachedPage entry : entries.values()) {
      entry.dirty = false;
    }
    entries.clear();
  }

  /** Indica si queda alguna página sucia. */
  public synchronized boolean isDirty() {
    for (CachedPage entry : entries.values()) {
      if (entry.dirty) {
        return true;
      }
    }
    return false;
  }

  /**
   * Toma una página sucia para escribirla; queda limpia en la caché.
   *
   * @return la página o null si no queda ninguna sucia
   */
  public synchronized CachedPage nextDirty() {
    for (CachedPage entry : entries.values()) {
      if (entry.dirty) {
        entry.dirty = false;
        return entry;
      }
    }
    return null;
  }

  /**
   * Confirma que una página entregada al manejador sigue sucia y la marca limpia, para que la
   * escriba quien pregunta.
   */
  public synchronized boolean shouldWrite(CachedPage entry) {
    boolean dirty = entry.dirty && entries.get(entry.getKey()) == entry;
    entry.dirty = false;
    return dirty;
  }

  public void releaseRead() {
    evict();
  }

  public void releaseWrite() {
    evict();
  }

  /**
   * Quita las páginas menos recientes que sobran. Las sucias pasan antes por el manejador, sin
   * tener el cerrojo de la caché, y solo salen si siguen limpias después.
   */
  private void evict() {
    while (true) {
      CachedPage dirty = null;
      synchronized (this) {
        Iterator<CachedPage> it = entries.values().iterator();
        while (entries.size() > capacity && it.hasNext()) {
          CachedPage entry = it.next();
          if (!entry.dirty) {
            it.remove();
          } else if (dirty == null) {
            dirty = entry;
          }
        }
        if (entries.size() <= capacity || dirty == null) {
          return;
        }
      }
      try {
        writeHandler.write(dirty);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      synchronized (this) {
        if (!dirty.dirty && entries.get(dirty.getKey()) == dirty) {
          entries.remove(dirty.getKey());
        }
      }
    }
  }

  /** Escribe todas las páginas sucias por el manejador. */
  void flush() throws IOException {
    List<CachedPage> dirty = new ArrayList<>();
    synchronized (this) {
      for (CachedPage entry : entries.values()) {
        if (entry.dirty) {
          dirty.add(entry);
        }
      }
    }
    for (CachedPage entry : dirty) {
      writeHandler.write(entry);
    }
  }

  CacheFactory getFactory() {
    return factory;
  }
}
