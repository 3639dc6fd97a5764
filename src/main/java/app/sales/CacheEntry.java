/*
 * One cache node: a key, its value and links to both list neighbours.
 */
package app.sales;

final class CacheEntry {
  CacheEntry previous;
  CacheEntry next;

  Object key;
  Object value;
}
