package app.sales;

import java.awt.Rectangle;

/** Hueco de un LayoutBox: recibe su rectángulo cuando el LayoutBox se ordena (arrange), y build
 * da lo que se dibuja en él (nada en un hueco vacío). */
public class LayoutItem
{
  protected Rectangle bounds;

  public LayoutItem()
  {
    bounds= new Rectangle();
  }

  protected LayoutItem(Rectangle bounds)
  {
    this.bounds= new Rectangle(bounds);
  }

  /** El rectángulo del hueco (después de arrange). */
  public Rectangle getBounds()
  {
    return new Rectangle(bounds);
  }

  /** Lo llama el LayoutBox al ordenar sus elementos. */
  protected void setBounds(Rectangle value)
  {
    bounds= new Rectangle(value);
  }

  /** El elemento que se dibuja en el hueco, o null. */
  public PageItem build()
  {
    return this instanceof PageItem ? (PageItem) this : null;
  }
}
