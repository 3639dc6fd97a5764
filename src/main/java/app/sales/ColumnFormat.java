package app.sales;

/** Formato de los valores de una columna: convierte un valor en texto y da el ancho de la columna
 * como un texto de muestra. */
public abstract class ColumnFormat
{
  protected final int width;
  protected boolean decimalComma= true;

  protected ColumnFormat(int width)
  {
    this.width= width;
  }

  /** Texto del valor; null da "". */
  public abstract String format(Object value);

  /** Texto de muestra con el ancho de la columna. */
  public String getSample()
  {
    return "0".repeat(Math.max(width, 1));
  }

  public Alignment getAlignment()
  {
    return Alignment.RIGHT;
  }

  public void setDecimalComma(boolean value)
  {
    decimalComma= value;
  }
}
