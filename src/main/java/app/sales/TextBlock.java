/*
 * Paints a text inside a fixed rectangle on a page: first an optional filled background, then an
 * optional border drawn in the text colour, then the lines. lines() splits the text at its line
 * breaks, or, with multiline set, wraps it to the rectangle's width through the style. The static
 * drawLines sets the style's font and stacks the lines one style height apart, placed by the
 * horizontal and vertical alignments. Constructors without a position start from an empty
 * rectangle.
 */
package app.sales;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.List;

/** Texto en un rectángulo fijo, con su alineación, fondo y borde opcionales. */
public class TextBlock extends LayoutItem implements PageItem
{
  protected String text;
  protected FontStyle style;
  private Color background;
  private Color foreground= Color.black;
  private Stroke border;
  protected Alignment alignment= Alignment.LEFT;
  protected VerticalAlignment verticalAlignment= VerticalAlignment.TOP;
  protected boolean multiline;

  public TextBlock(Rectangle bounds, String text, FontStyle style)
  {
    super(bounds);
    this.text= text;
    this.style= style;
  }

  /** Texto sin posición, que la recibe de un LayoutBox. */
  public TextBlock(String text, FontStyle style)
  {
    this(new Rectangle(), text, style);
  }

  public TextBlock(String text, FontStyle style, Color background)
  {
    this(new Rectangle(), text, style, background, null);
  }

  public TextBlock(int x, int y, int width, int height, String text, FontStyle style)
  {
    this(new Rectangle(x, y, width, height), text, style);
  }

  public TextBlock(Rectangle bounds, String text, FontStyle style, Color background, Color foreground)
  {
    this(bounds, text, style);
    this.background= background;
    // A null foreground keeps black, so callers can give a background alone.
    if (foreground != null)
      this.foreground= foreground;
  }

  public TextBlock(int x, int y, int width, int height, String text, FontStyle style, Color background,
    Color foreground)
  {
    this(new Rectangle(x, y, width, height), text, style, background, foreground);
  }

  public TextBlock(Rectangle bounds, String text, FontStyle style, Color background, Color foreground,
    Stroke border)
  {
    this(bounds, text, style, background, foreground);
    this.border= border;
  }

  /** Si es true, el texto se reparte en varias líneas para que quepa en el ancho. */
  public void setMultiline(boolean value)
  {
    multiline= value;
  }

  public void setAlignment(Alignment horizontal, VerticalAlignment vertical)
  {
    alignment= horizontal;
    verticalAlignment= vertical;
  }

  protected List<String> lines()
  {
    if (text == null)
      return List.of();
    // The limit of -1 keeps trailing empty strings, so "a\n" gives two lines and the blank one
    // still takes height.
    return multiline ? style.wrap(bounds.width, text) : List.of(text.split("\r?\n", -1));
  }

  @Override
  public void paint(Graphics2D g)
  {
    if (background != null) {
      g.setColor(background);
      g.fill(bounds);
    }
    if (border != null) {
      g.setColor(foreground);
      // The previous stroke is put back so that later items are not drawn with the border's
      // stroke.
      Stroke old= g.getStroke();
      g.setStroke(border);
      g.draw(bounds);
      g.setStroke(old);
    }
    g.setColor(foreground);
    drawLines(g, style, lines(), bounds, alignment, verticalAlignment);
  }

  /** Dibuja unas líneas de texto alineadas dentro de un rectángulo. */
  static void drawLines(Graphics2D g, FontStyle style, List<String> lines, Rectangle r,
    Alignment alignment, VerticalAlignment verticalAlignment)
  {
    g.setFont(style.getFont());
    int lineHeight= style.getHeight();
    int total= lines.size() * lineHeight;
    int y= r.y;
    // With 3 lines of height 12 in a box 60 high, CENTER starts 12 below the top and BOTTOM 24
    // below it; text taller than the box gives a negative offset and rises above it.
    if (verticalAlignment == VerticalAlignment.CENTER)
      y+= (r.height - total) / 2;
    else if (verticalAlignment == VerticalAlignment.BOTTOM)
      y+= r.height - total;
    for (String line : lines) {
      int width= style.stringWidth(line);
      int x= r.x;
      if (alignment == Alignment.RIGHT)
        x+= r.width - width;
      else if (alignment == Alignment.CENTER)
        x+= (r.width - width) / 2;
      // An empty line draws nothing but still moves y down a line.
      if (!line.isEmpty())
        g.drawString(line, x, y + style.getAscent());
      y+= lineHeight;
    }
  }
}
