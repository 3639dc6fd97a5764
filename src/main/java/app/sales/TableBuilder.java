package app.sales;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Tabla de un informe. Primero se define como plantilla: las columnas se colocan de izquierda a
 * derecha en líneas de diseño (addColumn, addGap, endGroup); las columnas de ancho negativo se
 * reparten el ancho que sobra en proporción a él (-1, -2...). Cada página trabaja con una copia de
 * la plantilla (new TableBuilder(plantilla)), que empieza con lo que ya tenga escrito la plantilla y
 * la cabecera de las columnas de la última línea de diseño, y se rellena fila a fila: setValue pone
 * el valor de una columna y newLine imprime la fila. Las coordenadas de addRect, addText, addLabel,
 * getCurrentY y getColumnBounds son relativas a la esquina de la tabla.
 */
public class TableBuilder implements PageItem
{
  /** Separación por defecto entre columnas. */
  private static final int GAP= 6;

  private static final class Column
  {
    final String key;
    final String header;
    final FontStyle style;
    ColumnFormat format;
    final Alignment alignment;
    final int fixedWidth;  // -1: se reparte el ancho sobrante.
    final boolean placed;  // x fijada por el llamador.
    boolean field;  // escrita por la página en una posición fija (addColumn con x), no por la consulta.
    int x;
    int width;

    Column(String key, String header, FontStyle style, ColumnFormat format, Alignment alignment,
      int fixedWidth, int x, boolean placed)
    {
      this.key= key;
      this.header= header;
      this.style= style;
      this.format= format;
      this.alignment= alignment != null ? alignment : format != null ? format.getAlignment() : Alignment.LEFT;
      this.fixedWidth= fixedWidth;
      this.x= x;
      this.placed= placed;
      this.width= fixedWidth;
    }

    Column copy()
    {
      Column copy= new Column(key, header, style, format, alignment, fixedWidth, x, placed);
      copy.width= width;
      copy.field= field;
      return copy;
    }

    String text(Object value)
    {
      return format != null ? format.format(value) : value == null ? "" : value.toString();
    }
  }

  private final Rectangle area;
  private final FontStyle style;
  private final FontStyle headerStyle;
  private final Map<String, Column> columns;
  /** Las líneas de diseño: columnas (Column) y separaciones (Integer). */
  private final List<List<Object>> lines;
  private final Map<String, Object> values= new HashMap<>();
  /** Columnas de la fila actual que llevan una cabecera (en negrita). */
  private final java.util.Set<String> headers= new java.util.HashSet<>();
  /** Columnas de la fila actual cuyo valor ocupa hasta otra columna. */
  private final Map<String, String> merged= new HashMap<>();
  private final List<PageItem> items= new ArrayList<>();
  private int currentY;
  private int headerHeight;
  /** Espacio que se añade al alto de la letra en cada fila. */
  private int rowPadding;
  /** Las columnas dentro de este tramo parten en varias líneas el texto que no les cabe. */
  private Rectangle textArea;

  public TableBuilder(Rectangle area, FontStyle style)
  {
    this.area= new Rectangle(area);
    this.style= style;
    this.headerStyle= new FontStyle(style.getFont().deriveFont(Font.BOLD));
    this.columns= new LinkedHashMap<>();
    this.lines= new ArrayList<>();
    this.lines.add(new ArrayList<>());
  }

  /** Plantilla cuyas filas tienen el alto de la letra más rowPadding (las tablas de PageLayout). */
  TableBuilder(Rectangle area, FontStyle style, int rowPadding)
  {
    this(area, style);
    this.rowPadding= rowPadding;
  }

  public TableBuilder(Dimension size, FontStyle style)
  {
    this(new Rectangle(size), style);
  }

  /** Copia de la plantilla para una página, con la cabecera de la última línea de diseño. */
  public TableBuilder(TableBuilder template)
  {
    template.layout();
    this.area= new Rectangle(template.area);
    this.style= template.style;
    this.headerStyle= template.headerStyle;
    // Las columnas que se añadan a una página no cambian la plantilla.
    this.columns= new LinkedHashMap<>();
    for (Column column : template.columns.values())
      columns.put(column.key, column.copy());
    this.lines= new ArrayList<>();
    for (List<Object> line : template.lines) {
      List<Object> copy= new ArrayList<>();
      for (Object entry : line)
        copy.add(entry instanceof Column ? columns.get(((Column) entry).key) : entry);
      lines.add(copy);
    }
    this.textArea= template.textArea;
    this.rowPadding= template.rowPadding;
    this.items.addAll(template.items);
    this.currentY= template.currentY;
    ArrayList<String> last= keysOf(lines.get(lines.size() - 1));
    if (last.stream().anyMatch(key -> columns.get(key).header != null)) {
      printHeaders(last);
      addRule();
    }
    headerHeight= currentY;
  }

