package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Una página de un informe: la lista de elementos que se dibujan en ella. */
public class ReportPage extends FormCanvas
{
  private boolean colored= true;

  public ReportPage(Rectangle bounds)
  {
    super(bounds);
  }

  public ReportPage(Dimension size, Insets margins)
  {
    this(new Rectangle(margins.left, margins.top, size.width - margins.left - margins.right,
      size.height - margins.top - margins.bottom));
  }

  public ReportPage(Dimension size)
  {
    this(new Rectangle(0, 0, size.width, size.height));
  }

  public Dimension getPageSize()
  {
    return bounds.getSize();
  }

  /** El área en la que se colocan las celdas que se crean para esta página. */
  public Rectangle getContext()
  {
    return getBounds();
  }

  public boolean hasContent()
  {
    return !items.isEmpty();
  }

  /** Si es false, la página se dibuja en escala de grises (copia en blanco y negro). */
  public void setColored(boolean value)
  {
    colored= value;
  }

  @Override
  public void paint(Graphics2D g)
  {
    if (colored) {
      super.paint(g);
      return;
    }
    // En blanco y negro la página se dibuja en una imagen que se convierte a grises.
    int scale= 4;
    BufferedImage image= new BufferedImage((bounds.x + bounds.width) * scale, (bounds.y + bounds.height) * scale,
      BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D imageGraphics= image.createGraphics();
    imageGraphics.setColor(Color.white);
    imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    imageGraphics.setRenderingHints(g.getRenderingHints());
    imageGraphics.scale(scale, scale);
    imageGraphics.setColor(Color.black);
    for (PageItem item : items)
      item.paint(imageGraphics);
    imageGraphics.dispose();
    g.drawImage(image, 0, 0, bounds.x + bounds.width, bounds.y + bounds.height, null);
  }
}
