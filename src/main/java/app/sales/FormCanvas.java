package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/** Lienzo de posiciones fijas: dibuja sus elementos donde cada uno dice. Las páginas (ReportPage) y
 * las celdas (CellRow) son lienzos. */
public class FormCanvas implements PageItem
{
  protected final Rectangle bounds;
  protected final List<PageItem> items= new ArrayList<>();

  public FormCanvas(Rectangle bounds)
  {
    this.bounds= new Rectangle(bounds);
  }

  public void add(PageItem item)
  {
    if (item != null)
      items.add(item);
  }

  @Override
  public Rectangle getBounds()
  {
    return new Rectangle(bounds);
  }

  @Override
  public void paint(Graphics2D g)
  {
    for (PageItem item : items)
      item.paint(g);
  }
}
