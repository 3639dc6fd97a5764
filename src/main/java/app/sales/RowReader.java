package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import lib.io.OutputChannel;

/** Escritor de las filas de un informe en una salida por filas (Excel o fichero): el constructor
 * de cada subclase escribe la cabecera y cada llamada a nextRow escribe la siguiente fila. */
public abstract class RowReader
{
  private final OutputChannel output;
  /** Las celdas ya escritas en la fila actual. */
  private int column;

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
    column++;
  }

  /** Añade una celda vacía a la fila actual. */
  public void addEmptyCell() throws IOException
  {
    addCell(null);
  }

  /** La columna de la siguiente celda de la fila actual (0 la primera). */
  public int getColumn()
  {
    return column;
  }

  /** Termina la fila actual. */
  public void endRow() throws IOException
  {
    output.endRow();
    column= 0;
  }

  public OutputChannel getOutput()
  {
    return output;
  }
}
