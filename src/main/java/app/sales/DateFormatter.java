package app.sales;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formato de fechas: dd/MM/yyyy, dd/MM/yy (corto) o un patrón y un idioma dados por el formato
 * de impresión. */
public class DateFormatter extends ColumnFormat
{
  private final SimpleDateFormat dateFormat;

  public DateFormatter()
  {
    this(false);
  }

  /** @param shortYear Si es true, el año se escribe con dos cifras. */
  public DateFormatter(boolean shortYear)
  {
    this(shortYear ? "dd/MM/yy" : "dd/MM/yyyy", null);
  }

  public DateFormatter(String pattern, String language)
  {
    super(0);
    String p= (pattern == null || pattern.trim().isEmpty()) ? "dd/MM/yyyy" : pattern.trim();
    dateFormat= language == null || language.trim().isEmpty()
      ? new SimpleDateFormat(p, new Locale("es", "ES")) : new SimpleDateFormat(p, new Locale(language.trim().toLowerCase()));
  }

  @Override
  public String format(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof Date)
      return dateFormat.format((Date) value);
    return value.toString();
  }

  @Override
  public String getSample()
  {
    return dateFormat.format(new Date(1234567890000L)).replaceAll("[0-9]", "0");
  }

  @Override
  public Alignment getAlignment()
  {
    return Alignment.CENTER;
  }
}
