package app.sales;

import lib.util.DefaultedValue;
import lib.util.Value;

/**
 * Lets a family lookup fill the discount without overwriting one already set.
 */
class DiscountValueField extends DefaultedValue {

  final DiscountEditor owner;
  
  DiscountValueField(DiscountEditor p, Value value, Object empty) {
    super(value, empty);
    this.owner = p;
  }

  // no modifica el valor si ya tenía uno
  @Override
  public void setValue(Object valor) {
    if (getObject() == null) {
      super.setValue(valor);
    }
  }

}
