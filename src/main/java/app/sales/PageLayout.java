package app.sales;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Tabla de un formato de documento (cabecera, líneas, totales): columnas con su título, que se
 * reparten el ancho del rectángulo que le da un LayoutBox (o el de su constructor). buildTable da
 * el marco con los títulos, que es igual en todas las páginas, y createTable la tabla en la que se
 * escriben los valores de una página, bajo los títulos. Las alturas van en filas de getRowHeight. */
public class PageLayout extends LayoutItem
{
  /** Espacio entre la letra y las rayas de cada fila. */
  private static final int PADDING= 4;
  private static final int GAP= 4;

  private static final class Column
  {
    final String key;
    String header;
    FontStyle style;
    ColumnFormat format;
    String sample;
    boolean flexible;
    Alignment alignment;
    boolean enabled= true;
    boolean overlay;
    int x;
    int width;

    Column(String key)
    {
      this.key= key;
    }
  }

  private final FontStyle style;
  private final List<Column> columns= new ArrayList<>();
  private boolean ruled;
  private boolean framed;
  private boolean titled= true;

  public PageLayout()
  {
    this(FontStyle.NORMAL);
  }

  public PageLayout(FontStyle style)
  {
    this.style= style;
  }

  public PageLayout(int x, int y, int width, int height, FontStyle style)
  {
    super(new Rectangle(x, y, width, height));
    this.style= style;
  }

  // ---- Columnas.

  /** @param sample Texto de muestra que da el ancho de la columna. */
  public void addColumn(String key, String header, String sample, Alignment alignment,
    VerticalAlignment verticalAlignment)
  {
    addColumn(key, style, header, sample, alignment, verticalAlignment);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, String sample,
    Alignment alignment, VerticalAlignment verticalAlignment)
  {
    Column column= define(key, columnStyle, header, null, alignment);
    column.sample= sample;
  }

  /** @param width -1: el ancho que sobra; -n: el ancho de n caracteres. */
  public void addColumn(String key, String header, int width, Alignment alignment,
    VerticalAlignment verticalAlignment)
  {
    widthOf(define(key, style, header, null, alignment), width);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, int width, Alignment alignment,
    VerticalAlignment verticalAlignment)
  {
    widthOf(define(key, columnStyle, header, null, alignment), width);
  }

  public void addColumn(String key, String header, int width)
  {
    addColumn(key, style, header, width);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, int width)
  {
    widthOf(define(key, columnStyle, header, null, null), width);
  }

  public void addColumn(String key, String header, ColumnFormat format)
  {
    define(key, style, header, format, null);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, ColumnFormat format)
  {
    define(key, columnStyle, header, format, null);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, ColumnFormat format,
    Alignment alignment, VerticalAlignment verticalAlignment)
  {
    define(key, columnStyle, header, format, alignment);
  }

  public void addColumn(String key, String header, String sample, Alignment alignment)
  {
    addColumn(key, style, header, sample, alignment, VerticalAlignment.CENTER);
  }

  private Column define(String key, FontStyle columnStyle, String header, ColumnFormat format,
    Alignment alignment)
  {
    Column column= new Column(key);
    column.style= columnStyle;
    column.header= header;
    column.format= format;
    column.alignment= alignment != null ? alignment : format != null ? format.getAlignment() : Alignment.LEFT;
    columns.add(column);
    return column;
  }

  private static void widthOf(Column column, int width)
  {
    if (width == -1)
      column.flexible= true;
    else
      column.sample= "0".repeat(Math.abs(width));
  }

  private Column column(String key)
  {
    for (Column column : columns)
      if (column.key.equals(key))
        return column;
    throw new IllegalArgumentException("Columna desconocida: " + key);
  }

  public boolean hasField(String key)
  {
    return columns.stream().anyMatch(c -> c.key.equals(key));
  }

  public void setDateFormat(String key, ColumnFormat format)
  {
    column(key).format= format;
  }

  /** Rayas entre las filas. */
  public void setRuled(boolean value)
  {
    ruled= value;
  }

  /** Marco alrededor de la tabla y entre las columnas. */
  public void setFramed(boolean value)
  {
    framed= value;
  }

  /** Fila de títulos (por defecto, sí). */
  public void setTitled(boolean value)
  {
    titled= value;
  }

  // ---- Formatos de línea (p.ej. "FMT_OBSERV", las observaciones).

  /** Estilo de las filas de un tipo; si no es una columna, se crea a todo el ancho, sin título. */
  public void setFormat(String key, FontStyle format)
  {
    if (!hasField(key)) {
      Column column= define(key, format, null, null, Alignment.LEFT);
      column.overlay= true;
    }
    column(key).style= format;
  }

  public FontStyle getFormat(String key)
  {
    return column(key).style;
  }

  /** Una columna desactivada no tiene título ni marco. */
  public void setEnabled(String key, boolean value)
  {
    column(key).enabled= value;
  }

  /** Recoloca las columnas tras cambiarlas. */
  public void update()
  {
    layoutColumns();
  }

  // ---- Medidas.

