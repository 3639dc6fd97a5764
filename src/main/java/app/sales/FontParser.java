package app.sales;

import java.awt.Font;

/** Lee el estilo de letra guardado en un formato de impresión ("Nombre-ESTILO-tamaño", como
 * Font.decode; p.ej. "SansSerif-BOLD-9"). */
public final class FontParser
{
  private FontParser() {}

  /** El estilo descrito, o FontStyle.NORMAL si no hay descripción. */
  public static FontStyle parse(String spec)
  {
    if (spec == null || spec.trim().isEmpty())
      return FontStyle.NORMAL;
    return new FontStyle(Font.decode(spec.trim()));
  }
}
