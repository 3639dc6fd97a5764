package app.sales;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Lista de objetos referenciados por un índice con huecos en los que pueden
 * estar previamente eliminados elementos.
 *
 * El cero es un identificador inválido.
 */
public final class FreeSlotList implements Iterable {
  /**
   * Free slots hold the Integer index of the next free slot, with 0 ending the chain. Slot 0 is
   * never used, and an element that is an Integer would read back as empty.
   */
  private Object[] slots;

  /** Identificador más alto reservado. */
  int highWater;

  /**
   * Siguiente elemento libre.
   */
  private int freeHead;

  /**
   * Crea una nueva lista.
   */
  public FreeSlotList() {
    final int DEFAULT_CAPACITY = 10;

    this.slots = new Object[DEFAULT_CAPACITY];
  }

  /**
   * Inserta un elemento en un hueco libre o al final de la lista.
   *
   * @param object el elemento añadido, no puede ser nulo
   *
   * @return su identificador (1 o mayor)
   */
  public int add(final Object object) {
    if (null == object) {
      throw new NullPointerException();
    }

    int slot;

    if (0 == this.freeHead) {
      // New ids start at 1 because highWater is incremented first.
      slot = ++this.highWater;

      if (slot == this.slots.length) {
        // Example: with 10 slots, id 10 grows the array to 16.
        this.slots = Arrays.copyOf(this.slots, slot * 3 / 2 + 1);
      }

      this.slots[slot] = object;
    } else {
      slot = this.freeHead;
      this.freeHead = (Integer) this.slots[slot];
      this.slots[slot] = object;
    }

    return slot;
  }

  /**
   * Recupera, si hay, un elemento de la lista.
   *
   * @param index el identificador del elemento
   *
   * @return el elemento o null si no existe
   */
  public Object get(final int index) {
    Object object = this.slots[index];

    return (object instanceof Integer) ? null : object;
  }

  /**
   * Elimina un elemento de la lista.
   *
   * @param index el identificador del elemento
   *
   * @return el elemento eliminado, si existe
   */
  public Object remove(final int index) {
    // Removing an id that is already free returns null and leaves the free chain unchanged.
    Object object = get(index);

    if (null != object) {
      this.slots[index] = this.freeHead;
      this.freeHead = index;
    }

    return object;
  }

  @Override
  public Iterator iterator() {
    return new FreeSlotIterator(this);
  }

}
