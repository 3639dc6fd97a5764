/*
 * Paints a letterhead into the bounds it is laid out in: build returns a page item whose paint
 * draws the logo at the left, scaled to fit, then the header at the top, the title at the bottom
 * right and the footer just above the title, all in the space right of the logo.
 */
package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/** Membrete del documento: el logotipo a la izquierda y, a su derecha, el texto de cabecera, el
 * texto de pie (más pequeño) y el título del documento. */
public class LetterheadBlock extends LayoutItem
{
  private final String header;
  private final String footer;
  private final ByteSource logo;
  private final String title;

  public LetterheadBlock(String header, String footer, ByteSource logo, String title)
  {
    this.header= header;
    this.footer= footer;
    this.logo= logo;
    this.title= title;
  }

  @Override
  public PageItem build()
  {
    Rectangle r= getBounds();
    return new PageItem() {
      public Rectangle getBounds() { return r; }
      public void paint(Graphics2D g)
      {
        int textX= r.x;
        // With no logo or no usable image, the text takes the full width; the height check also
        // prevents dividing by zero below.
        BufferedImage image= logo == null ? null : logo.getImage();
        if (image != null && image.getHeight() > 0) {
          // El logotipo ocupa todo el alto, con sus proporciones.
          int width= Math.min(r.width / 2, image.getWidth() * r.height / image.getHeight());
          // Height follows width to keep proportions: a 200x100 image in 300x60 bounds gets width
          // min(150, 120) = 120 and height 60.
          int height= image.getHeight() * width / image.getWidth();
          g.drawImage(image, r.x, r.y, width, height, null);
          textX+= width + 6;
        }
        Rectangle text= new Rectangle(textX, r.y, r.x + r.width - textX, r.height);
        if (header != null)
          TextBlock.drawLines(g, FontStyle.BOLD, FontStyle.BOLD.wrap(text.width, header), text, Alignment.LEFT,
            VerticalAlignment.TOP);
        // The title's line height is taken off so the footer ends above the title instead of
        // overlapping it.
        int bottom= text.height;
        if (title != null) {
          TextBlock.drawLines(g, FontStyle.TITLE, List.of(title), text, Alignment.RIGHT, VerticalAlignment.BOTTOM);
          bottom-= FontStyle.TITLE.getHeight();
        }
        if (footer != null)
          TextBlock.drawLines(g, FontStyle.SMALL, FontStyle.SMALL.wrap(text.width, footer),
            new Rectangle(text.x, text.y, text.width, bottom), Alignment.LEFT, VerticalAlignment.BOTTOM);
      }
    };
  }
}
