package app.sales;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Opciones con las que PagePainter dibuja una página. */
public final class RenderOptions
{
  private final boolean antialiasing;

  private RenderOptions(boolean antialiasing)
  {
    this.antialiasing= antialiasing;
  }

  /** Las opciones de la pantalla, la impresora y el PDF: texto y líneas suavizados. */
  public static RenderOptions defaults()
  {
    return new RenderOptions(true);
  }

  void apply(Graphics2D g)
  {
    Object value= antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, value);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing
      ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
  }
}
