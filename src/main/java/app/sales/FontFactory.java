package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Stroke;

/** Medidas, colores y trazos por defecto de los informes (en puntos). */
public final class FontFactory
{
  private FontFactory() {}

  /** Tamaño de la página por defecto: A4 vertical. Cada llamada devuelve un objeto nuevo, que el
   * llamador puede modificar. */
  public static Dimension getPageSize()
  {
    return new Dimension(595, 842);
  }

  /** Márgenes por defecto (1 cm). */
  public static Insets getMargins()
  {
    return new Insets(28, 28, 28, 28);
  }

  /** Convierte milímetros (las medidas de los formatos guardados en la base de datos) a puntos. */
  public static int toPoints(Number millimetres)
  {
    return millimetres == null ? 0 : (int) Math.round(millimetres.doubleValue() * 72 / 25.4);
  }

  /** Trazo del relleno de los rectángulos (sin borde). */
  public static Stroke getFillStyle()
  {
    return null;
  }

  /** Color del texto. */
  public static Color getTextStyle()
  {
    return Color.black;
  }

  /** Color de fondo de las celdas destacadas. */
  public static Color fillColor()
  {
    return new Color(230, 230, 230);
  }

  public static Color highlightColor()
  {
    return new Color(255, 255, 200);
  }

  /** Trazo de los bordes de las cajas. */
  public static Stroke borderStyle()
  {
    return new BasicStroke(0.5f);
  }

  public static Stroke boxStyle()
  {
    return new BasicStroke(1f);
  }

  public static Stroke defaultBorder()
  {
    return borderStyle();
  }
}
