package app.sales;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.Future;
import lib.util.Errors;

/**
 * Servicio para sincronizar el contenido del búfer de canal con el archivo.
 */
public final class ChannelForcer {
  private static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();


  /**
   * Fuerza a los cambios a aplicarse en archivo.
   *
   * @param channel Búfer que se sincronizará.
   */
  public static void force(final FileChannel channel)
      throws IOException {
    // Sincronizar en un hilo aparte y esperar el resultado.
    final Future<Object> future = executor.submit(() -> {
      // Forces data and metadata. The single thread serializes every force.
      channel.force(true);
      return null;
    });
    try {
      // Running on another thread means interrupting the caller cannot close the channel, as it
      // would if that thread were blocked in FileChannel I/O. The caller still waits, and failures
      // are propagated.
      future.get();
    } catch (final Throwable cause) {
      throw Errors.propagate(cause);
    }
  }
}