  // ---- Definición de la plantilla.

  public void addColumn(String key)
  {
    define(key, null, style, null, null, -1);
  }

  public void addColumn(String key, String header)
  {
    define(key, header, style, null, null, -1);
  }

  public void addColumn(String key, FontStyle columnStyle)
  {
    define(key, null, columnStyle, null, null, -1);
  }

  public void addColumn(String key, ColumnFormat format)
  {
    define(key, null, style, format, null, -1);
  }

  public void addColumn(String key, String header, ColumnFormat format)
  {
    define(key, header, style, format, null, -1);
  }

  /** @param width Ancho en puntos; -1 = el ancho sobrante. */
  public void addColumn(String key, String header, int width)
  {
    define(key, header, style, null, null, width);
  }

  public void addColumn(String key, FontStyle columnStyle, int width)
  {
    define(key, null, columnStyle, null, null, width);
  }

  public void addColumn(String key, FontStyle columnStyle, ColumnFormat format)
  {
    define(key, null, columnStyle, format, null, -1);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, ColumnFormat format)
  {
    define(key, header, columnStyle, format, null, -1);
  }

  /** @param width Ancho en puntos; negativo: parte del ancho sobrante, en proporción (-1, -2...). */
  public void addColumn(String key, FontStyle columnStyle, String header, int width)
  {
    define(key, header, columnStyle, null, null, width);
  }

  public void addColumn(String key, FontStyle columnStyle, String header)
  {
    define(key, header, columnStyle, null, null, -1);
  }

  /** @param width Ancho en puntos; negativo: parte del ancho sobrante. */
  public void addColumn(String key, int width)
  {
    define(key, null, style, null, null, width);
  }

  public void addColumn(String key, ColumnFormat format, Alignment alignment)
  {
    define(key, null, style, format, alignment, -1);
  }

  /** @param sample Texto de muestra que da el ancho de la columna. */
  public void addColumn(String key, String header, String sample)
  {
    addColumn(key, style, header, sample, null);
  }

  public void addColumn(String key, String header, String sample, Alignment alignment)
  {
    addColumn(key, style, header, sample, alignment);
  }

  /** @param sample Texto de muestra que da el ancho de la columna. */
  public void addColumn(String key, FontStyle columnStyle, String header, String sample)
  {
    addColumn(key, columnStyle, header, sample, null);
  }

  public void addColumn(String key, FontStyle columnStyle, String header, String sample, Alignment alignment)
  {
    define(key, header, columnStyle, null, alignment,
      Math.max(columnStyle.stringWidth(sample), headerStyle.stringWidth(header)));
  }

  public void addColumn(String key, FontStyle columnStyle, ColumnFormat format, Alignment alignment)
  {
    define(key, null, columnStyle, format, alignment, -1);
  }

  public void addColumn(String key, FontStyle columnStyle, int width, Alignment alignment)
  {
    define(key, null, columnStyle, null, alignment, width);
  }

  public void addColumn(String key, int width, Alignment alignment)
  {
    define(key, null, style, null, alignment, width);
  }

  /** Columna en una posición fija de la línea (x desde el borde izquierdo de la tabla). */
  public void addColumn(String key, int x, int width, Alignment alignment)
  {
    addColumn(key, style, x, width, alignment);
  }

  public void addColumn(String key, FontStyle columnStyle, int x, int width)
  {
    addColumn(key, columnStyle, x, width, Alignment.LEFT);
  }

  public void addColumn(String key, FontStyle columnStyle, int x, int width, Alignment alignment)
  {
    Column column= new Column(key, null, columnStyle, null, alignment, width, x, true);
    column.field= true;
    columns.put(key, column);
    currentLine().add(column);
  }

  private void define(String key, String header, FontStyle columnStyle, ColumnFormat format,
    Alignment alignment, int width)
  {
    if (width < 0 && format != null)
      width= Math.max(columnStyle.stringWidth(format.getSample()), headerStyle.stringWidth(header));
    Column column= new Column(key, header, columnStyle, format, alignment, width, 0, false);
    columns.put(key, column);
    currentLine().add(column);
  }

