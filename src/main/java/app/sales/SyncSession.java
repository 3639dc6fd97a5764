package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lib.util.GuardFactory;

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
  /** Lo que PageWriter no llega a mandar a tiempo espera en este fichero. */
  static final File tempFile = new File(AppPaths.dataDir(), "SYNC.tmp");
  /**
   * Destino ("máquina:puerto"), espera de conexión en ms e identificador con que PageWriter se
   * presenta (código 32). Nada del programa da un destino, así que no se crea ningún PageWriter.
   */
  final String target = null;
  final int options = 5000;
  final int id = 0;
  /** Guarda queue, los bloques (byte[]) pendientes de mandar. */
  final GuardFactory lock = new GuardFactory();
  final ArrayDeque queue = new ArrayDeque();
  /** Lo que se hace al terminar PageWriter, antes de finished(). */
  Runnable onFinish = () -> { };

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

  /** PageWriter ha terminado: lo pendiente se descarta. */
  void finished() {
    try (lib.util.Guard guard = lock.acquire()) {
      queue.clear();
    }
  }

  void handleError(Throwable error) {
    System.out.println("Error en la sincronización: " + error);
  }

  void close() {
    tempFile.delete();
  }
}
