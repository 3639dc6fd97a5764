package app.sales;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lib.util.Guard;
import lib.util.GuardFactory;

/**
 * Cliente de la réplica de las bases en otro servidor, el destino que da el ajuste security.sync
 * ("máquina:puerto"). Cada base que pasa a modo compartido se copia entera al destino (código 30,
 * su nombre y FileSync); después, PageWriter (código 32 y el id de la sesión) le manda los
 * registros del WAL de las bases copiadas. Sin destino no manda nada. También lleva lo que el
 * motor anota: bases registradas, archivos de la copia, bases cambiadas y su último punto de
 * control. Database needs one to keep a WAL: without it every database opens read-only.
 */
public final class SyncSession {
  private final Set<String> databases = new HashSet<>();
  private final Set<File> files = new HashSet<>();
  private final Set<String> dirty = new HashSet<>();
  private final Map<String, String> checkpoints = new LinkedHashMap<>();
  /** Bases copiadas en el destino, cuyos registros del WAL se le mandan. */
  private final Set<String> streamed = new HashSet<>();
  /** Lo que PageWriter no llega a mandar a tiempo espera en este fichero, en la carpeta de datos de cuando arranca. */
  static File tempFile;
  /** Destino ("máquina:puerto"), espera de conexión en ms e identificador con que PageWriter se presenta (código 32). */
  String target;
  final int options = 5000;
  final int id = (int) ProcessHandle.current().pid();
  /** Guarda queue, los bloques (byte[]) pendientes de mandar. */
  final GuardFactory lock = new GuardFactory();
  final ArrayDeque queue = new ArrayDeque();
  /** Lo que se hace al terminar PageWriter, antes de finished(). */
  Runnable onFinish = () -> { };
  private PageWriter writer;
  private long retryAt;
  private DataChannel upload;
  private DataInput2 answers;

  public boolean isEnabled() {
    return System.getProperty("security.sync") != null;
  }

  /** Conecta PageWriter con el destino si no lo está; tras un fallo no lo intenta antes de un minuto. */
  public synchronized boolean isOnline() {
    if (writer == null && isEnabled() && System.currentTimeMillis() >= retryAt) {
      target = System.getProperty("security.sync");
      tempFile = new File(AppPaths.dataDir(), "SYNC.tmp");
      try {
        writer = new PageWriter(this);
        Thread thread = new Thread(writer, "PageWriter");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException ex) {
        retryAt = System.currentTimeMillis() + 60000L;
        handleError(ex);
      }
    }
    return writer != null;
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

  /** Bytes del WAL de una base para el destino: PageWriter los manda en unos segundos. */
  public void append(String store, byte[] data, int count) {
    send(store, 1, data, count);
  }

  /** Lo pendiente de la base sale ya. */
  public void flush(String store) {
    send(store, 2, null, 0);
  }

  /** Tras un rato sin cambios, un aviso mantiene viva la conexión (o descubre que se ha cortado). */
  public void keepAlive(String store) {
    send(store, 3, null, 0);
  }

  /** Encola un bloque: tipo (1 registros, 2 volcado, 3 aviso), la base y los bytes con su número. */
  private void send(String store, int type, byte[] data, int count) {
    synchronized (this) {
      if (!streamed.contains(store)) {
        return;
      }
    }
    ByteBuf block = new ByteBuf();
    try {
      block.writeByte(type);
      block.writeString(store);
      block.writeInt(count);
      if (data != null) {
        block.write(data, 0, count);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    try (Guard guard = lock.acquire()) {
      queue.add(block.toByteArray());
      if (type != 1) {
        guard.signal();
      }
    }
  }

  /**
   * Copia inicial de la base de la sesión en el destino, por otra conexión: código 30 y el nombre
   * de la base; cuando el destino responde 30, los registros de la base ya le llegan y FileSync le
   * manda los archivos de la copia que le faltan o han cambiado.
   */
  public void upload(DbSession session) throws IOException {
    String name = session.getCatalogName();
    upload = DataChannel.open(target, options);
    try {
      // The copy starts from PAGES.dat as the checkpoint leaves it; the records after it come by PageWriter.
      if (!session.checkpoint()) {
        throw new IOException("No se ha podido hacer checkpoint antes de la copia de " + name);
      }
      Channel output = upload.output();
      InputStream input = new BufferedInputStream(upload.input());
      answers = new DataInput2() {
        @Override
        public int read() throws IOException {
          return input.read();
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
          return input.read(data, offset, length);
        }

        @Override
        public void signal(int code) throws IOException {
          output.writeByte(code);
          output.flush();
        }
      };
      output.beginMessage(30);
      output.writeString(name);
      output.flush();
      if (answers.readByte() != 30) {
        throw new IOException("El destino no admite la copia de " + name);
      }
      synchronized (this) {
        streamed.add(name);
      }
      Set<String> names = new HashSet<>();
      synchronized (this) {
        for (File file : files) {
          names.add(file.getName());
        }
      }
      new FileSync(answers, output, new File(AppPaths.directoryFor(name)), names).sync();
    } catch (IOException | RuntimeException ex) {
      synchronized (this) {
        streamed.remove(name);
        databases.remove(name);
      }
      upload.close();
      upload = null;
      throw ex;
    }
  }

  /** Fin de la copia inicial: el destino responde 1 cuando la tiene entera. */
  public void finish() throws IOException {
    try (DataChannel channel = upload) {
      if (answers.readByte() != 1) {
        throw new IOException("El destino no ha completado la copia.");
      }
    } finally {
      upload = null;
    }
  }

  /** PageWriter ha terminado: lo pendiente se descarta y cada base se volverá a copiar entera. */
  void finished() {
    try (Guard guard = lock.acquire()) {
      queue.clear();
    }
    synchronized (this) {
      writer = null;
      streamed.clear();
      databases.clear();
    }
  }

  void handleError(Throwable error) {
    System.out.println("Error en la sincronización: " + error);
  }

  void close() {
    tempFile.delete();
  }
}
