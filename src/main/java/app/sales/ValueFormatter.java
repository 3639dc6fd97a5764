package app.sales;

/**
 * Texto de los valores de una clave o fila para mensajes: NULL, las cadenas entre comillas y lo
 * demás con su toString.
 */
public class ValueFormatter {

  public String format(Object value) {
    if (value == null) {
      return "NULL";
    }
    if (value instanceof String || value instanceof Character) {
      return "'" + value + "'";
    }
    if (value instanceof byte[]) {
      return "<" + ((byte[]) value).length + " bytes>";
    }
    return value.toString();
  }
}
