package lib.io;

import java.io.Closeable;
import java.io.IOException;

/** Salida por filas de un informe (hoja de cálculo o fichero de texto): los valores de una fila se
 * escriben uno a uno y endRow cierra la fila. */
public interface OutputChannel extends Closeable
{
  /** Escribe el valor de la siguiente celda de la fila actual (null = celda vacía). */
  void addCell(Object value) throws IOException;

  /** Termina la fila actual. */
  void endRow() throws IOException;
}
