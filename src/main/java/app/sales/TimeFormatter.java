/*
 * Formats a column's times as hours and minutes, centred: a Date through HH:mm, null as empty
 * text, any other value through its toString.
 */
package app.sales;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formato de horas: HH:mm. */
public class TimeFormatter extends ColumnFormat
{
  public TimeFormatter()
  {
    super(5);
  }

  @Override
  public String format(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof Date)
      return new SimpleDateFormat("HH:mm").format((Date) value);
    return value.toString();
  }

  @Override
  public Alignment getAlignment()
  {
    return Alignment.CENTER;
  }
}
