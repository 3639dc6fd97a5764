package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Imagen en un rectángulo. Sin rectángulo ocupa su tamaño natural; su rectángulo (getBounds) se
 * puede cambiar para escalarla. */
public class ImageBox extends LayoutItem implements PageItem
{
  private final ByteSource source;

  public ImageBox(ByteSource source)
  {
    this.source= source;
    BufferedImage image= source.getImage();
    if (image != null)
      bounds= new Rectangle(0, 0, image.getWidth(), image.getHeight());
  }

  public ImageBox(Rectangle bounds, ByteSource source)
  {
    super(bounds);
    this.source= source;
  }

  /** Copia de otra imagen, con su propio rectángulo. */
  public ImageBox(ImageBox other)
  {
    super(other.bounds);
    this.source= other.source;
  }

  /** El rectángulo de la imagen; cambiarlo cambia dónde y a qué tamaño se dibuja. */
  @Override
  public Rectangle getBounds()
  {
    return bounds;
  }

  @Override
  public void paint(Graphics2D g)
  {
    BufferedImage image= source.getImage();
    if (image != null)
      g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
  }
}
