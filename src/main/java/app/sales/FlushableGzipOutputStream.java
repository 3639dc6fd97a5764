package app.sales;

import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import lib.io.BufferedOutput;

/**
 * Implementación de la clase GZIPOutputStream con opción para reutilizar la compresión GZIP
 * para un nuevo flujo.
 *
 * Si no se ha escrito nada desde el último volcado, el método flush() reinicia el compresor.
 */
public final class FlushableGzipOutputStream extends GZIPOutputStream {
  private boolean pendingWrite;
  private boolean flushed;


  /**
   * Crea un nuevo flujo de salida sobre el archivo proporcionado.
   *
   * @param file Archivo de salida.
   */
  public FlushableGzipOutputStream(final File file)
      throws IOException {
    // With sync flush enabled, flush makes all data written so far decodable without closing the
    // stream.
    super(new BufferedOutput(file), true);
    // Replaces the stream's deflater with one producing raw deflate, since GZIP writes its own
    // header and trailer.
    def = new CountingDeflater();
  }


  /**
   * Vuelca los datos todavía no terminados con la compresión GZIP.
   */
  @Override
  public void flush()
      throws IOException {
    // The first flush after writes does a sync flush. A second flush with no write in between
    // resets the deflater, so later data is compressed without the earlier dictionary.
    if (this.pendingWrite) {
      super.flush();
      this.pendingWrite = false;
      this.flushed = true;

    } else if (this.flushed) {
      this.def.reset();
      this.flushed = false;
    }
  }


  /**
   * Escribe una serie de bytes en el archivo comprimido.
   */
  @Override
  public void write(final byte[] buffer, final int offset, final int length)
      throws IOException {
    super.write(buffer, offset, length);
    // Marks data pending so the next flush syncs instead of resetting.
    this.pendingWrite = true;
  }

}
