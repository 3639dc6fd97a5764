package app.sales;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import lib.io.FileUtils;
import lib.util.Guard;

/**
 * Diario de una base en disco: el archivo activo (WAL.dat en la carpeta de la base) y la carpeta
 * de archivados (wal/). Un diario cerrado tras un punto de control se archiva comprimido como
 * wal/WAL_sufijo.gz si la carpeta existe; si no, se borra. Los sufijos ordenan por nombre en el
 * orden en que se archivaron.
 */
public abstract class BaseStore {
  /** Archivo activo. */
  protected final File storeFile;
  /** Carpeta de archivados. */
  protected final File storeDir;

  private String lastSuffix = "";

  protected BaseStore(String directory) {
    this.storeFile = new File(directory, "WAL.dat");
    this.storeDir = new File(directory, "wal");
  }

  /** Indica si la carpeta tiene un diario activo. */
  public static boolean exists(String directory) {
    return new File(directory, "WAL.dat").exists();
  }

  /**
   * Cierra el diario activo y lo archiva con el sufijo dado o lo borra.
   *
   * @return el sufijo con que quedó archivado
   */
  public abstract String prepare(String suffix) throws IOException;

  /** Indica si el diario tiene cambios registrados o rehechos. */
  public abstract boolean hasPendingChanges();

  protected abstract void flush() throws IOException;

  /** Indica si toca volcar por inactividad. */
  protected abstract boolean shouldSync();

  protected abstract Guard acquireLock();

  /**
   * Cierra y archiva el diario activo para el punto de control que empieza.
   *
   * @return el sufijo del archivado
   */
  public String nextSuffix() throws IOException {
    String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
    synchronized (this) {
      // Two checkpoints in the same millisecond still get names in order.
      if (suffix.compareTo(lastSuffix) <= 0) {
        suffix = lastSuffix + "_1";
      }
      lastSuffix = suffix;
    }
    return prepare(suffix);
  }

  /**
   * Al terminar la última transacción, un diario sin cambios se cierra y se borra. Uno con cambios
   * se deja para rehacerlo al abrir la base si no llegó a haber punto de control.
   */
  protected void checkpoint() throws IOException {
    if (!hasPendingChanges()) {
      prepare(null);
    }
  }

  /** Fuerza al disco el diario ya cerrado. */
  protected void saveFiles() throws IOException {
    if (storeFile.exists()) {
      try (RandomAccessFile file = new RandomAccessFile(storeFile, "rw")) {
        file.getFD().sync();
      }
    }
  }

  /**
   * Pasa el diario activo a la carpeta de archivados, comprimido.
   *
   * @return el sufijo con que quedó
   */
  protected String archive(String suffix) throws IOException {
    File target = new File(storeDir, "WAL_" + suffix + ".gz");
    try (InputStream in = Files.newInputStream(storeFile.toPath());
        OutputStream out = new GZIPOutputStream(Files.newOutputStream(target.toPath()))) {
      in.transferTo(out);
    }
    if (!FileUtils.deleteRecursively(storeFile)) {
      throw new IOException("No se ha podido borrar el WAL.");
    }
    return suffix;
  }
}
