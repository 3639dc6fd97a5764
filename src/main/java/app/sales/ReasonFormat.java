package app.sales;

/** Formato de la marca de repaso (REPASO) de un apunte: una X si está repasado, nada si no. */
public class ReasonFormat extends ColumnFormat
{
  public ReasonFormat()
  {
    super(1);
  }

  @Override
  public String format(Object value)
  {
    if (value instanceof Boolean)
      return ((Boolean) value) ? "X" : "";
    return value == null ? "" : value.toString();
  }

  @Override
  public String getSample()
  {
    return "X";
  }

  @Override
  public Alignment getAlignment()
  {
    return Alignment.CENTER;
  }
}
