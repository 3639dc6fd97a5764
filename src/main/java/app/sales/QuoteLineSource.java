/*
 * Query whose row source is a new QuoteLineRowSet each time one is created.
 */
package app.sales;

public class QuoteLineSource extends AbstractQuery {
  @Override
  protected bd4.jdbc.Procedure createSource() {
    return new QuoteLineRowSet();
  }
}
