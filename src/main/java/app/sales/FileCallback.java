package app.sales;

import java.io.File;
import java.io.IOException;

/**
 * Acción sobre cada archivo en los recorridos de la sincronización de archivos.
 */
public interface FileCallback {
  /**
   * @return si el recorrido termina con este archivo
   */
  boolean run(File file) throws IOException;
}