  /** Cambia el formato de los valores de una columna. */
  public void setFormat(String key, ColumnFormat format)
  {
    columns.get(key).format= format;
  }

  /** Separación normal entre columnas. */
  public void addGap()
  {
    addGap(GAP);
  }

  /** Separación del ancho indicado en puntos; negativa, parte del ancho sobrante (como las
   * columnas de ancho negativo). */
  public void addGap(int width)
  {
    currentLine().add(Integer.valueOf(width));
  }

  /** Las columnas siguientes de la línea de diseño empiezan en x (desde el borde de la tabla). */
  public void moveTo(int x)
  {
    currentLine().add(new int[] { Math.max(0, x) });
  }

  /** Coloca la última columna añadida en una posición y un ancho fijos. */
  public void setSpan(int x, int width)
  {
    List<Object> line= currentLine();
    for (int i= line.size() - 1; i >= 0; i--)
      if (line.get(i) instanceof Column) {
        Column last= (Column) line.get(i);
        Column placed= new Column(last.key, last.header, last.style, last.format, last.alignment, width, x, true);
        line.set(i, placed);
        columns.put(last.key, placed);
        return;
      }
  }

  /** Coloca la última columna añadida en la x y el ancho de un tramo (p.ej. los de otra columna). */
  public void setSpan(Rectangle bounds)
  {
    setSpan(bounds.x, bounds.width);
  }

  /** Pone en la línea de diseño actual unas columnas ya definidas (getColumns), en su posición. */
  public void addColumns(ArrayList keys)
  {
    for (Object key : keys)
      currentLine().add(columns.get(key));
  }

  /** Empieza una línea de diseño vacía (las columnas de las anteriores siguen donde están), p.ej.
   * para que las copias no repitan su cabecera. */
  public void clearColumns()
  {
    lines.add(new ArrayList<>());
  }

  /** Las claves de las columnas de la línea de diseño actual, sin los campos que la página pone en
   * una posición fija (addColumn con x), que no son columnas de la consulta. */
  public ArrayList getColumns()
  {
    ArrayList<String> keys= keysOf(currentLine());
    keys.removeIf(key -> columns.get(key).field);
    return keys;
  }

  private List<Object> currentLine()
  {
    return lines.get(lines.size() - 1);
  }

  private ArrayList<String> keysOf(List<Object> line)
  {
    ArrayList<String> keys= new ArrayList<>();
    for (Object entry : line)
      if (entry instanceof Column && !keys.contains(((Column) entry).key))
        keys.add(((Column) entry).key);
    return keys;
  }

  /** Coloca las columnas de cada línea de diseño en el ancho de la tabla. */
  private void layout()
  {
    for (List<Object> line : lines) {
      int fixed= 0;
      int weights= 0;
      for (Object entry : line) {
        if (entry instanceof Integer && (Integer) entry < 0)
          weights-= (Integer) entry;
        else if (entry instanceof Integer)
          fixed+= (Integer) entry;
        else if (entry instanceof int[])
          fixed= Math.max(fixed, ((int[]) entry)[0]);
        else if (owns(line, entry) && !((Column) entry).placed) {
          if (((Column) entry).fixedWidth < 0)
            weights-= ((Column) entry).fixedWidth;
          else
            fixed+= ((Column) entry).fixedWidth;
        }
      }
      int free= Math.max(0, area.width - fixed);
      int x= 0;
      for (Object entry : line) {
        if (entry instanceof Integer && (Integer) entry < 0)
          x+= free * -(Integer) entry / weights;
        else if (entry instanceof Integer)
          x+= (Integer) entry;
        else if (entry instanceof int[])
          x= ((int[]) entry)[0];
        else if (owns(line, entry) && !((Column) entry).placed) {
          Column column= (Column) entry;
          column.x= x;
          column.width= column.fixedWidth < 0 ? free * -column.fixedWidth / weights : column.fixedWidth;
          x+= column.width;
        }
      }
    }
  }

  /** Una columna se coloca en la primera línea en la que se añadió. */
  private boolean owns(List<Object> line, Object column)
  {
    for (List<Object> l : lines)
      for (Object entry : l)
        if (entry == column)
          return l == line;
    return false;
  }

  public boolean hasColumn(String key)
  {
    return columns.containsKey(key);
  }

  /** Posición de la columna: x y ancho en la tabla, y la fila actual. */
  public Rectangle getColumnBounds(String key)
  {
    layout();
    Column column= columns.get(key);
    return new Rectangle(column.x, currentY, column.width, column.style.getHeight());
  }