  /** Reparte el ancho entre las columnas. */
  public void layoutColumns()
  {
    int fixed= 0;
    int flexible= 0;
    int count= 0;
    for (Column column : columns) {
      if (column.overlay)
        continue;
      count++;
      if (column.flexible)
        flexible++;
      else
        fixed+= naturalWidth(column);
    }
    int gaps= Math.max(0, count - 1) * GAP;
    int rest= Math.max(0, bounds.width - fixed - gaps);
    // Sin columnas flexibles, lo que sobra se reparte entre todas.
    int extra= flexible > 0 ? 0 : count == 0 ? 0 : rest / count;
    int x= 0;
    for (Column column : columns) {
      if (column.overlay) {
        column.x= 0;
        column.width= bounds.width;
        continue;
      }
      column.x= x;
      column.width= column.flexible ? rest / flexible : naturalWidth(column) + extra;
      x+= column.width + GAP;
    }
  }

  private int naturalWidth(Column column)
  {
    String sample= column.sample != null ? column.sample : column.format != null ? column.format.getSample() : "0";
    int width= Math.max(column.style.stringWidth(sample), titled ? titleStyle().stringWidth(column.header) : 0);
    return width + 2 * PADDING;
  }

  private FontStyle titleStyle()
  {
    return FontStyle.BOLD;
  }

  /** Alto de una fila de la tabla. */
  public int getRowHeight()
  {
    return style.getHeight() + PADDING;
  }

  private int titleHeight()
  {
    return titled ? titleStyle().getHeight() + PADDING : 0;
  }

  /** El área de las filas: la tabla sin su fila de títulos. */
  public Rectangle getTableArea()
  {
    return new Rectangle(bounds.x, bounds.y + titleHeight(), bounds.width, bounds.height - titleHeight());
  }

  /** Posición de una columna, relativa a la tabla. */
  public Rectangle getColumnArea(String key)
  {
    layoutColumns();
    Column column= column(key);
    return new Rectangle(column.x, 0, column.width, bounds.height);
  }

  /** Filas que caben en la tabla. */
  public int getLineCount()
  {
    return getTableArea().height / getRowHeight();
  }

  /** Filas que caben dejando libre abajo el alto indicado (negativo: añadiéndolo). */
  public int getAvailableLines(int reservedHeight)
  {
    return (getTableArea().height - reservedHeight) / getRowHeight();
  }

  /** Alto que las páginas siguientes tienen de más sobre getAvailableLines; esta tabla no tiene. */
  public int getOffset()
  {
    return 0;
  }

  /** Filas de un tipo (con su estilo) que caben en la tabla. */
  public int getFormatLineCount(String key)
  {
    return getTableArea().height / (column(key).style.getHeight() + PADDING);
  }

  /** Caracteres que caben en una fila de la columna indicada. */
  public int getCount(String key)
  {
    layoutColumns();
    Column column= column(key);
    return (column.width - 2 * PADDING) / Math.max(1, column.style.stringWidth("0"));
  }

  /** Parte un texto en las líneas que caben en la columna. */
  public LinkedList<String> splitLines(String key, String text)
  {
    layoutColumns();
    Column column= column(key);
    return column.style.wrap(column.width - 2 * PADDING, text);
  }

  /** Si el texto cabe en una línea de la columna. */
  public boolean fits(String key, String text)
  {
    layoutColumns();
    Column column= column(key);
    return column.style.stringWidth(text) <= column.width - 2 * PADDING;
  }

  // ---- Dibujo.

  /** La tabla de una página, en la que se escriben los valores bajo los títulos. */
  public TableBuilder createTable()
  {
    layoutColumns();
    TableBuilder template= new TableBuilder(getTableArea(), style, PADDING);
    for (Column column : columns) {
      template.addColumn(column.key, column.style, column.x + PADDING, column.width - 2 * PADDING, column.alignment);
      if (column.format != null)
        template.setFormat(column.key, column.format);
    }
    return new TableBuilder(template);
  }

  /** En un LayoutBox, la tabla se dibuja con su marco y sus títulos. */
  @Override
  public PageItem build()
  {
    return buildTable();
  }

  /** El marco de la tabla con los títulos de las columnas. */
  public PageItem buildTable()
  {
    layoutColumns();
    Rectangle r= getBounds();
    List<Column> shown= new ArrayList<>();
    for (Column column : columns)
      if (column.enabled && !column.overlay)
        shown.add(column);
    int title= titleHeight();
    int rowHeight= getRowHeight();
    return new PageItem() {
      public Rectangle getBounds() { return r; }
      public void paint(Graphics2D g)
      {
        if (titled) {
          g.setColor(FontFactory.fillColor());
          g.fillRect(r.x, r.y, r.width, title);
          g.setColor(Color.black);
          for (Column column : shown)
            if (column.header != null)
              TextBlock.drawLines(g, titleStyle(), List.of(column.header),
                new Rectangle(r.x + column.x, r.y, column.width, title), Alignment.CENTER, VerticalAlignment.CENTER);
          g.drawLine(r.x, r.y + title, r.x + r.width, r.y + title);
        }
        if (ruled)
          for (int y= r.y + title + rowHeight; y < r.y + r.height; y+= rowHeight)
            g.drawLine(r.x, y, r.x + r.width, y);
        if (framed || !titled) {
          g.drawRect(r.x, r.y, r.width, r.height);
          for (int i= 1; i < shown.size(); i++) {
            int x= r.x + shown.get(i).x - GAP / 2;
            g.drawLine(x, r.y, x, r.y + r.height);
          }
        }
        else if (titled)
          g.drawRect(r.x, r.y, r.width, title);
      }
    };
  }
}
