/*
 * Draws a QR code for a text inside a fixed rectangle, with an optional one-line title above it,
 * an optional one-line caption below it and an optional frame around it. paint reserves the text
 * lines first, then encodes the text at one cell per module and scales it into the largest square
 * left. drawMatrix is package-visible and static, so it can scale any BitMatrix.
 */
package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/** Código QR de la factura (TicketBAI, VERI*FACTU) con un título encima y un texto debajo. */
public class QrCodeBlock implements PageItem
{
  private final Rectangle bounds;
  private final boolean framed;
  private final String caption;
  private final String title;
  private final String qrText;

  public QrCodeBlock(int x, int y, int width, int height, String caption, String qrText)
  {
    this(x, y, width, height, false, caption, null, qrText);
  }

  public QrCodeBlock(int x, int y, int width, int height, String caption, String title, String qrText)
  {
    this(x, y, width, height, false, caption, title, qrText);
  }

  /** @param framed Si es true, se dibuja un marco alrededor. */
  public QrCodeBlock(int x, int y, int width, int height, boolean framed, String caption, String title,
    String qrText)
  {
    this.bounds= new Rectangle(x, y, width, height);
    this.framed= framed;
    this.caption= caption;
    this.title= title;
    this.qrText= qrText;
  }

  @Override
  public Rectangle getBounds()
  {
    // Returns a copy, so callers cannot move or resize the block through it.
    return new Rectangle(bounds);
  }

  @Override
  public void paint(Graphics2D g)
  {
    FontStyle style= FontStyle.SMALL;
    int top= bounds.y;
    int bottom= bounds.y + bounds.height;
    if (title != null && !title.isEmpty()) {
      TextBlock.drawLines(g, style, List.of(title), new Rectangle(bounds.x, top, bounds.width, style.getHeight()),
        Alignment.CENTER, VerticalAlignment.TOP);
      // The title takes one SMALL line, so the code starts below it.
      top+= style.getHeight();
    }
    if (caption != null && !caption.isEmpty()) {
      // The caption's line is reserved before the code's size is worked out, so the code never
      // overlaps it.
      bottom-= style.getHeight();
      TextBlock.drawLines(g, style, List.of(caption), new Rectangle(bounds.x, bottom, bounds.width, style.getHeight()),
        Alignment.CENTER, VerticalAlignment.TOP);
    }
    // For example, with width 100, height 120, and title and caption each 10 high, the space left
    // is 100 tall and side is 100. If the space is taller than it is wide, the square is as wide
    // as the block and sits at the top of the space.
    int side= Math.min(bounds.width, bottom - top);
    if (qrText != null && !qrText.isEmpty() && side > 0)
      drawMatrix(g, qrMatrix(qrText), new Rectangle(bounds.x + (bounds.width - side) / 2, top, side, side));
    if (framed)
      g.draw(bounds);
  }

  private static BitMatrix qrMatrix(String text)
  {
    Map<EncodeHintType, Object> hints= new EnumMap<>(EncodeHintType.class);
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    hints.put(EncodeHintType.MARGIN, 1);
    try {
      // Tamaño 0: una celda por módulo; se escala al dibujar.
      return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
    }
    catch (WriterException ex) {
      // The checked exception is rethrown unchecked, so paint fails when the text cannot be
      // encoded.
      throw new IllegalArgumentException(ex);
    }
  }

  /** Dibuja los módulos de un código (QR o de barras) escalados al rectángulo. */
  static void drawMatrix(Graphics2D g, BitMatrix matrix, Rectangle r)
  {
    // The cell sizes are doubles, so the modules fill the rectangle exactly; a non-square
    // rectangle stretches them.
    double cellWidth= (double) r.width / matrix.getWidth();
    double cellHeight= (double) r.height / matrix.getHeight();
    for (int y= 0; y < matrix.getHeight(); y++)
      for (int x= 0; x < matrix.getWidth(); x++)
        if (matrix.get(x, y)) {
          // Los módulos contiguos de una fila se dibujan juntos.
          int end= x;
          while (end + 1 < matrix.getWidth() && matrix.get(end + 1, y))
            end++;
          g.fill(new java.awt.geom.Rectangle2D.Double(r.x + x * cellWidth, r.y + y * cellHeight,
            (end - x + 1) * cellWidth, cellHeight));
          // Skips the merged run; the loop's x++ then moves past its end.
          x= end;
        }
  }
}