  /** El rectángulo que abarcan las columnas de from a to. */
  public Rectangle getColumnBounds(String from, String to)
  {
    return getColumnBounds(from).union(getColumnBounds(to));
  }

  /** Las líneas en que se reparte un texto precedido de un prefijo (p.ej. una sangría). */
  public LinkedList<String> splitLines(String key, String prefix, String text)
  {
    return splitLines(key, prefix + text);
  }

  /** Las líneas en que se reparte el texto en el ancho de la columna. */
  public LinkedList<String> splitLines(String key, String text)
  {
    layout();
    Column column= columns.get(key);
    return column.style.wrap(column.width, text);
  }

  // ---- Relleno de una página.

  /** Pone el valor de una columna en la fila actual; si la columna ya tiene valor en esta fila,
   * antes imprime la fila (así varias líneas de un texto van una bajo otra). */
  public void setValue(String key, Object value)
  {
    if (!columns.containsKey(key))
      throw new IllegalArgumentException("Columna desconocida: " + key);
    if (values.containsKey(key))
      newLine();
    values.put(key, value);
  }

  /** Termina la línea de diseño actual: las columnas siguientes empiezan otra a la izquierda. */
  public void endGroup()
  {
    lines.add(new ArrayList<>());
  }

  /** Imprime la fila actual (una línea en blanco si no tiene valores). */
  public void newLine()
  {
    layout();
    Map<String, List<String>> texts= new HashMap<>();
    int height= 0;
    for (Map.Entry<String, Object> value : values.entrySet()) {
      Column column= columns.get(value.getKey());
      String text= headers.contains(column.key) ? (String) value.getValue() : column.text(value.getValue());
      List<String> lines= wraps(column) ? column.style.wrap(column.width, text) : List.of(text.split("\r?\n", -1));
      texts.put(column.key, lines);
      // The rows of a PageLayout table keep its row height (the page count counts them so).
      height= Math.max(height, lines.size() * (rowPadding > 0 ? style : column.style).getHeight() + rowPadding);
    }
    if (height == 0)
      height= style.getHeight() + rowPadding;
    for (Map.Entry<String, List<String>> text : texts.entrySet()) {
      Column column= columns.get(text.getKey());
      List<String> lines= text.getValue();
      Rectangle span= merged.containsKey(column.key) ? getColumnBounds(column.key, merged.get(column.key))
        : new Rectangle(column.x, currentY, column.width, 0);
      FontStyle textStyle= headers.contains(column.key) ? headerStyle : column.style;
      if (lines.size() > 1 || !lines.get(0).isEmpty())
        items.add(new TextBlock(span.x, currentY, span.width, height - rowPadding / 2, String.join("\n", lines),
          textStyle) {{ setAlignment(column.alignment, VerticalAlignment.BOTTOM); }});
    }
    values.clear();
    headers.clear();
    merged.clear();
    currentY+= height;
  }

  /** Pone en la fila actual la cabecera de una columna en esta página (en negrita). */
  public void setHeader(String key, String text)
  {
    setValue(key, text);
    headers.add(key);
  }

  /** El valor de la columna from ocupa en la fila actual el tramo hasta la columna to. */
  public void mergeCells(String from, String to)
  {
    merged.put(from, to);
  }

  /** Raya de suma sobre la fila actual, de la columna from a la columna to. */
  public void sumColumns(String from, String to)
  {
    Rectangle first= getColumnBounds(from);
    Rectangle last= getColumnBounds(to);
    drawRuleAt(first.x, last.x + last.width, currentY);
  }

  /** Añade texto al valor de una columna en la fila actual. */
  public void appendText(String key, String text)
  {
    Object old= values.get(key);
    if (old == null)
      setValue(key, text);
    else
      values.put(key, old + text);
  }

  /** Pone el valor si la tabla tiene la columna (las columnas opcionales de un formato). */
  public void setIfPresent(String key, Object value)
  {
    if (columns.containsKey(key))
      values.put(key, value);
  }

  /** Las columnas que caen dentro de este tramo (x y ancho) parten en varias líneas el texto que
   * no les cabe. */
  public void setTextArea(Rectangle value)
  {
    textArea= new Rectangle(value);
  }

  private boolean wraps(Column column)
  {
    return textArea != null && column.x >= textArea.x && column.x + column.width <= textArea.x + textArea.width;
  }

