package app.sales;

import java.util.LinkedHashMap;
import java.util.Map;

/** Lista de campos con su rótulo ("Forma de pago: ...") que se coloca en un LayoutBox; createList
 * da la lista de una página, a la que se ponen los valores. */
public class FieldListSpec extends LayoutItem
{
  private final FontStyle style;
  private final Map<String, String> labels= new LinkedHashMap<>();

  public FieldListSpec()
  {
    this(FontStyle.NORMAL);
  }

  public FieldListSpec(FontStyle style)
  {
    this.style= style;
  }

  public void addField(String name, String label)
  {
    labels.put(name, label);
  }

  public FieldList createList()
  {
    return new FieldList(getBounds(), style, labels);
  }
}
