package app.sales;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A handwritten signature drawn on a printed document. The signature data is the signer's NIF,
 * a ';' and the strokes, as DocumentSignature writes them: each coordinate as two base-36 digits
 * of its value plus 500, x before y, with x negated at the start of a stroke. The strokes are
 * scaled into box, relative to area, and the NIF is written spacing under the box.
 */
public class SignatureBox implements PageItem
{
  private final Rectangle area, box;
  private final int offset, spacing;
  private final String nif;
  private final int[] points;

  public SignatureBox(Rectangle area, int offset, int spacing, Rectangle box, String signature)
  {
    this.area= area;
    this.offset= offset;
    this.spacing= spacing;
    this.box= box;
    int separator= signature.indexOf(';');
    nif= separator < 0 ? null : signature.substring(0, separator);
    String data= signature.substring(separator + 1);
    points= new int[data.length() / 2];
    for (int n= 0; n < points.length; n++)
      points[n]= Integer.parseInt(data.substring(2 * n, 2 * n + 2), 36) - 500;
  }

  /** The signature data of the signer's NIF and the encoded strokes. */
  public static String encode(String nif, String strokes)
  {
    return nif + ";" + strokes;
  }

  public Rectangle getBounds()
  {
    return area;
  }

  public void paint(Graphics2D g)
  {
    int max= 1;
    for (int n= 0; n < points.length; n++)
      max= Math.max(max, Math.abs(points[n]));
    double scale= Math.min(box.width, box.height) / (double) max;
    int x0= area.x + box.x + offset, y0= area.y + box.y;
    g.setStroke(new BasicStroke(0.8f));
    int lastX= 0, lastY= 0;
    for (int n= 0; n + 1 < points.length; n+= 2) {
      int x= x0 + (int) (Math.abs(points[n]) * scale), y= y0 + (int) (points[n + 1] * scale);
      if (points[n] > 0)
        g.drawLine(lastX, lastY, x, y);
      lastX= x;
      lastY= y;
    }
    if (nif != null)
      g.drawString(nif, x0, y0 + box.height + spacing);
  }
}
