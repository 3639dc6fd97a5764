package app.sales;

/** Formato de una columna de texto, de un ancho dado en caracteres o por un texto de muestra. */
public class TextFormat extends ColumnFormat
{
  private final String sample;

  public TextFormat(int width)
  {
    super(width);
    sample= null;
  }

  public TextFormat(String sample)
  {
    super(sample.length());
    this.sample= sample;
  }

  @Override
  public String format(Object value)
  {
    return value == null ? "" : value.toString();
  }

  @Override
  public String getSample()
  {
    return sample != null ? sample : super.getSample();
  }

  @Override
  public Alignment getAlignment()
  {
    return Alignment.LEFT;
  }
}
