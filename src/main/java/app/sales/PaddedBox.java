package app.sales;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

/** Caja con borde: márgenes por fuera del borde, grosor del borde por lado y relleno por dentro.
 * createCell da una celda de texto en el interior. */
public class PaddedBox extends LayoutItem
{
  private Insets borderWidths= new Insets(0, 0, 0, 0);
  private Insets padding= new Insets(0, 0, 0, 0);
  private int horizontalMargin;
  private int verticalMargin;
  private Stroke borderStyle= FontFactory.borderStyle();
  private Alignment alignment= Alignment.LEFT;
  private VerticalAlignment verticalAlignment= VerticalAlignment.TOP;

  public PaddedBox()
  {
  }

  /** Una caja sobre el mismo rectángulo que otra, para escribir en ella con otra alineación. */
  public PaddedBox(Rectangle bounds)
  {
    super(bounds);
  }

  public void setBorderWidths(int top, int left, int bottom, int right)
  {
    borderWidths= new Insets(top, left, bottom, right);
  }

  public void setPadding(int top, int left, int bottom, int right)
  {
    padding= new Insets(top, left, bottom, right);
  }

  public void setMargins(int horizontal, int vertical)
  {
    horizontalMargin= horizontal;
    verticalMargin= vertical;
  }

  public void setBorderStyle(Stroke value)
  {
    borderStyle= value;
  }

  /** Alineación de las celdas que da createCell. */
  public void setAlignment(Alignment horizontal, VerticalAlignment vertical)
  {
    alignment= horizontal;
    verticalAlignment= vertical;
  }

  private Rectangle border()
  {
    return new Rectangle(bounds.x + horizontalMargin, bounds.y + verticalMargin,
      bounds.width - 2 * horizontalMargin, bounds.height - 2 * verticalMargin);
  }

  /** Una celda de texto vacía en el interior de la caja. */
  public TextCell createCell()
  {
    Rectangle r= border();
    r.x+= borderWidths.left + padding.left;
    r.y+= borderWidths.top + padding.top;
    r.width-= borderWidths.left + padding.left + borderWidths.right + padding.right;
    r.height-= borderWidths.top + padding.top + borderWidths.bottom + padding.bottom;
    TextCell cell= new TextCell(r);
    cell.setAlignment(alignment, verticalAlignment);
    return cell;
  }

  @Override
  public PageItem build()
  {
    Rectangle r= border();
    return new PageItem() {
      public Rectangle getBounds() { return r; }
      public void paint(Graphics2D g)
      {
        Stroke old= g.getStroke();
        int width= Math.max(Math.max(borderWidths.top, borderWidths.bottom), Math.max(borderWidths.left, borderWidths.right));
        g.setStroke(width > 0 ? new BasicStroke(width) : borderStyle);
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g.setStroke(old);
      }
    };
  }
}
