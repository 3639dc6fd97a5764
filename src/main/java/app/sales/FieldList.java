/*
 * Paints one line per labelled field: the label in a column as wide as the widest label, then the
 * value set under that field's name. Lines follow the labels map's order, and a value whose name
 * has no label is kept but never painted.
 */
package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Los campos de un FieldListSpec en una página: una línea por campo, con el rótulo y el valor. */
public class FieldList implements PageItem
{
  private final Rectangle bounds;
  private final FontStyle style;
  /**
   * This is the FieldListSpec's own map, not a copy, so fields it adds later also show here.
   */
  private final Map<String, String> labels;
  private final Map<String, Object> values= new HashMap<>();

  FieldList(Rectangle bounds, FontStyle style, Map<String, String> labels)
  {
    this.bounds= bounds;
    this.style= style;
    this.labels= labels;
  }

  /** Los nombres de los campos, en su orden. */
  public Iterator<String> fieldNames()
  {
    // The copy keeps an iterator's remove from reaching the shared labels map.
    return new ArrayList<>(labels.keySet()).iterator();
  }

  public void set(String name, Object value)
  {
    values.put(name, value);
  }

  @Override
  public Rectangle getBounds()
  {
    return new Rectangle(bounds);
  }

  @Override
  public void paint(Graphics2D g)
  {
    int labelWidth= 0;
    for (String label : labels.values())
      labelWidth= Math.max(labelWidth, style.stringWidth(label));
    // Two spaces of gap: with a widest label of 60 and a gap of 8, values start at bounds.x + 68.
    labelWidth+= style.stringWidth("  ");
    int y= bounds.y;
    for (Map.Entry<String, String> field : labels.entrySet()) {
      Object value= values.get(field.getKey());
      // A missing value paints as empty text.
      String text= value == null ? "" : value instanceof Date ? new DateFormatter().format(value) : value.toString();
      TextBlock.drawLines(g, style, List.of(field.getValue()), new Rectangle(bounds.x, y, labelWidth, style.getHeight()),
        Alignment.LEFT, VerticalAlignment.TOP);
      TextBlock.drawLines(g, style, List.of(text), new Rectangle(bounds.x + labelWidth, y,
        bounds.width - labelWidth, style.getHeight()), Alignment.LEFT, VerticalAlignment.TOP);
      y+= style.getHeight();
    }
  }
}
