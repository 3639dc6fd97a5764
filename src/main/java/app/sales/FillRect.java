/*
 * Paints a rectangle filled with a colour and, when a stroke is given, outlined in black with that
 * stroke, then restores the previous stroke. The bounds are copied on construction and again by
 * getBounds, so no caller can move the painted rectangle.
 */
package app.sales;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/** Rectángulo relleno de un color, con un borde opcional. */
public class FillRect implements PageItem
{
  private final Rectangle bounds;
  private final Color color;
  private final Stroke border;

  public FillRect(Rectangle bounds, Color color, Stroke border)
  {
    this.bounds= new Rectangle(bounds);
    this.color= color;
    this.border= border;
  }

  public FillRect(int x, int y, int width, int height, Color color, Stroke border)
  {
    this(new Rectangle(x, y, width, height), color, border);
  }

  @Override
  public void paint(Graphics2D g)
  {
    if (color != null) {
      g.setColor(color);
      g.fill(bounds);
    }
    if (border != null) {
      g.setColor(Color.black);
      Stroke old= g.getStroke();
      g.setStroke(border);
      g.draw(bounds);
      g.setStroke(old);
    }
    // The colour is reset to black even when nothing was painted, so the next item always starts
    // from black.
    g.setColor(Color.black);
  }

  @Override
  public Rectangle getBounds()
  {
    return new Rectangle(bounds);
  }
}
