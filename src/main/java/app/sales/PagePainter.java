package app.sales;

import java.awt.Color;
import java.awt.Graphics2D;

/** Dibuja una página de informe sobre cualquier Graphics2D (pantalla, impresora o PDF), con el
 * origen en la esquina del área imprimible. */
public final class PagePainter
{
  private PagePainter() {}

  public static void paint(RenderOptions options, Graphics2D g, ReportPage page)
  {
    Graphics2D pageGraphics= (Graphics2D) g.create();
    try {
      options.apply(pageGraphics);
      pageGraphics.setColor(Color.black);
      page.paint(pageGraphics);
    }
    finally {
      pageGraphics.dispose();
    }
  }
}
