package app.sales;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/** Reparte su rectángulo entre sus elementos, en vertical (uno bajo otro) o en horizontal. Cada
 * elemento se añade con su tamaño: positivo en puntos, 0 para el que piden sus propios elementos, o
 * negativo para repartirse lo que sobra en proporción a su valor (-1, -2...). En un LayoutBox
 * horizontal, newLine empieza otra fila debajo. */
public class LayoutBox extends LayoutItem
{
  /** Separación normal entre elementos. */
  private static final int GAP= 6;

  private final boolean vertical;
  private final List<List<LayoutItem>> rows= new ArrayList<>();
  private final List<List<Integer>> sizes= new ArrayList<>();

  public LayoutBox(boolean vertical)
  {
    this.vertical= vertical;
    newLine();
  }

  public LayoutBox(Rectangle bounds, boolean vertical)
  {
    super(bounds);
    this.vertical= vertical;
    newLine();
  }

  public LayoutBox(Dimension size, boolean vertical)
  {
    this(new Rectangle(size), vertical);
  }

  public LayoutBox(int x, int y, int width, int height, boolean vertical)
  {
    this(new Rectangle(x, y, width, height), vertical);
  }

  /** Añade un elemento (null deja el hueco vacío). */
  public void add(LayoutItem item, int size)
  {
    rows.get(rows.size() - 1).add(item == null ? new LayoutItem() : item);
    sizes.get(sizes.size() - 1).add(size);
  }

  public void addGap()
  {
    addSpace(GAP);
  }

  /** Espacio vacío (negativo: parte del sobrante). */
  public void addSpace(int size)
  {
    add(new LayoutItem(), size);
  }

  /** En un LayoutBox horizontal, empieza otra fila de elementos debajo; en uno vertical cada
   * elemento ya va en su propia línea. */
  public void newLine()
  {
    if (vertical && !rows.isEmpty())
      return;
    rows.add(new ArrayList<>());
    sizes.add(new ArrayList<>());
  }

  /** Lo que ocupan sus elementos a lo largo del eje indicado (los flexibles no cuentan). */
  int preferredSize(boolean verticalAxis)
  {
    int total= 0;
    for (int r= 0; r < rows.size(); r++) {
      int row= 0;
      for (int i= 0; i < rows.get(r).size(); i++) {
        int size= itemSize(r, i, verticalAxis == vertical);
        row= verticalAxis == vertical ? row + size : Math.max(row, size);
      }
      // Las filas se apilan en el eje contrario al de la caja.
      total= verticalAxis == vertical ? Math.max(total, row) : total + row;
    }
    return total;
  }

  private int itemSize(int row, int index, boolean alongAxis)
  {
    int size= sizes.get(row).get(index);
    LayoutItem item= rows.get(row).get(index);
    if (alongAxis && size > 0)
      return size;
    if (item instanceof LayoutBox && (size == 0 || !alongAxis))
      return ((LayoutBox) item).preferredSize(vertical == alongAxis);
    return 0;
  }

  /** Coloca los elementos en el rectángulo del LayoutBox, y los de los LayoutBox que contiene. */
  public void arrange()
  {
    int across= vertical ? bounds.x : bounds.y;
    for (int r= 0; r < rows.size(); r++) {
      List<LayoutItem> items= rows.get(r);
      // Con varias filas, cada una ocupa lo que piden sus elementos; la última, el resto.
      int rowSize= vertical ? bounds.width : bounds.height;
      if (rows.size() > 1) {
        int wanted= 0;
        for (int i= 0; i < items.size(); i++)
          wanted= Math.max(wanted, itemSize(r, i, false));
        rowSize= r == rows.size() - 1 ? (vertical ? bounds.x + bounds.width : bounds.y + bounds.height) - across : wanted;
      }
      int total= vertical ? bounds.height : bounds.width;
      int fixed= 0;
      int weights= 0;
      for (int i= 0; i < items.size(); i++) {
        int size= sizes.get(r).get(i);
        if (size < 0)
          weights-= size;
        else
          fixed+= itemSize(r, i, true);
      }
      int free= Math.max(0, total - fixed);
      int position= vertical ? bounds.y : bounds.x;
      int usedWeights= 0;
      int usedFree= 0;
      for (int i= 0; i < items.size(); i++) {
        int size= sizes.get(r).get(i);
        if (size < 0) {
          // El último flexible se queda con el redondeo.
          usedWeights-= size;
          int until= free * usedWeights / weights;
          size= until - usedFree;
          usedFree= until;
        }
        else
          size= itemSize(r, i, true);
        items.get(i).setBounds(vertical ? new Rectangle(across, position, rowSize, size)
          : new Rectangle(position, across, size, rowSize));
        position+= size;
      }
      across+= rowSize;
    }
  }

  @Override
  protected void setBounds(Rectangle value)
  {
    super.setBounds(value);
    arrange();
  }

  /** Lo que se dibuja: lo de todos sus elementos. */
  @Override
  public PageItem build()
  {
    FormCanvas canvas= new FormCanvas(bounds);
    for (List<LayoutItem> row : rows)
      for (LayoutItem item : row)
        canvas.add(item.build());
    return canvas;
  }
}
