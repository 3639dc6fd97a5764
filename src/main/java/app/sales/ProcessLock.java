package app.sales;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import lib.io.FileUtils;

/**
 * Asegura que solo una instancia del sistema pueda adquirir los recursos del almacén de datos.
 */
@SuppressWarnings("StaticVariableMayNotBeInitialized")
public final class ProcessLock {
  private static final File lockFile = new File(AppPaths.dataDir() + "BD4.lock");
  private static final Lock mutex = new ReentrantLock();
  private static FileChannel channel;
  private static FileLock fileLock;
  private static Boolean acquired;


  /**
   * Trata de obtener el cerrojo exclusivo al directorio de datos.
   */
  public static boolean tryAcquire() {
    mutex.lock();
    try {
      assert ProcessLock.acquired == null;

      try {
        if (channel == null) {
          channel = FileChannel.open(lockFile.toPath(),
              StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        }
        if (fileLock == null) {
          // tryLock returns null when another process holds the lock. Failures to open or lock are
          // swallowed and show up as no lock.
          fileLock = channel.tryLock();
        }
      } catch (final Exception ex) {
        // No puede adquirir el archivo.
      }
      // Counts as acquired when the lock was obtained, or when the lock file does not exist.
      acquired = !lockFile.exists() || fileLock != null;

      // Closing the channel releases the lock. The file is deleted only if this instance acquired
      // it, so another instance's lock file is left alone.
      ShutdownHooks.add(() -> {
        try {
          if (channel != null) {
            channel.close();
          }
        } catch (final IOException ex) {
          // Se ignora al cerrar.
        }
        if (acquired) {
          FileUtils.deleteRecursively(lockFile);
        }
      });
      return acquired;

    } finally {
      mutex.unlock();
    }
  }
}
