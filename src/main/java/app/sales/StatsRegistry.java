/*
 * Keeps one IntVector of count and column values per table, keyed by the table's qualified name
 * and created on first access.
 */
package app.sales;

import java.util.HashMap;

public final class StatsRegistry {
  private final HashMap statsByName;

  public StatsRegistry() {
    statsByName = new HashMap<>();
  }

  /**
   * Copies the map but not the vectors, so both registries share each IntVector present at copy
   * time.
   */
  public StatsRegistry(StatsRegistry registry) {
    statsByName = new HashMap<>(registry.statsByName);
  }

  /**
   * Never returns null: a missing entry is created and stored, so even the getters add entries.
   */
  public IntVector getStats(TableSchema table) {
    String tableName = table.getQualifiedName();
    IntVector stats = (IntVector) statsByName.get(tableName);
    if (stats == null)
      statsByName.put(tableName, stats = new IntVector());
    return stats;
  }

  public void setCount(TableSchema table, int count) {
    getStats(table).setCount(count);
  }

  public int getCount(TableSchema table) {
    return getStats(table).getCount();
  }

  public void setValue(TableSchema table, int column, int size) {
    // Writes accept any column below the larger of the column and index counts, while getValue
    // asserts against the column count only.
    assert column < Math.max(table.getColumnCount(), table.getIndexCount());
    getStats(table).setValue(column, size);
  }

  public int getValue(TableSchema table, int column) {
    assert column < table.getColumnCount();
    return getStats(table).getValue(column);
  }
}
