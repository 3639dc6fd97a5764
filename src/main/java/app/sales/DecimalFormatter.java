package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formato de importes y cantidades: un número de decimales fijo (o entre un mínimo y ese número;
 * -1 = los que tenga el valor), separador de miles y coma decimal. */
public class DecimalFormatter extends ColumnFormat
{
  private final int decimals;
  private int minDecimals;
  private boolean grouping= true;
  private boolean padded;

  /** Los decimales que tenga el valor, sin ceros finales. */
  public DecimalFormatter(int width)
  {
    this(width, -1);
  }

  public DecimalFormatter(int width, int decimals)
  {
    super(width);
    this.decimals= decimals;
    this.minDecimals= decimals;
  }

  /** @param trailingDecimals Si es false, se quitan los ceros finales de los decimales. */
  public DecimalFormatter(int width, int decimals, boolean trailingDecimals)
  {
    this(width, decimals);
    if (!trailingDecimals)
      minDecimals= 0;
  }

  public void setMinDecimals(int value)
  {
    minDecimals= value;
  }

  public void setGrouping(boolean value)
  {
    grouping= value;
  }

  /** Rellena con espacios por la izquierda hasta el ancho del formato. */
  public void setPadded(boolean value)
  {
    padded= value;
  }

  @Override
  public String format(Object value)
  {
    if (value == null)
      return "";
    BigDecimal number;
    try {
      number= value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    } catch (NumberFormatException e) {
      // A text that is no number (a column's caption) is printed as it is, as the other formats do.
      return value.toString();
    }
    if (decimals >= 0)
      number= number.setScale(decimals, RoundingMode.HALF_UP);
    // Los ceros finales se quitan hasta dejar minDecimals decimales.
    while (number.scale() > Math.max(minDecimals, 0) && number.unscaledValue().mod(java.math.BigInteger.TEN).signum() == 0)
      number= number.setScale(number.scale() - 1);
    String plain= number.abs().toPlainString();
    int point= plain.indexOf('.');
    String integer= point < 0 ? plain : plain.substring(0, point);
    String fraction= point < 0 ? "" : plain.substring(point + 1);
    StringBuilder text= new StringBuilder();
    char groupSeparator= decimalComma ? '.' : ',';
    for (int i= 0; i < integer.length(); i++) {
      if (grouping && i > 0 && (integer.length() - i) % 3 == 0)
        text.append(groupSeparator);
      text.append(integer.charAt(i));
    }
    if (!fraction.isEmpty())
      text.append(decimalComma ? ',' : '.').append(fraction);
    if (number.signum() < 0)
      text.insert(0, '-');
    while (padded && text.length() < width)
      text.insert(0, ' ');
    return text.toString();
  }

  @Override
  public String getSample()
  {
    // El ancho incluye los decimales; se añade sitio para la coma y los puntos de miles.
    return "0".repeat(Math.max(width, 1) + (decimals != 0 ? 1 : 0) + (grouping ? Math.max(width - decimals - 1, 0) / 3 : 0));
  }
}
