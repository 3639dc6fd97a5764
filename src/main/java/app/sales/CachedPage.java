package app.sales;

/**
 * Página guardada en una {@link EntryCache}: número de página, contenido y si falta escribirla.
 */
public final class CachedPage {
  private final int key;
  final Object value;
  boolean dirty;

  CachedPage(int key, Object value, boolean dirty) {
    this.key = key;
    this.value = value;
    this.dirty = dirty;
  }

  public int getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
}
