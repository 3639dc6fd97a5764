/*
 * Stores one count in slot 0 and a value per column at slot column+1, reading 0 for columns never
 * set.
 */
package app.sales;

import java.util.Arrays;

public class IntVector {
  private int[] counts = new int[10];

  public int getCount() {
    return counts[0];
  }

  public void setCount(int count) {
    counts[0] = count;
  }

  public int getValue(int column) {
    column++;
    return column < counts.length ? counts[column] : 0;
  }

  /**
   * Example: column 9 needs index 10 and length 11, so a 10-slot array grows to 11+5+1 = 17.
   */
  public void setValue(int column, int count) {
    column++;
    int requiredCapacity = column + 1;
    if (counts.length < requiredCapacity)
      counts =
          Arrays.copyOf(
              counts, requiredCapacity + (requiredCapacity >> 1) + 1);
    counts[column] = count;
  }
}
