package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the replication client of the databases (the sync target is an outside service
 * that this build does not have). It keeps the local bookkeeping the engine asks for: which
 * databases are registered, which files belong to the synchronised set, which databases changed
 * and their last checkpoint; with no target it is never enabled nor online and sends nothing.
 * Database needs one to keep a WAL: without it every database opens read-only.
 */
public final class SyncSession {
  private final Set<String> databases = new HashSet<>();
  private final Set<File> files = new HashSet<>();
  private final Set<String> dirty = new HashSet<>();
  private final Map<String, String> checkpoints = new LinkedHashMap<>();

  /** Sin destino de sincronización. */
  public boolean isEnabled() {
    return false;
  }

  public boolean isOnline() {
    return false;
  }

  public synchronized boolean contains(String database) {
    return databases.contains(database);
  }

  public synchronized void register(String database) {
    databases.add(database);
  }

  public synchronized void addFile(File file) {
    files.add(file);
  }

  public synchronized void removeFile(File file) {
    files.remove(file);
  }

  public synchronized void markDirty(String name) {
    dirty.add(name);
  }

  /** Anota el punto de control de una base: su marca de tiempo y el WAL archivado. */
  public synchronized void recordCheckpoint(String database, long timestamp, String suffix) throws IOException {
    checkpoints.put(database, timestamp + " " + suffix);
    dirty.remove(database);
    // La carpeta de la base guarda su último punto de control: la copia programada (BackupJob)
    // copia las bases que lo tienen y cambiaron después.
    Files.writeString(new File(AppPaths.directoryFor(database), "BD4.version").toPath(), timestamp + " " + suffix);
  }

  /** La base se ha cerrado: lo que quedaba pendiente de ella ya está en sus archivos. */
  public synchronized void closeDatabase(String database) {
    dirty.remove(database);
  }

  /** Bytes del WAL de una base para el destino; sin destino no hay a quién mandarlos. */
  public void append(String store, byte[] data, int count) {
  }

  public void flush(String store) {
  }

  public void keepAlive(String store) {
  }

  /** Subida inicial de una base al destino; sin destino no hay nada que subir. */
  public void upload(DbSession session) {
  }

  public void finish() {
  }
}
