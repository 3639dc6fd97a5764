package app.sales;

import java.util.Arrays;

/**
 * Grows by half plus one. pop has no bounds check.
 */
public final class IntStack {

  private int[] values;

  /** Número de entradas en la pila, y el <em>topmost</em> más uno. */
  private int size;

  /**
   * Crea una nueva pila con un tamaño predeterminado.
   */
  public IntStack() {
    this.values = new int[10];
  }

  private void grow() {
    assert (this.size == this.values.length);

    // Example: a full array of 10 grows to 10 + 5 + 1 = 16.
    final int n = this.size + (this.size >> 1) + 1;

    this.values = Arrays.copyOf(this.values, n);
  }

  public void push(final int value) {
    if (this.size == this.values.length) {
      grow();
    }

    this.values[this.size++] = value;
  }

  /**
   * Extrae el valor más reciente. No debe utilizarse si no hay valores.
   *
   * @return el último valor añadido
   */
  public int pop() {
    return this.values[--this.size];
  }

  public int size() {
    return this.size;
  }
}
