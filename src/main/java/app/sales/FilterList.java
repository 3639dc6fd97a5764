package app.sales;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Los criterios de selección de un listado, que se imprimen como texto al final: se añaden los
 * criterios, close los da por terminados y nextLine va dando sus líneas. Los criterios sin valor
 * no se escriben. */
public class FilterList
{
  private final List<String> lines= new ArrayList<>();
  private int next;

  /** "Cliente: 43  NOMBRE". */
  public void addCode(String label, Object code, Object name)
  {
    if (code != null)
      lines.add(label + ":  " + text(code) + (name == null ? "" : "  " + text(name)));
  }

  /** "Fecha: desde 01/01/2024 hasta 31/01/2024". */
  public void addRange(String label, Object from, Object to)
  {
    if (from == null && to == null)
      return;
    lines.add(label + ":" + (from == null ? "" : "  desde " + text(from)) + (to == null ? "" : "  hasta " + text(to)));
  }

  /** "Situación: Pendientes", o solo el texto si no hay rótulo. */
  public void addText(String label, Object value)
  {
    if (value == null)
      return;
    lines.add(label == null || label.isEmpty() ? text(value) : label + ":  " + text(value));
  }

  /** Los tipos marcados en un filtro de tipos, incluidos o excluidos; nada si no hay ninguno. */
  public void addFilter(TypeFilter filter, String label)
  {
    String codes= filter.getCodes();
    if (!codes.isEmpty())
      addText("Tipos de " + label + (Boolean.TRUE.equals(filter.getMode()) ? " incluidos" : " excluidos"), codes);
  }

  /** Una línea en blanco entre grupos de criterios. */
  public void addBreak()
  {
    lines.add("");
  }

  private static String text(Object value)
  {
    return value instanceof Date ? new DateFormatter().format(value) : String.valueOf(value);
  }

  /** Termina la lista: desde aquí se leen sus líneas. */
  public void close()
  {
    next= 0;
  }

  /** La siguiente línea, o null si no quedan. */
  public String nextLine()
  {
    return next < lines.size() ? lines.get(next++) : null;
  }

  /** true si no quedan líneas por leer. */
  public boolean isEmpty()
  {
    return next >= lines.size();
  }

  /** Líneas que quedan por leer. */
  public int lineCount()
  {
    return lines.size() - next;
  }
}
