/*
 * Draws a Code 128 barcode of its text in the item's box, with the text on one small line beneath
 * the bars; null or empty text draws nothing.
 */
package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/** Código de barras Code 128 (códigos y números de serie de los artículos, alfanuméricos), con el
 * código escrito debajo. */
public class BarcodeItem implements PageItem
{
  private final Rectangle bounds;
  private final String code;

  public BarcodeItem(int x, int y, int width, int height, String code)
  {
    this.bounds= new Rectangle(x, y, width, height);
    this.code= code;
  }

  @Override
  public Rectangle getBounds()
  {
    // Returns a copy, so callers cannot change the item's box.
    return new Rectangle(bounds);
  }

  @Override
  public void paint(Graphics2D g)
  {
    if (code == null || code.isEmpty())
      return;
    FontStyle style= FontStyle.SMALL;
    // The bars take the box height less one small text line, but at least 1.
    int barsHeight= bounds.height - style.getHeight();
    // A width of 0, a height of 1 and a zero margin request the smallest matrix, with no quiet
    // zone.
    BitMatrix matrix= new Code128Writer().encode(code, BarcodeFormat.CODE_128, 0, 1,
      java.util.Map.of(EncodeHintType.MARGIN, 0));
    QrCodeBlock.drawMatrix(g, matrix, new Rectangle(bounds.x, bounds.y, bounds.width, Math.max(barsHeight, 1)));
    TextBlock.drawLines(g, style, List.of(code), new Rectangle(bounds.x, bounds.y + barsHeight, bounds.width,
      style.getHeight()), Alignment.CENTER, VerticalAlignment.TOP);
  }
}