  /** Imprime la fila actual, cuyas cifras van de la columna from a la to; los valores puestos
   * fuera de ese tramo (el rótulo de un total, el título de un dato) se imprimen con ella. */
  public void newLine(String from, String to)
  {
    newLine();
  }

  /** Imprime la fila actual, con los valores de las columnas indicadas y los que se pusieron
   * aparte en la fila (p.ej. un NIF formateado). */
  public void addFields(ArrayList keys)
  {
    newLine();
  }

  /** Imprime una fila con las cabeceras de las columnas indicadas. */
  public void printHeaders(ArrayList keys)
  {
    layout();
    for (Object key : keys) {
      Column column= columns.get(key);
      if (column.header != null)
        items.add(new TextBlock(column.x, currentY, column.width, headerStyle.getHeight(), column.header,
          headerStyle) {{ setAlignment(column.alignment, VerticalAlignment.BOTTOM); }});
    }
    currentY+= headerStyle.getHeight();
  }

  /** Raya de lado a lado de la tabla; ocupa media línea. */
  public void addRule()
  {
    int height= style.getHeight() / 2;
    drawRuleAt(0, area.width, currentY + height / 2);
    currentY+= height;
  }

  /** Imprime la fila actual, si tiene valores, y subraya la última fila desde la columna from
   * hasta la columna to. */
  public void underline(String from, String to)
  {
    if (!values.isEmpty())
      newLine();
    Rectangle first= getColumnBounds(from);
    Rectangle last= getColumnBounds(to);
    drawRuleAt(first.x, last.x + last.width, currentY);
  }

  private void drawRuleAt(int x1, int x2, int y)
  {
    items.add(new PageItem() {
      public void paint(Graphics2D g) { g.drawLine(x1, y, x2, y); }
      public Rectangle getBounds() { return new Rectangle(x1, y, x2 - x1, 1); }
    });
  }

  /** Líneas del estilo de la tabla que caben aún en la página. */
  public int remainingLines()
  {
    return (area.height - currentY) / (style.getHeight() + rowPadding);
  }

  /** Líneas del estilo de la columna indicada que caben aún en la página. */
  public int remainingLines(String key)
  {
    return (area.height - currentY) / (columns.get(key).style.getHeight() + rowPadding);
  }

  /** Alto que queda libre en la página. */
  public int getRemainingHeight()
  {
    return area.height - currentY;
  }

  /** El área de la tabla misma, no una copia: moverla o estrecharla coloca la tabla en la página
   * (y, en una plantilla, en sus copias). */
  public Rectangle getArea()
  {
    return area;
  }

  /** Alto de la tabla. */
  public int getHeight()
  {
    return area.height;
  }

  public void setHeight(int value)
  {
    area.height= value;
  }

  /** The table's own area: moving it moves the table (the labels of a row, side by side). */
  public Rectangle getTableBounds()
  {
    return area;
  }

  public int getUsedHeight()
  {
    return currentY;
  }

  public int getHeaderHeight()
  {
    return headerHeight;
  }

  public int getCurrentY()
  {
    return currentY;
  }

  public void setCurrentY(int y)
  {
    currentY= y;
  }

  /** Añade un rectángulo (en coordenadas de la tabla). */
  public void addRect(FillRect rect)
  {
    items.add(rect);
  }

  /** Texto centrado en un rectángulo de la tabla. */
  public void addText(Rectangle bounds, String text, FontStyle textStyle, boolean multiline)
  {
    TextBlock block= new TextBlock(bounds, text, textStyle);
    block.setAlignment(Alignment.CENTER, VerticalAlignment.TOP);
    block.setMultiline(multiline);
    items.add(block);
  }

  /** Texto al pie de un rectángulo de la tabla. */
  public void addLabel(Rectangle bounds, String text, FontStyle textStyle)
  {
    TextBlock block= new TextBlock(bounds, text, textStyle);
    block.setAlignment(Alignment.LEFT, VerticalAlignment.BOTTOM);
    block.setMultiline(true);
    items.add(block);
  }

  @Override
  public Rectangle getBounds()
  {
    return new Rectangle(area);
  }

  /** The row still being filled is printed with the table. */
  @Override
  public void paint(Graphics2D g)
  {
    if (!values.isEmpty())
      newLine();
    Graphics2D table= (Graphics2D) g.create();
    try {
      table.translate(area.x, area.y);
      for (PageItem item : items)
        item.paint(table);
    }
    finally {
      table.dispose();
    }
  }
}
