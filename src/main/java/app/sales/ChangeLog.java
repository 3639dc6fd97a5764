package app.sales;

/**
 * Informa del avance de una operación larga sobre un árbol (vaciar, destruir): cuenta los pasos
 * y escribe el recuento en la salida estándar como mucho una vez por segundo.
 */
public final class ChangeLog {
  private final String message;
  private long count;
  private long lastReport = System.currentTimeMillis();

  public ChangeLog(String message) {
    this.message = message;
  }

  public void progress() {
    ++count;
    long now = System.currentTimeMillis();
    if (now - lastReport > 1000) {
      lastReport = now;
      System.out.println(message + "... " + count);
    }
  }
}
