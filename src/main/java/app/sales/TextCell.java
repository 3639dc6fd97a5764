package app.sales;

import java.awt.Rectangle;

/** Celda de texto de varias líneas que empieza en la esquina de su rectángulo; fitContent ajusta
 * su alto a las líneas que tiene. */
public class TextCell extends TextBlock
{
  private final StringBuilder content= new StringBuilder();
  /** The last line was begun with append and takes more text. */
  private boolean lineOpen;

  public TextCell(Rectangle bounds)
  {
    this(bounds, FontStyle.NORMAL, Alignment.LEFT);
  }

  public TextCell(Rectangle bounds, FontStyle style)
  {
    this(bounds, style, Alignment.LEFT);
  }

  public TextCell(Rectangle bounds, FontStyle style, Alignment alignment)
  {
    super(bounds, null, style);
    this.alignment= alignment;
  }

  public TextCell(int x, int y, int width, int height, FontStyle style, Alignment alignment,
    VerticalAlignment verticalAlignment)
  {
    this(new Rectangle(x, y, width, height), style, alignment);
    this.verticalAlignment= verticalAlignment;
  }

  /** Una celda vacía con el rectángulo, el estilo y las alineaciones de ésta. */
  public TextCell copy()
  {
    return new TextCell(bounds.x, bounds.y, bounds.width, bounds.height, style, alignment, verticalAlignment);
  }

  /** Sustituye el contenido de la celda. */
  public void setText(Object value)
  {
    content.setLength(0);
    lineOpen= false;
    if (value != null)
      content.append(value);
    text= content.length() > 0 ? content.toString() : null;
  }

  /** Añade una línea entera al contenido (la que se estuviera escribiendo queda terminada). */
  public void addLine(Object value)
  {
    if (text != null)
      content.append('\n');
    if (value != null)
      content.append(value);
    lineOpen= false;
    text= content.toString();
  }

  /** Añade texto al final de la línea que se está escribiendo, o empieza una tras una línea entera. */
  public void append(String value)
  {
    if (text != null && !lineOpen)
      content.append('\n');
    content.append(value);
    lineOpen= true;
    text= content.toString();
  }

  /** Termina la línea actual: lo siguiente va en otra línea. */
  public void endLine()
  {
    lineOpen= false;
  }

  /** Ajusta el alto de la celda a sus líneas. */
  public void fitContent()
  {
    bounds.height= lines().size() * style.getHeight();
  }
}
