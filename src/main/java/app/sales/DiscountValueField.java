/*
 * Wraps a value source with an empty default and ignores writes once a value is present, so
 * lookups can only fill a blank discount.
 */
package app.sales;

import lib.util.DefaultedValue;
import lib.util.ValueSource;

class DiscountValueField extends DefaultedValue {

  final DiscountEditor owner;
  
  DiscountValueField(DiscountEditor p, ValueSource value, Object empty) {
    super(value, empty);
    this.owner = p;
  }

  // no modifica el valor si ya tenía uno
  @Override
  public void setObject(Object valor) {
    if (getObject() == null) {
      super.setObject(valor);
    }
  }

}
