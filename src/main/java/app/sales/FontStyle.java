/*
 * Wraps an AWT font with its ascent and descent, measured once in whole points and rounded up,
 * against one shared render context. Line height, string width and wrapping all use those same
 * measurements, so a layout computed with them matches what is later drawn. The ready-made styles
 * are static instances, and most other constant names are aliases of them. wrap breaks text at
 * spaces and line breaks, and cuts a word that is too wide on its own by characters.
 */
package app.sales;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

/** Estilo de letra de los informes. Las medidas están en puntos (1/72 de pulgada), la unidad de
 * las páginas de los informes. */
public final class FontStyle
{
  /**
   * An identity transform measures in unscaled points, whatever device is used. It is shared by
   * every style, so the same text always gets the same width.
   */
  private static final FontRenderContext CONTEXT= new FontRenderContext(new AffineTransform(), true, true);

  public static final FontStyle NORMAL= new FontStyle(Font.SANS_SERIF, Font.PLAIN, 9);
  public static final FontStyle BOLD= new FontStyle(Font.SANS_SERIF, Font.BOLD, 9);
  public static final FontStyle SMALL= new FontStyle(Font.SANS_SERIF, Font.PLAIN, 7);
  public static final FontStyle SMALLER= new FontStyle(Font.SANS_SERIF, Font.PLAIN, 6);
  public static final FontStyle COMPACT= new FontStyle(Font.SANS_SERIF, Font.PLAIN, 8);
  public static final FontStyle HEADING= new FontStyle(Font.SANS_SERIF, Font.BOLD, 12);
  public static final FontStyle TITLE= new FontStyle(Font.SANS_SERIF, Font.BOLD, 14);
  public static final FontStyle BANNER= new FontStyle(Font.SANS_SERIF, Font.BOLD, 48);
  public static final FontStyle CODE= new FontStyle(Font.MONOSPACED, Font.PLAIN, 9);
  public static final FontStyle CODE_SMALL= new FontStyle(Font.MONOSPACED, Font.PLAIN, 7);
  public static final FontStyle TOTAL= new FontStyle(Font.SANS_SERIF, Font.BOLD, 10);
  public static final FontStyle GRAND_TOTAL= new FontStyle(Font.SANS_SERIF, Font.BOLD, 12);
  public static final FontStyle NOTE= new FontStyle(Font.SANS_SERIF, Font.ITALIC, 8);
  public static final FontStyle FOOTER= new FontStyle(Font.SANS_SERIF, Font.ITALIC, 7);

  /**
   * These names are aliases, not copies: each one holds the very same instance as NORMAL, so ==
   * between any two of them is true. TOTAL_SPLIT, further down, is TOTAL and not BOLD.
   */
  public static final FontStyle DEFAULT= NORMAL, PLAIN= NORMAL, REGULAR= NORMAL, BASE= NORMAL,
    STANDARD= NORMAL, TEXT= NORMAL, BODY= NORMAL, TABLE= NORMAL, LIST= NORMAL, DATA= NORMAL,
    FIELD= NORMAL, ITEM= NORMAL, DETAIL= NORMAL, DETAIL_TEXT= NORMAL, DETAIL_VALUE= NORMAL,
    STANDARD_TEXT= NORMAL, LEFT= NORMAL, NORMAL_RIGHT= NORMAL, ALTERNATE= NORMAL, SECONDARY= NORMAL,
    SALES_TABLE= NORMAL, PURCHASES_TABLE= NORMAL, CURRENCY= NORMAL, PRICE= NORMAL, DUE_DATE= NORMAL,
    TAX_ID= NORMAL, LETTERHEAD= NORMAL, HEADER_TEXT= NORMAL, body= NORMAL,
    WIDE= NORMAL;
  public static final FontStyle EMPHASIS= BOLD, EMPHASIS_RIGHT= BOLD, STRONG= BOLD, STRONG_RIGHT= BOLD,
    BOLD_TEXT= BOLD, LABEL= BOLD, label= BOLD, HEADER= BOLD, GROUP= BOLD, SUBGROUP= BOLD,
    HIGHLIGHT= BOLD, SUBTOTAL= BOLD, SALES_ID= BOLD, PURCHASES_ID= BOLD, HEADING_CODE= BOLD,
    KEY= BOLD, TOTAL_SPLIT= TOTAL;
  public static final FontStyle MONO= CODE, MONOSPACE= CODE, DETAIL_CODE= CODE, MONO_SMALL= CODE_SMALL,
    MONO_COMPACT= CODE_SMALL, MONO_TINY= CODE_SMALL, CODE_COMPACT= CODE_SMALL, CODE_SMALLER= CODE_SMALL;
  public static final FontStyle NARROW= COMPACT, NARROW_DETAIL= COMPACT, NARROW_DETAIL_TEXT= COMPACT,
    COMPACT_TEXT= COMPACT, TEXT_COMPACT= COMPACT, PLAIN_COMPACT= COMPACT, PLAIN_SMALL= SMALL,
    SMALL_NARROW= SMALL, CAPTION= SMALL, PLAIN_TINY= SMALLER;

