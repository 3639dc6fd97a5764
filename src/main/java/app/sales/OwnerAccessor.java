/*
 * Exposes a report job's mode as a ValueSource, reading and writing its field directly.
 */
package app.sales;

import lib.util.ValueSource;

/** Acceso al modo del proceso.
 */
class OwnerAccessor implements ValueSource
{
  final ReportJob owner;

  OwnerAccessor(ReportJob owner) {
    this.owner= owner;
  }

  @Override
  public Object getObject()
  {
    return owner.mode;
  }

  @Override
  public void setObject(Object value)
  {
    // Non-String values throw ClassCastException.
    owner.mode= (String) value;
  }
}
