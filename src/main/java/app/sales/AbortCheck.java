package app.sales;

/**
 * Passed to TableSession and to lock requests on the table.
 */
public interface AbortCheck {
  /**
   * @return si hay que abortar la operación.
   */
  boolean run();
}