  private final Font font;
  private final int ascent;
  private final int descent;

  public FontStyle(String family, int style, int size)
  {
    this(new Font(family, style, size));
  }

  public FontStyle(Font font)
  {
    this.font= font;
    // The metrics are taken once per style from a sample string. Rounding up with ceil keeps lines
    // of text from overlapping.
    LineMetrics metrics= font.getLineMetrics("Xg", CONTEXT);
    ascent= (int) Math.ceil(metrics.getAscent());
    descent= (int) Math.ceil(metrics.getDescent());
  }

  public Font getFont()
  {
    return font;
  }

  /** Tamaño de la letra en puntos. */
  public int getSize()
  {
    return font.getSize();
  }

  public int getAscent()
  {
    return ascent;
  }

  public int getDescent()
  {
    return descent;
  }

  /** Alto de una línea de texto con este estilo. */
  public int getHeight()
  {
    // The gap between lines is one fifth of the size, with a minimum of one point. A 9-point style
    // gets 1, a 12-point style 2, and a 48-point style 9.
    return ascent + descent + Math.max(1, font.getSize() / 5);
  }

  /** Ancho del texto con este estilo. */
  public int stringWidth(String text)
  {
    return text == null ? 0 : (int) Math.ceil(font.getStringBounds(text, CONTEXT).getWidth());
  }

  /** Parte el texto en líneas que caben en el ancho indicado, cortando por los espacios (y por los
   * saltos de línea del propio texto). */
  public java.util.LinkedList<String> wrap(int width, String text)
  {
    java.util.LinkedList<String> lines= new java.util.LinkedList<>();
    if (text == null)
      return lines;
    // The limit -1 keeps trailing empty paragraphs. "a\n" gives the lines "a" and "", and an empty
    // paragraph still adds one empty line.
    for (String paragraph : text.split("\r?\n", -1)) {
      StringBuilder line= new StringBuilder();
      for (String word : paragraph.split(" ")) {
        String candidate= line.length() == 0 ? word : line + " " + word;
        // The first word of a line is always placed, even when it is too wide. Any later word that
        // would overflow flushes the line and starts the next one.
        if (line.length() > 0 && stringWidth(candidate) > width) {
          lines.add(line.toString());
          line.setLength(0);
          line.append(word);
        }
        else {
          line.setLength(0);
          line.append(candidate);
        }
        // Una palabra que no cabe sola se corta por caracteres.
        while (line.length() > 1 && stringWidth(line.toString()) > width) {
          // n starts one character short and shrinks until the prefix fits. It never drops below
          // 1, so each pass removes at least one character, even when a single character is wider
          // than width.
          int n= line.length() - 1;
          while (n > 1 && stringWidth(line.substring(0, n)) > width)
            n--;
          lines.add(line.substring(0, n));
          line.delete(0, n);
        }
      }
      // Whatever is left, possibly empty, ends the paragraph as its last line.
      lines.add(line.toString());
    }
    return lines;
  }
}
