/*
 * Walks a FreeSlotList's occupied slots from index 1 through highWater, skipping removed ones, for
 * which get returns null. hasNext and next both rescan forward from the cursor, so they may be
 * called in any order.
 */
package app.sales;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterador que recorre los elementos ocupados de una lista con huecos.
 */
class FreeSlotIterator implements Iterator {
  final FreeSlotList list;
  private int cursor;

  FreeSlotIterator(final FreeSlotList list) {
    this.list = list;
    // Starts at 1 because identifier 0 is never handed out by the list.
    this.cursor = nextOccupied(1);
  }

  private int nextOccupied(final int initial) {
    int i = initial;

    for (; i <= this.list.highWater; ++i) {
      if (null != list.get(i)) {
        return i;
      }
    }

    // Yields highWater + 1 when no occupied slot remains, which hasNext and next treat as
    // exhausted.
    return i;
  }

  @Override
  public boolean hasNext() {
    return (this.cursor = nextOccupied(this.cursor)) <= this.list.highWater;
  }

  @Override
  public Object next() {
    if ((this.cursor = nextOccupied(this.cursor)) <= this.list.highWater) {
      Object object = this.list.get(this.cursor);
      this.cursor = nextOccupied(this.cursor + 1);

      return object;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
