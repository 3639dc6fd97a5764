package app.sales;

/** Formato de una columna de números enteros (códigos) de un número de cifras dado. */
public class IntColumnFormat extends ColumnFormat
{
  public IntColumnFormat(int digits)
  {
    super(digits);
  }

  @Override
  public String format(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof Number)
      return String.valueOf(((Number) value).longValue());
    return value.toString();
  }
}
