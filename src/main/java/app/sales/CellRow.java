package app.sales;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Celda de una página con sus propios elementos, en coordenadas de la celda: una casilla de una
 * rejilla de etiquetas, o un bloque diseñado a un tamaño y escalado a su rectángulo. */
public class CellRow extends FormCanvas
{
  private Dimension designSize;

  /** Bloque diseñado con el tamaño indicado y escalado al rectángulo. */
  public CellRow(Rectangle bounds, Dimension designSize)
  {
    super(bounds == null ? new Rectangle() : bounds);
    this.designSize= designSize;
  }

  /** La casilla número index (desde 0, por filas) de una rejilla de columns x rows casillas en la
   * página, separadas por los huecos indicados. */
  public CellRow(Rectangle page, int columns, int rows, int horizontalGap, int verticalGap, int index)
  {
    super(gridCell(page, columns, rows, horizontalGap, verticalGap, index));
  }

  private static Rectangle gridCell(Rectangle page, int columns, int rows, int horizontalGap,
    int verticalGap, int index)
  {
    int width= (page.width - (columns - 1) * horizontalGap) / columns;
    int height= (page.height - (rows - 1) * verticalGap) / rows;
    return new Rectangle(page.x + (index % columns) * (width + horizontalGap),
      page.y + (index / columns) * (height + verticalGap), width, height);
  }

  /** Fija el tamaño con el que se diseña el contenido, que se escala a la celda. */
  public void setSize(int width, int height)
  {
    designSize= new Dimension(width, height);
  }

  @Override
  public void paint(Graphics2D g)
  {
    Graphics2D cell= (Graphics2D) g.create();
    try {
      cell.translate(bounds.x, bounds.y);
      if (designSize != null && designSize.width > 0 && designSize.height > 0) {
        double scale= Math.min((double) bounds.width / designSize.width, (double) bounds.height / designSize.height);
        cell.scale(scale, scale);
      }
      for (PageItem item : items)
        item.paint(cell);
    }
    finally {
      cell.dispose();
    }
  }
}
