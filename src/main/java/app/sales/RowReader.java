package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import lib.io.OutputChannel;

/** Escritor de las filas de un informe en una salida por filas (Excel o fichero): el constructor
 * de cada subclase escribe la cabecera y cada llamada a nextRow escribe la siguiente fila. */
public abstract class RowReader
{
  private final OutputChannel output;

  protected RowReader(OutputChannel output)
  {
    this.output= output;
  }

  /** Escribe la siguiente fila.
   * @return false cuando no quedan filas. */
  public abstract boolean nextRow() throws IOException, SQLException;

  /** Añade una celda a la fila actual (null = celda vacía). */
  public void addCell(Object value) throws IOException
  {
    output.addCell(value);
  }

  /** Termina la fila actual. */
  public void endRow() throws IOException
  {
    output.endRow();
  }

  public OutputChannel getOutput()
  {
    return output;
  }
}
